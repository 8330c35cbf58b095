/*
 * Shows the connection-problem screen as a game controller with no status panel. It ignores server
 * updates, help, restart, pause and resume. Attaching the view clears the activity title and sets
 * the header and footer text from the shared strings configuration.
 */
package com.drarivex.game.playalong;

import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.StringsConfig;

public class GameConnectionProblemController extends GameController {

  public GameConnectionProblemController(CommonGameListener parent) {
    super(parent);
  }

  @Override
  public StatusPanelType statusPanelType() {
    return StatusPanelType.NONE;
  }

  @Override
  public void safeServerUpdate(EventJson jsonObject) {

  }

  @Override
  public void userPressedHelp() {

  }

  @Override
  protected int getLayoutResID() {
    return R.layout.game_connection_problem;
  }

  @Override
  public void userPressedRestartGame() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void attachView(View mainview) {
    setActivityTitle("");
    // Header and footer are two separate configured strings, each placed in its own text view of
    // the layout.
    StringsConfig.setTextViewText(mainview, R.id.text_sorry_header, StringsConfig.getInstance().getJson().gameCantLoadHeader);
    StringsConfig.setTextViewText(mainview, R.id.text_sorry_footer, StringsConfig.getInstance().getJson().gameCantLoadFooter);
  }

}

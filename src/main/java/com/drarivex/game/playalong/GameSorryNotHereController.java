/*
 * Shows the "not here" screen as a game controller with no status panel. It ignores server
 * updates, help, restart, pause and resume. On attach it clears the activity title and fills an
 * apology line and a message line from the shared strings configuration.
 */
package com.drarivex.game.playalong;

import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.StringsConfig;

public class GameSorryNotHereController extends GameController {

  public GameSorryNotHereController(CommonGameListener parent) {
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
  protected int getLayoutResID(){
	  return R.layout.game_not_here;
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
    // Both strings are read when the view is attached, not when the controller is built.
    StringsConfig.setTextViewText(mainview, R.id.text_nothere_sorry, StringsConfig.getInstance().getJson().gameNotHereSorry);
    StringsConfig.setTextViewText(mainview, R.id.text_nothere_msg, StringsConfig.getInstance().getJson().gameNotHereMsg);
  }

}

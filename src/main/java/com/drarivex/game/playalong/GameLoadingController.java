/*
 * Shows a loading screen as a game controller with no status panel. It takes no action on server
 * updates, help, restart, pause or resume. On attach it blanks the activity title and puts the
 * configured loading text into the layout.
 */
package com.drarivex.game.playalong;

import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.StringsConfig;

public class GameLoadingController extends GameController {
  private static final String TAG = "GameLoadingController";
  private static final String BUNDLE_KEY = TAG + "KEY";

  public GameLoadingController(CommonGameListener parent) {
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
  public void userPressedRestartGame() {

  }

  @Override
  protected int getLayoutResID() {
    return R.layout.game_loading;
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
    // The loading message is read from the strings configuration at attach time, not when the
    // controller is built.
    StringsConfig.setTextViewText(mainview, R.id.text_loading, StringsConfig.getInstance().getJson().gameLoading);
  }

}

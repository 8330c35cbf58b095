/*
 * Shows the "app not available" screen as a game controller with no status panel. It ignores
 * server updates, help, restart, pause and resume. When its view is attached, it clears the
 * activity title and fills the message from the shared strings configuration.
 */
package com.drarivex.game.playalong;

import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.StringsConfig;

public class GameAppNotAvailableController extends GameController {

    public GameAppNotAvailableController(CommonGameListener parent) {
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
        return R.layout.game_not_available;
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
        // The message is read from the strings configuration when the view is attached, not from
        // the layout resource.
        StringsConfig.setTextViewText(mainview, R.id.text_not_available, StringsConfig.getInstance().getJson().appNotAvailableMessage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

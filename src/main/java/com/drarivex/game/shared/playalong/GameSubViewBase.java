package com.drarivex.game.shared.playalong;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.game.shared.engine.types.EventJson;

/**
 * The purpose of subviews of GameController is to have portions of the logic broken up into
 * different view controllers. This is done to avoid having the main base controller become
 * bloated with logic.
 *
 * The layout is loaded from the resource returned by "getLayoutResID".
 */
public abstract class GameSubViewBase extends Fragment {

	/**
	 * Handle to parent controller
	 */
	protected GameController mParent = null;
		
	/**
	 * Attached view
	 */
	private ViewGroup mView;
		
	/**
	 * Null until setParent is called.
	 */
	protected GameController getParent() {
		return mParent;
	}

	public void setParent(GameController mParent) {
		this.mParent = mParent;
	}

	/**
	 * Reads the parent's cached event directly. That event may have arrived before the parent's
	 * layout was attached, and it is null without a parent.
	 */
	protected EventJson getLastEvent() {
		return mParent != null ? mParent.mLastEvent : null;
	}
	
	/**
	 * Called from parent view controller when ready
	 * to load child views.
	 * @param inflater
	 */
	public void start(LayoutInflater inflater) {
		// Inflated with no parent and kept apart from the Fragment's own view. getView returns
		// this one.
		mView = (ViewGroup) inflater.inflate(getLayoutResID(), null);
		attachView(mView);
	}
	
	/**
	 * Called when we want the subview to handle any game
	 * updates coming from the server as the GameController
	 * would.
	 * @param event
	 */
	public abstract void safeServerUpdate(EventJson event);
	
	/**
	 * Returns the view inflated in start rather than
	 * the Fragment's own view.
	 * @return
	 */
	@Override
	public View getView() {
		return mView;
	}


	// TODO: can we remove this here? Doesn't this kind of marry the view to the controller?
	/**
	 * When dual question starts, it's possible the user
	 * hard submits only one question so when the view
	 * reloads we need to selectively draw the question.
	 * @return
	 */
	public int getCurrentShowingPollIndex(){
		
		return 0;
	}

    /**
     * Resource ID of layout to load the 
     * view from
     * @return
     */
    protected abstract int getLayoutResID();

    /**
     * After layout is loaded into view, dispatch
     * this method so controllers can link in views
     * they care about.
     * @param view
     */
    protected abstract void attachView(View view);

    /**
     * Redeclared abstract so every subview must supply its own teardown.
     */
    @Override
	public abstract void onDestroyView();

    public abstract void doAnimateViewIn();
}

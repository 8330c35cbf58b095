/*
 * Builds GameController instances from class names in the game config and hands them out by state.
 * Four base controllers are created once in setupBaseControllers and reused. A play-along or
 * midweek controller is created anew on each lookup, matched by state string or by poll type.
 * Adsync URL and post handling are passed to a delegate set through setAdsyncInterface; without
 * one, they report nothing handled.
 */
package com.drarivex.game.shared.playalong;

import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.GameConfigJson;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/*
 * This class handles both base and the actual playalong controllers. Base controllers are
 * picked for the "high level" states (loading, not here, no connection, app not available).
 * Playalong controllers are picked by state or, for midweek, by poll type.
 *
 * Controllers are looked up from the game config and created by class name.
 */
public class PlayalongGameController {

	/**
	 * Delegate for adsync related functions, so that
	 * GameController does not need to know about the
	 * "higher level" controllers it was loaded from.
	 */
	public interface AdsyncInterface {

		/**
		 * Returns true when the delegate will handle this URL; the controller reports false when
		 * no delegate is set.
		 */
		boolean canHandleAdsyncUrlScheme(String url);
		/**
		 * Results come back through the callback, not a return value.
		 */
		void handleAdsyncPostApiData(AdsyncCallbackInterface adsync, String postArgs, String data);

	}

	public interface AdsyncCallbackInterface{

		void doErrorResponse(String postArgs, String error);

		void setWebViewUrl(String url);

	}

    /**
     * Keys for the four base controllers kept by setupBaseControllers.
     */
    public enum BaseState {


        LOADING,
        NOT_HERE,
        CONNECTION_PROBLEM,
        APP_NOT_AVAILABLE;


    }

	private static PlayalongGameController sInstance = null;
    // base controllers and their states
    private GameController mBaseControllerLoading = null;
    private GameController mBaseControllerNotHere = null;
    private GameController mBaseControllerConnectionProblem = null;
    private GameController mBaseControllerAppNotAvailable = null;

	/**
	 * Use this to handle leaving GameController to
	 * handle API calls related to adsync functions.
	 */
	private AdsyncInterface mAdsyncInterface = null;

	/**
	 * The holder class is loaded on the first getInstance call, so the single instance is created
	 * lazily and once, under the JVM's class-initialisation locking.
	 */
	private static class PlayalongGameControllerHolder {

		static PlayalongGameController sInstance = new PlayalongGameController();
	}

	public static PlayalongGameController getInstance(){

		return PlayalongGameControllerHolder.sInstance;
	}

    /**
     * Needs a public constructor taking exactly a CommonGameListener, since getConstructor finds
     * public ones only. A missing class or constructor, or one that fails, is printed and gives
     * null.
     */
    private GameController controllerForPackage(String default_package, CommonGameListener listener) {


            try {

                Class<?> clazz = Class.forName( default_package );
                Constructor<?> constructor = clazz.getConstructor(CommonGameListener.class);
                return (GameController) constructor.newInstance(listener);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        return null;
    }

	public void setAdsyncInterface(AdsyncInterface interf){

		mAdsyncInterface = interf;
	}

    /**
     * Leaves the fields unchanged when the config or its baseStates is missing, so earlier
     * controllers stay in place.
     */
    public void setupBaseControllers(CommonGameListener listener) {

        if( GameConfig.getInstance() == null || GameConfig.getInstance().getGameConfigJson() == null
                || GameConfig.getInstance().getGameConfigJson().baseStates==null ){

            return;
        }

        for( GameConfigJson.ConfigPlaylongState state : GameConfig.getInstance().getGameConfigJson().baseStates ){
            // base controllers
            if( state.states == null || state.states.length == 0 ){

                continue;
            }

            // Only the first state string of each entry is matched, ignoring case, against the
            // four base names. Unknown names are ignored, and a later entry with the same name
            // replaces the earlier controller.
            if( state.states[0].equalsIgnoreCase("loading") == true){

                mBaseControllerLoading = controllerForPackage(state.default_package, listener);
            } else if( state.states[0].equalsIgnoreCase("not_here") == true){

                mBaseControllerNotHere = controllerForPackage(state.default_package, listener);
            } else if( state.states[0].equalsIgnoreCase("no_connection") == true){

                mBaseControllerConnectionProblem = controllerForPackage(state.default_package, listener);
            } else if( state.states[0].equalsIgnoreCase("appnotavailable") == true){

                mBaseControllerAppNotAvailable = controllerForPackage(state.default_package, listener);
            }
        }
    }
    /**
     * Returns null for a base state whose controller was never set up or failed to build.
     */
    public GameController findBaseController( BaseState state){

        switch(state){

            case LOADING:

                return mBaseControllerLoading;
            case NOT_HERE:

                return mBaseControllerNotHere;
            case CONNECTION_PROBLEM:

                return mBaseControllerConnectionProblem;
            case APP_NOT_AVAILABLE:

                return mBaseControllerAppNotAvailable;
            default:

                return null;
        }
    }

	public GameController findPlayalongForState( String type, CommonGameListener listener ) {

        return findPlayalongForState( type, listener, false );
	}

    /**
     * Entries are searched in config order and the first match wins. Each hit builds a fresh
     * controller, so callers own what they get back; null means no entry matched.
     */
    public GameController findPlayalongForState( String state_string, CommonGameListener listener, boolean midweek ) {


        if( midweek == true ){

            if( GameConfig.getInstance() == null || GameConfig.getInstance().getGameConfigJson() == null
                    || GameConfig.getInstance().getGameConfigJson().midweekStates == null ){

                return null;
            }

            for( GameConfigJson.ConfigMidweekPlaylongState state : GameConfig.getInstance().getGameConfigJson().midweekStates ){

                // Midweek entries match by poll type ignoring case; entries with a null or empty
                // poll type never match.
                if(state.poll_type != null && state.poll_type.isEmpty() == false &&
                        state.poll_type.equalsIgnoreCase(state_string) == true){
                    // found, load controller
                    return controllerForPackage(state.default_package, listener);
                }
            }
        } else {
            // find controllers to load
            for( GameConfigJson.ConfigPlaylongState state : GameConfig.getInstance().getGameConfigJson().playalongStates ){

                // check states
                if(state.states != null && state.states.length != 0 ){

                    // An entry may list several states; any one equal to the given state, ignoring
                    // case, selects that entry.
                    for( String state_value : state.states ){

                        if( state_value.equalsIgnoreCase(state_string) == true ){
                            // found, load controller
                            return controllerForPackage(state.default_package, listener);
                        }
                    }
                }
            }
        }


        return null;
    }

    /**
     * Returns "" when midweekStates is absent or no poll type matches. A match returns the first
     * matching entry's override_state as stored.
     */
    public String getOverrideForMidweekState( String polltype ) {

        if( GameConfig.getInstance().getGameConfigJson().midweekStates == null ){

            return "";
        }

        for( GameConfigJson.ConfigMidweekPlaylongState state : GameConfig.getInstance().getGameConfigJson().midweekStates ){

            if(state.poll_type != null && state.poll_type.isEmpty() == false &&
                    state.poll_type.equalsIgnoreCase(polltype) == true){

                // found, return its override state
                return state.override_state;
            }
        }
        return "";
    }

	public boolean canHandleAdsyncUrlScheme(String scheme){

		if(mAdsyncInterface != null){

			return mAdsyncInterface.canHandleAdsyncUrlScheme(scheme);
		}
		return false;
	}

	/**
	 * Always returns null; any result from the delegate goes to the callback instead.
	 */
	public String handleAdsyncPostApiData(AdsyncCallbackInterface callback, String postArgs, String data){

		if(mAdsyncInterface != null){

			mAdsyncInterface.handleAdsyncPostApiData(callback, postArgs, data);
		}
		return null;
	}

}

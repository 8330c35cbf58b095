/*
 * Abstract base for the main screen. It declares the navigation, ad, toolbar and popup hooks that
 * a concrete main activity must supply, and adds two shared behaviours. Each touch that ends with
 * a finger lift stamps the current time into a holder that other code can read. Creation drops the
 * remembered latest filter unless the config asks to keep it.
 */
package com.drarivex.shared.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.ui.utils.CustomVoteAlert;

public abstract class MainActivityBase extends SponsoredAnalyticsActivity {

    public static final int LATEST_VIDEO_ENDED_REQUEST_CODE = 42;
    public static final String PREFS_LATEST_FILTER = "PREFS_LATEST_FILTER";
    public static MainActivityBase sInstance = null;

    public abstract void showNoNetworkConnectionDialog();
    public abstract void launchArticleNewsActivity(String articleUID);
    public abstract void launchArticlePhotoGalleryActivity( String articleUID );
    public abstract void launchArticleVideoActivity(String id);
    public abstract void launchGameActivity(String komGameId);
    public abstract void fetchNewFlurryBannerAd(FrameLayout adBannerContainer, String flurryAdSpace);
    public abstract void fetchNewFlurryInterstitialAd(FrameLayout mFrameLayoutInterstitialAdFrame, String flurryAdSpace);
    public abstract void videoActivityFinished();
    public abstract FrameLayout getTabletInterstitialAdFrame();
    public abstract void updateNextShowBanner();
    public abstract int calculateActionBarSize();
    public abstract void collapseToolbar();
    public abstract void expandToolbar();
    public abstract void showVoteAlertPopupConfirm(String comment, final CustomVoteAlert.CustomVoteAlertListener listener);
    public abstract void showOrHideAlertsPopup();
    public abstract void showInterstitialAd();

    /**
     * Created lazily on the first dispatched touch event, so it stays null until the user first
     * touches the screen.
     */
    public TimeHolder mLastTouchedTime;

    /**
     * Mutable wrapper, so readers can keep one reference and still see updates. Its setter is
     * private, so only the enclosing activity writes it, and getTime returns 0 until the first
     * ACTION_UP.
     */
    public static class TimeHolder{
        private long mTime;

        private void setTime(long time){
            mTime = time;
        }

        public long getTime(){
            return mTime;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mLastTouchedTime == null){
            mLastTouchedTime = new TimeHolder();
        }
        // Only a finger lift counts, so a long press is stamped when it ends, not when it starts.
        if(ev.getAction() == MotionEvent.ACTION_UP) {
            Log.debug(getClass(), "#$# MainActivity UP touch event finished");
            mLastTouchedTime.setTime(System.currentTimeMillis());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so anything that reads the activity's preferences during
        // creation already sees the filter removed.
        if (!Config.getInstance().getConfigJson().saveCurrentLatestTabForNextTime) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            prefs.edit().remove( PREFS_LATEST_FILTER ).apply();
        }
        super.onCreate(savedInstanceState);
    }

}

/*
 * Shows a web page inside an inflated FragmentGameAdsync. The address comes from the EXTRA_URL
 * intent extra or, when that extra is absent, from the shared config's sponsor link. The activity
 * forwards resume, pause, destroy, back and home-button events to that view. The view calls back
 * through GameAdsyncListener to start activities, and a close press, a close response or a page
 * error all end the screen. A file-chooser result is passed once to mUploadMessage, which is then
 * cleared.
 */
package com.drarivex.game.shared.playalong.adsync;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class Html5Activity extends SponsoredAnalyticsActivity implements GameAdsyncListener {
	/**
	 * Intent extra key under which callers pass the page address as a String.
	 */
	public static final String EXTRA_URL = "HTML5_URL";
	/**
	 * Request code that onActivityResult matches to pick out file-chooser results.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	
	private final Uri mCapturedImageURI = null;
	private ValueCallback<Uri> mUploadMessage;
	
	private FragmentGameAdsync mAdsyncView;
	
	private ImageView mAlertsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			url = SharedConfig.getInstance().getSharedConfigJson().sponsorLink;
		}
		
		setTitle("");
		
		// Tablets are locked to landscape and other devices to portrait, and each can still follow
		// the sensor between its two opposite orientations.
		if (Utils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		setContentView(R.layout.activity_html5);
	    
	    // For showing home as action
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	actionBar.setHomeButtonEnabled(true);
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    }
		
		//now add the web view
		LayoutInflater inflater = LayoutInflater.from(this);
		// The view is inflated unattached (false) so it can be added to the container below. The
		// layout's root must be a FragmentGameAdsync, or the cast throws ClassCastException.
		mAdsyncView = (FragmentGameAdsync) inflater.inflate(R.layout.game_frag_adsync, (ViewGroup) this.getWindow().getDecorView(), false);
		mAdsyncView.setListener(this);
		FrameLayout con = (FrameLayout) this.findViewById(R.id.adsync_container);
		con.addView(mAdsyncView);
		
		//show adsync
		if (mAdsyncView.isNewUrl(url)) {
			mAdsyncView.showAdsync(url, false, "", "", true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	    if(requestCode==FILECHOOSER_RESULTCODE) {
	        // With no pending callback there is nobody to answer, so the result is dropped.
	        if (null == mUploadMessage) return;
	        Uri result = null;
	        try{
	            if (resultCode != RESULT_OK) {
	                result = null;
	            } else {
	                // retrieve from the private variable if the intent is null
	                result = intent == null ? mCapturedImageURI : intent.getData();
	            }
	        }catch(Exception e){
	        }
	        // The callback gets null on cancel or on an exception. The field is then cleared so
	        // each request is answered at most once.
	        mUploadMessage.onReceiveValue(result);
	        mUploadMessage = null;
	    }
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
	    if (itemId == android.R.id.home) {
	    	// Home finishes the activity only when the view returns false for the item, meaning it
	    	// did not handle the item itself.
	    	if (mAdsyncView != null && !mAdsyncView.onAdsyncOptionsItemSelected(item)) {
				finish();
			}
        } 
	    return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onBackPressed() {
		// While the view reports page history, Back steps back inside the page. Otherwise the
		// default handling runs, which closes the activity.
		if (mAdsyncView != null && mAdsyncView.webViewCanGoBack()) {
			mAdsyncView.onAdsyncBackPressed();
		} else {
			super.onBackPressed();
		}
    }
	
	@Override
	protected void onDestroy() {
		// The view is torn down before super.onDestroy, and the field is nulled so the null checks
		// in the other handlers skip it.
		if (mAdsyncView != null) {
			mAdsyncView.onAdsyncDestroy();
		}
		mAdsyncView = null;
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if (mAdsyncView != null) {
        	mAdsyncView.onAdsyncResume();
        }
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        if (mAdsyncView != null) {
        	mAdsyncView.onAdsyncPause();
        }
	}

	@Override
	public FragmentActivity parentActivity() {
		return this;
	}

	@Override
	public void closeAdsyncPressed() {
		finish();
	}

	@Override
	public void requestStartActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void receivedCloseAdsyncResponse() {
		finish();
	}

	@Override
	public void receivedVoteUnlockResponse(String url) {

	}

	/**
	 * Every page-load error closes the screen; the error code, description and failing URL are not
	 * used here.
	 */
	@Override
	public void receivedPageErrorResponse(int errorCode, String description, String failingUrl) {
		finish();
	}
}

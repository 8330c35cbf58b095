/*
 * Shows a timed alert popup. setAlert stores the alert, and show loads its image sized to the
 * image view. Only after the image arrives does the view fade in, slide its container up and start
 * a timer of live_duration seconds that closes it. Close and save both record a per-alert
 * preference, stop the timer, notify the GamePopupListener and animate out; save also sends an
 * OAuth request to the alert's url. A JSON reply to that request is parsed into alert data and
 * makes the listener open its alerts popup. onFinishInflate binds the views, so it must run before
 * show or hidePopup.
 */
package com.drarivex.game.shared.playalong.popup;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.requests.JSONObjectHandler;
import com.drarivex.game.shared.engine.requests.ResponseListener;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.listeners.GamePopupListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGamePopup extends FrameLayout implements ResponseListener, EventListener {

    /**
     * Length in milliseconds of every fade and slide animation.
     */
    private static final int ANIM_TIME = 500;
    private final Context mContext;

    private ImageView mImage;
    private View mCloseLayout;

    /**
     * Set by setAlert. show, loadImage and savePressed read it without a null check, so setAlert
     * must be called first.
     */
    private EventJson.EventsDataAlert mAlert;
    private long mEventId;
    private String mAlertId;

	/**
	 * Created in onFinishInflate with this view as its listener. The voucher request reports its
	 * result to this handler.
	 */
	private JSONObjectHandler mHandler;
	private String mHost;
	private String mServerApiPath;
	
	private View mContainer;
	private View mSaveButton;
	private TextView mSaveText;
	private TextView mAdvertisementText;
    /**
     * Pending auto-close handler; it is null whenever no timer runs. The synchronized start and
     * stop methods guard it.
     */
    private Handler mTimer;
    private GamePopupListener mListener;

    public FragmentGamePopup(Context context) {
        this(context, null);
    }

    public FragmentGamePopup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentGamePopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public void setAlert(EventJson.EventsDataAlert alert, long eventId, String alertId) {
        Log.debug(getClass(), "#$# FragmentGamePopup. Setting popup alert");
		mAlert = alert;
		mEventId = eventId;
        mAlertId = alertId;
	}

	/**
	 * Set by show and cleared on close, save, image failure or destroy. It is only a flag and does
	 * not follow the view's visibility.
	 */
	private boolean mIsShowing = false;
    /**
     * Shows the actual popup if we can
     */
    public void show() {
        Log.debug(getClass(), "#$# FragmentGamePopup. show()");

		mIsShowing = true;
        // Before layout the image view has zero width. So building the sized URL is deferred by
        // posting it to the image view, which reads the size later instead of passing zero.
        if (mImage.getWidth() <= 0) {
            mImage.post(new Runnable() {
                @Override
                public void run() {
                    // The image URL is built from the alert's image plus the view's current width
                    // and height.
                    String imageUrl = ParamStringUtils.createParamUrl(mAlert.image, mImage.getWidth(), mImage.getHeight());
                    loadImage(imageUrl);
                }
            });
        }
        else {
            String imageUrl = ParamStringUtils.createParamUrl(mAlert.image, mImage.getWidth(), mImage.getHeight());
            loadImage(imageUrl);
        }

    }

    private void loadImage(String imageUrl) {
        //Pull image and then show this popping animation if showing
        //NOTE! Timer started AFTER image is shown so the user
        //has at least the time MAX to click on it-- otherwise the connection
        //may be slow and it closes before they get to see it
        Picasso.with(mContext).load(imageUrl).into(mImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.debug(getClass(), "#$# FragmentGamePopup. image successfully loaded");
                setVisibility(VISIBLE);
								
				// live_duration is in seconds; for example, 8 gives an 8000 ms timer. The timer
				// starts only once the image is on screen.
				startTimer(mAlert.live_duration * 1000);
				
				// The popup starts fully transparent with the container pushed down by this view's
				// height. The two animations below then fade it in while the container slides up
				// to rest.
				setAlpha(0.0f);
				mContainer.setTranslationY((float)getHeight());
				
				animate().alpha(1.f).setDuration(ANIM_TIME).withEndAction(new Runnable() {
					@Override
					public void run() {
						setVisibility(VISIBLE);
						setAlpha(1.f);
						setTranslationY(0.0f);
					}
				}).start();
				mContainer.animate().translationY(0.f).setDuration(ANIM_TIME).start();
            }

            @Override
            public void onError() {
                Log.debug(getClass(), "#$# FragmentGamePopup. image unsuccessfully loaded");
                // If the image fails to load, the popup never appears: no timer runs and the view
                // is made invisible at once.
                stopTimer();
                mIsShowing = false;
				hidePopup();
            }
        });
    }

	public boolean isShowing() {
        return mIsShowing;
	}
	
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
        Log.debug(getClass(), "#$# FragmentGamePopup. onFinishInflate starting");
        // In the layout editor no config is read and no views are bound, so the popup keeps its
        // inflated state.
        if (isInEditMode()) {
            Log.debug(getClass(), "#$# FragmentGamePopup. onFinishInflate isInEditMode, returning");
        } else {
            mServerApiPath = SharedConfig.getInstance().getSharedConfigJson().getServerApiPathUrl();
            mHost = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname();

            mContainer = findViewById(R.id.alerts_popup_layout_container);

            mHandler = new JSONObjectHandler();
            mHandler.setListener(this);

            mCloseLayout = findViewById(R.id.layout_close);
			
			mCloseLayout = findViewById(R.id.btn_adsync_action_close);
            mCloseLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePressed();
                }
            });
			
			mSaveButton = findViewById(R.id.save_button);
            // The save button, its label and the corner text are optional in the layout, and each
            // is set up only if it is present.
            if (mSaveButton != null) {
                mSaveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        savePressed();
                    }
                });
            }
			mSaveText = (TextView) findViewById(R.id.save_button_text);
            if (mSaveText != null) {
                mSaveText.setText(StringsConfig.getInstance().getJson().alertPopupButtonText);
            }
			mAdvertisementText = (TextView) findViewById(R.id.advertisement_text);
            if (mAdvertisementText != null) {
                mAdvertisementText.setText(StringsConfig.getInstance().getJson().alertPopupCornerText);
            }

            mImage = (ImageView) findViewById(R.id.alerts_popup_image);
            // Starts hidden; show makes it visible once the image arrives.
            hidePopup();

        }
	}
	
    private void closePressed() {
        Log.debug(getClass(), "#$# closePressed()");
		// Without a context, a listener or a parent activity, the popup only stops its timer and
		// returns. It is then not recorded, not reported and not hidden.
		if (mContext ==null || mListener == null || mListener.popupParentActivity() == null) {
            stopTimer();
			return;
		}
        // Records that this alert was handled before notifying the listener, then animates the
        // popup out.
        savePref();
        stopTimer();
        if (mListener != null) {
			mListener.closePopupPressed();
        }
		mIsShowing = false;
		animateHidePopup();
    }
	
	private void savePressed() {
        Log.debug(getClass(), "#$# savePressed()");
        savePref();
        stopTimer();
        if (mListener != null) {
			mListener.savePopupPressed();
        }
		mIsShowing = false;
		// Sends the voucher request to the alert's url. The empty post data takes the path traced
		// in postOAuthedUrl, and the reply arrives in doResponseReceived.
		postForVoucher(mAlert.url, "");
        animateHidePopup();
    }

    private void savePref() {
        Log.debug(getClass(), "#$# savePref() alertId == " + mAlertId);

        // The key is playalong_alert_alertid_ followed by the id, so id 42 gives
        // playalong_alert_alertid_42. A null id formats as the text null.
        GameUtils.saveBooleanPref(String.format("playalong_alert_alertid_%s", mAlertId), true);
        Log.debug(getClass(), "#$# savePref() " + String.format("playalong_alert_alertid_%s", mAlertId));
    }

	/********************************************************
	************************* GETTERS/SETTERS ***************
	********************************************************/
    public void setListener(GamePopupListener listener) {
        this.mListener = listener;
    }


	/**
	 * Fades the whole view out while the container slides down by the view's height. It then hides
	 * the view and resets alpha and translation so the next show starts from default values.
	 */
	public void animateHidePopup() {
		animate().alpha(0.f).setDuration(ANIM_TIME).withEndAction(new Runnable() {
			@Override
			public void run() {
				hidePopup();
				setAlpha(1.f);
				mContainer.setTranslationY(0.0f);
			}
		}).start();
		mContainer.animate().translationYBy((float)getHeight()).setDuration(ANIM_TIME).start();
	}

	/**
	 * Hides the popup at once. INVISIBLE keeps its layout space, and alpha and container offset
	 * return to their resting values for the next show.
	 */
	public void hidePopup() {
		setVisibility(INVISIBLE);
		setAlpha(1.f);
		mContainer.setTranslationY(0.0f);
	}
	/********************************************************
	************************* NETWORK ********************
	********************************************************/
	private void postOAuthedUrl(String url, String jsonPostData) {
		// String.replace swaps every occurrence of the literal text userid for the current user's
		// id.
		url = url.replace("userid", GameUtils.getDrarivexUserId());
        final OAuthServerRequestTask<JSONObject> post = new OAuthServerRequestTask<JSONObject>(mHandler);

        //Get the UUID and split the url
        String uuid = "";
        String separator = SharedConfig.getInstance().getSharedConfigJson().htmlJsUuidSeparator;
        // When the configured separator occurs, the part before it becomes the request URL and the
        // part after it becomes the request UUID. For example, with separator # the URL a#b gives
        // URL a and UUID b. split reads the separator as a regular expression, while contains
        // checks it as plain text.
        if (url.contains(separator)) {
            String[] splitUrl = url.split(separator);
            url = splitUrl[0];
            uuid = splitUrl[1];
        }
        // The request is signed with the shared OAuth consumer, and its result goes to mHandler,
        // which reports back to this view.
        OAuthServerRequest<JSONObject> postRequest = new OAuthServerRequest<>(url, Http.CacheMode.FORCE_DONT_USE,
                OAuthController.getInstance().Consumer(), new MyRawJSONObjectParser(), mHandler);

        postRequest.setUUID(uuid);

        // For the "" passed by postForVoucher, new JSONObject throws JSONException. That exception
        // is ignored, json stays null, and an empty post list is set.
        if (jsonPostData != null) {
            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
            JSONObject json = null;
            try {
                json = new JSONObject(jsonPostData);
            }
            catch (JSONException ex) {
                //ignore
            }
            if (json != null) {
                //If there is any json data then parse it back out into the request
                Iterator<?> iter = json.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    try {
                        String value = (String) json.get(key);
                        postData.add(new BasicNameValuePair(key, value));
                    }
                    catch (JSONException e) {
                        //Ignore
                    }
                }
            }
            postRequest.setPostData(postData);
        }
        post.execute(postRequest);
        // A background thread blocks on get() so the UI thread does not wait. Exceptions are
        // logged and reported to analytics, and the response itself reaches this view through the
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post.get();//does nothing but wait for callback
                } catch (Exception e) {
                    Log.debug(FragmentGamePopup.class, e.getLocalizedMessage());
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        }).start();
	}

	@Override
	public void doError(String uuid, int statusCode) {
        Log.debug(getClass(), "#$# FragmentGamePopup doError. uuid == " + uuid + ", statusCode == " + statusCode);
	}

	@Override
	public void doResponseReceived(JSONObject jsonObject, String uuid) {
        Log.debug(getClass(), "#$# FragmentGamePopup. doResponseReceived()");
        AlertsJson.Alert.AlertData alertData = null;
        try {
            JsonParser<AlertsJson.Alert.AlertData> parser = new JsonParser<AlertsJson.Alert.AlertData>(AlertsJson.Alert.AlertData.class);
            // The JSON is turned back into UTF-8 bytes so the stream-based JsonParser can map it
            // onto AlertData.
            InputStream in = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
            alertData = parser.parse(in, "UTF-8", false);
        } catch (Parser.ParseException | UnsupportedEncodingException e) {
            Log.debug(getClass(), "#$# doResponseReceived exception parsing to alertData");
            e.printStackTrace();
        }
        //Build an alert object out of the one single item.
        if (alertData != null) {
            AlertsJson.Alert alert = new AlertsJson.Alert();
            alert.data = alertData;
            alert.hero = false;
            alert.type = "voucher";
            showAlertPopup(alert);
        }
	}

    /**
     * Asks the listener to open the alerts popup and logs the event.
     */
	public void showAlertPopup(AlertsJson.Alert alert) {
        Log.debug(getClass(), "#$# showAlertPopup() !!! ");
		// The alerts popup is opened and the analytics event logged only when a listener is set.
		if (mListener != null) {
			if (mListener != null) {
				mListener.openAlertsPopup();
			}
            AppAnalytics.getInstance().onLogEvent("Wallet: Window open new voucher");
		}
	}
	
	
    /**
     * Selection of Options Item(s)
     * @param item MenuItem
     * @return boolean
     */
    public boolean onAdsyncOptionsItemSelected(MenuItem item) {
    	// Always returns false, leaving the item for the caller to handle.
    	return false;
    }

	/**
	 * Stops and drops the timer so a pending auto-close cannot fire after teardown.
	 */
	public void onPopupDestroy() {
        stopTimer();
        mTimer = null;
        mIsShowing = false;
	}
	
	private synchronized void stopTimer() {
		if (mTimer != null) {
			// A null token removes every pending callback and message on this handler.
			mTimer.removeCallbacksAndMessages(null);
			mTimer = null;
		}
	}
	
    private synchronized void startTimer(int delayInMillis) {
        // Any running timer is cancelled first, so at most one auto-close is pending. The new
        // Handler binds to the calling thread's looper, and closePressed runs on that thread.
        stopTimer();
        mTimer = new Handler();
        mTimer.postDelayed(new Runnable() {

            @Override
            public void run() {
                closePressed();
            }
        }, delayInMillis);
    }
	

	private void postForVoucher(String url, String postData) {
		Log.debug(getClass(), "#$# FragmentGamePopup. postForVoucher()");
		postOAuthedUrl(url, postData);
	}

}

/*
 * Shows a list of alerts as a popup fragment that closes by popping the back stack. The alerts
 * come either from the server or from the single alert passed in the fragment arguments.
 * onCreateView inflates the layout and creates the JSON handler, and onStart then wires the
 * adapter, item taps, swipe-to-dismiss and the data source, so the list is ready only after
 * onStart. A swiped voucher is removed from the adapter at once and a DELETE request is sent for
 * it, and the reply is only logged. When server alerts arrive, the arrow view is tinted to the top
 * alert's background colour.
 */
package com.drarivex.game.shared.alerts;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.requests.AlertsRequest;
import com.drarivex.game.shared.engine.requests.DeleteRequest;
import com.drarivex.game.shared.engine.requests.JSONObjectHandler;
import com.drarivex.game.shared.engine.requests.ResponseListener;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.ui.utils.SwipeDismissListViewTouchListener;
import com.drarivex.shared.ui.views.DismissableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

public class AlertsPopup extends ListFragment implements DismissableListView.OnNoItemClickListener, ResponseListener {

	public static final String TAG_ALERTS = "fragment_alerts";
	public static final String EXTRA_ALERT = "extra_alert";
	private AlertsAdapter mAlertsAdapter;
	private View mView;
	private ImageView mArrow;
	private View mTapToDismissArea;

	/**
	 * Guards requestAlertsFromServer against overlapping requests; it is reset on result, error
	 * and cancel.
	 */
	private boolean mServerRequestInProgress = false;
	private AlertsRequest mServerRequest;
	private AlertsRequest.AlertsRequestHandler mRequestHandler;
	private JSONObjectHandler mHandler;
	/**
	 * Fragment arguments; when non-null, onStart shows the alert stored under EXTRA_ALERT instead
	 * of asking the server.
	 */
	private Bundle mBundle = null;

	@Override
	public View getView() {
		// Returns the root kept from onCreateView rather than the one the base class tracks.
		return mView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = (ViewGroup) inflater.inflate(R.layout.frag_alerts_popup, container, false);
		// A tap on the root view that no list row consumes closes the popup.
		mView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dismissPopup();
			}
		});
		mArrow = (ImageView) mView.findViewById(R.id.arrow);
		mTapToDismissArea = mView.findViewById(R.id.tap_to_dismiss_area);
		
		// Read here and used in onStart to choose between the server and the passed-in alert.
		mBundle = getArguments();
		mHandler = new JSONObjectHandler();
		mHandler.setListener(AlertsPopup.this);
		
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new adapter is created on every onStart, so the list is reloaded each time the
		// fragment starts.
		mAlertsAdapter = new AlertsAdapter(this);
		setListAdapter(mAlertsAdapter);
		getListView().setSelector(android.R.color.transparent);
		if (getListView() instanceof DismissableListView) {
			((DismissableListView) getListView()).setOnNoItemClickListener(this);
		}
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Only alerts with a url react to a tap: the tap is logged with its link, vendor
				// and offer, then the url is handed to whatever activity can view it.
				AlertsJson.Alert alert = mAlertsAdapter.getItem(pos);
				if (alert != null && alert.data != null) {
					if (alert.data.url != null) {
						Map<String, String> params = AppAnalytics.getInstance().buildParams("link", alert.data.url);
						params.put("vendor", alert.data.vendor);
						params.put("offer", alert.data.offer);
						AppAnalytics.getInstance().onLogEvent("Wallet: Voucher tap", params);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alert.data.url)));
					}
				}
			}
		});
        // Set up listView
        ColorDrawable dividerColor = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        getListView().setDivider(dividerColor);
		getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.alert_divider_size));
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(getListView(),
                new SwipeDismissListViewTouchListener.DismissCallbacks() {

					@Override
					public boolean canDismiss(int position) {
						// Only the four voucher view types can be swiped away, and only when the
						// alert has a non-empty delete_url, because dismissing an item means
						// deleting it on the server.
						int theItemViewTypeAtPos = mAlertsAdapter.getItemViewType(position);

						return ( theItemViewTypeAtPos == AlertsAdapter.AlertViewType.TYPE_SPONSOR_VOUCHER_WEBVIEW.ordinal()
						|| theItemViewTypeAtPos == AlertsAdapter.AlertViewType.TYPE_SPONSOR_VOUCHER.ordinal()
						|| theItemViewTypeAtPos == AlertsAdapter.AlertViewType.TYPE_VOUCHER_WEBVIEW.ordinal()
						|| theItemViewTypeAtPos == AlertsAdapter.AlertViewType.TYPE_VOUCHER.ordinal() )

						&& mAlertsAdapter.getItem(position) != null
								&& mAlertsAdapter.getItem(position).data.delete_url != null
								&& !mAlertsAdapter.getItem(position).data.delete_url.isEmpty();
					}

					@Override
                    public void onDismiss(ListView listView, final int[] reverseSortedPositions) {

						// Positions arrive in descending order, so removing one does not shift the
						// positions still to be handled. The delete request is sent before removal
						// because it reads the alert at that position.
						for(int pos : reverseSortedPositions) {
							Log.debug(this.getClass(), "#$# onDismiss alert pos "+pos);
							sendDeleteRequest(pos);
							mAlertsAdapter.remove(pos);
						}
						// One refresh after all removals.
						mAlertsAdapter.notifyDataSetChanged();
                    }
                });
        getListView().setOnTouchListener(touchListener);
        getListView().setOnScrollListener(touchListener.makeScrollListener());

		// With no arguments the alerts are fetched from the server. With arguments only the passed
		// alert is shown, or an empty list if EXTRA_ALERT is absent, and no request is made.
		if (mBundle == null) {
			requestAlertsFromServer(OAuthController.getInstance().Consumer());
		} else {
			List<AlertsJson.Alert> alerts = new ArrayList<AlertsJson.Alert>();
			AlertsJson.Alert theAlert = (AlertsJson.Alert)mBundle.getSerializable(EXTRA_ALERT);
			if (theAlert != null) {
				alerts.add(theAlert);
			}
			mAlertsAdapter.setAlerts(alerts);
			mAlertsAdapter.showLoading(false);
		}

		if (mTapToDismissArea != null) {
			// set up the "tap to dismiss" area.
			mTapToDismissArea.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					dismissPopup();
				}
			});
		}
    }
	
	protected void dismissPopup() {
		
		// The web views are blanked first so their pages stop before the fragment leaves.
		clearUpViews();
		
		Log.debug(this.getClass(), "#$# dismissPopup in AlertsPopup. Alerts List show now be hidden...");
		// The popup must have been added with a back stack entry; popping that entry removes the
		// fragment.
		getActivity().getSupportFragmentManager().popBackStack();
        
    }

	public void requestAlertsFromServer(CommonsHttpOAuthConsumer consumer) {
		// A second call while a request is running, or a call with an empty user id, does nothing.
		if (!mServerRequestInProgress) {
			final String id = GameUtils.getDrarivexUserId();
			if (!id.isEmpty()) {
				mAlertsAdapter.showLoading(true);
				mServerRequestInProgress = true;
				final String uri = SharedConfig.getInstance().getSharedConfigJson().getServerAlertsUrl(id);
				mServerRequest = new AlertsRequest();
				mRequestHandler = new AlertsRequest.AlertsRequestHandler() {
					
					@Override
					public void onResult(OAuthServerRequest<AlertsJson> serverRequest, AlertsJson result) {
						List<AlertsJson.Alert> alerts = new ArrayList<AlertsJson.Alert>();
						if (result.alerts != null) {
							for (AlertsJson.Alert entry : result.alerts) {
								alerts.add(entry);
							}
						}
						mAlertsAdapter.setAlerts(alerts);
						mAlertsAdapter.showLoading(false);
						mServerRequestInProgress = false;
                        // set arrow hue to match top item color...
                        if (mArrow != null && !alerts.isEmpty()
                                && alerts.get(0).data != null
                                && alerts.get(0).data.data != null
                                && alerts.get(0).data.data.background_color != null
                                && !alerts.get(0).data.data.background_color.isEmpty()) {
                            // Worked example: background_color 336699 parses to 0xFF336699; red is
                            // 0x330000/0xFFFF = 51, green 0x6600/0xFF = 102, and blue is 0x99 =
                            // 153.
                            int bgColor = Color.parseColor("#" + alerts.get(0).data.data.background_color);
                            int red = (0xFF0000 & bgColor) / 0xFFFF;
                            int green = (0x00FF00 & bgColor) / 0xFF;
                            int blue = 0x0000FF & bgColor;
                            // The matrix zeroes the source colour channels and adds the constants
                            // in the last column. Every pixel of the arrow therefore becomes the
                            // top item's colour, and its alpha is kept.
                            float[] matrix = {
                                0, 0, 0, 0, red
                                        , 0, 0, 0, 0, green
                                        , 0, 0, 0, 0, blue
                                        , 0, 0, 0, 1, 0};
                            ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                            mArrow.setColorFilter(colorFilter);
                        }
					}
					
					@Override
					public void onRequestStarted(OAuthServerRequest<AlertsJson> serverRequest) {
					}
					@Override
					public void onRequestFinished(OAuthServerRequest<AlertsJson> serverRequest, AlertsJson result,
							boolean success) {
					}
					@Override
					public void onError(OAuthServerRequest<AlertsJson> serverRequest,
							OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
						// On error or cancel the list keeps what it had; only the spinner and the
						// in-progress flag are reset.
						mAlertsAdapter.showLoading(false);
						mServerRequestInProgress = false;
					}
					@Override
					public void onCancelled(OAuthServerRequest<AlertsJson> serverRequest) {
						mAlertsAdapter.showLoading(false);
						mServerRequestInProgress = false;
					}
				};
				mServerRequest.requestAlerts(uri, consumer, mRequestHandler);
			}
		}
	}

	@Override
	public void onNoItemClicked() {
		dismissPopup();
	}

	private void sendDeleteRequest(int pos) {

		Log.debug(this.getClass(), "#$# sendDeleteRequest()");

		AlertsAdapter adapter = (AlertsAdapter)getListAdapter();
		AlertsJson.Alert alert = adapter.getItem(pos);
		// Same check as canDismiss, so an alert without a delete_url gets no request.
		if (alert != null && alert.data != null && alert.data.delete_url != null && !alert.data.delete_url.isEmpty()) {
			String deleteURL = alert.data.delete_url;
			// A relative path is joined to the server access point; anything starting with http,
			// including https, is used unchanged.
			if (!deleteURL.startsWith("http")) {
				deleteURL = SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint+deleteURL;
			}

			Log.debug(this.getClass(), "#$# attempting to do DeleteRequest : " + deleteURL);

			// dispatch a DELETE request.
			new DeleteRequest().requestDelete(deleteURL, OAuthController.getInstance().Consumer(), mHandler);
		}
	}

	@Override
	public void doError(String uuid, int statusCode) {
		// Delete replies are only logged; the alert is already gone from the list and is not put
		// back on failure.
		Log.debug(this.getClass(), "#$# DELETE response. error! statusCode == " + statusCode);
	}

	@Override
	public void doResponseReceived(JSONObject jsonObject, String uuid) {
		if (jsonObject == null) {
			Log.debug(this.getClass(), "#$# DELETE response. jsonObject == null");
		} else {
			Log.debug(this.getClass(), "#$# DELETE respones. jsonObject == " + jsonObject.toString());
		}
	}

	@Override
	public void onDestroy() {
		// Web views are blanked before the fragment is destroyed.
		clearUpViews();
		super.onDestroy();
	}

	public void clearUpViews() {

		if (getListView() != null) {

			// Only rows currently laid out are children, so only visible web views are blanked, by
			// replacing their page with about:blank.
			for (int i = 0; i < getListView().getChildCount(); i++) {
				View view = getListView().getChildAt(i);
				WebView wv = (WebView)view.findViewById(R.id.voucher_webview);
				if (wv != null) {
					wv.loadUrl("about:blank");
				}
			}
		}
	}
}

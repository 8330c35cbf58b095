/*
 * Adapter that feeds voucher alerts to a list fragment and picks one AlertViewType layout per row.
 * When the alert list is null or empty it reports a single placeholder row whose type, chosen from
 * connectivity and the showLoading flag, shows a loading, empty or offline message. Alert rows are
 * built or recycled as AlertVoucherListItem views, given their alert and the fragment, refreshed
 * with updateUI, and then fire the alert's shown tracking pixel.
 */
package com.drarivex.game.shared.alerts;

import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AlertsAdapter extends BaseAdapter {

	private final ListFragment mFragment;
	private List<AlertsJson.Alert> mAlerts;
	/**
	 * values() returns a new array on each call, so it is cached once for mapping a view type
	 * ordinal back to its constant in getView.
	 */
	private final AlertViewType[] mAlertViewTypeValues = AlertViewType.values();
	/**
	 * Stays true until showLoading(false), and decides between the loading and the no-alerts
	 * placeholder when online with no alerts.
	 */
	private boolean mShowLoading = true;

	public AlertsAdapter (final ListFragment fragment) {
		mFragment = fragment;
	}

	public void setAlerts (List<AlertsJson.Alert> alerts) {
		// Works on a copy, so remove and clearAlerts never change the caller's list.
		mAlerts = new ArrayList<>(alerts);
		notifyDataSetChanged();
	}

	public void clearAlerts () {
		if (mAlerts != null) {
			mAlerts.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount () {
		// Never below one, because the empty case still shows a placeholder row: zero alerts give
		// 1, three alerts give 3.
		return mAlerts != null && mAlerts.size() > 0 ? mAlerts.size() : 1;
	}

	@Override
	public AlertsJson.Alert getItem (final int position) {
		// Returns null for the placeholder row.
		return mAlerts == null || mAlerts.size() == 0 ? null : mAlerts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		final int type;

		if (mAlerts != null && mAlerts.size() > 0) {

			// SponsorVoucher alerts and all other types are each split by whether a non-empty list
			// display URL exists, which selects the webview variant of the layout.
			switch(mAlerts.get(position).getAlertType()) {
				case SponsorVoucher:
					if (mAlerts.get(position).data != null
							&& mAlerts.get(position).data.listDisplayUrl != null
							&& !mAlerts.get(position).data.listDisplayUrl.isEmpty()) {
						type = AlertViewType.TYPE_SPONSOR_VOUCHER_WEBVIEW.ordinal();
					}
					else {
						type = AlertViewType.TYPE_SPONSOR_VOUCHER.ordinal();
					}
					break;
				default:
					if (mAlerts.get(position).data != null
							&& mAlerts.get(position).data.listDisplayUrl != null
							&& !mAlerts.get(position).data.listDisplayUrl.isEmpty()) {
						type = AlertViewType.TYPE_VOUCHER_WEBVIEW.ordinal();
					}
					else {
						type = AlertViewType.TYPE_VOUCHER.ordinal();
					}
					break;
			}
		}
		else {
			// Show a status message if the list is empty
			if (Utils.hasInternet ()) {
				type = mShowLoading ? AlertViewType.TYPE_LOADING.ordinal
						() : AlertViewType.TYPE_NO_ALERTS.ordinal ();
			} else {
				type = AlertViewType.TYPE_OFFLINE.ordinal ();
			}
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		// View types are enum ordinals, so the count must match the number of constants.
		return AlertViewType.values().length;
	}

	@Override
	public View getView (final int position,final View convertView,final ViewGroup parent) {
		final AlertViewType alertViewType = mAlertViewTypeValues[getItemViewType(position)];

		final View view;

		switch (alertViewType) {
			// Placeholder rows are inflated fresh on each call and ignore convertView, while the
			// voucher types go through createVoucherView.
			case TYPE_SPONSOR_VOUCHER:
				view = createVoucherView(position, convertView, parent);
				break;
			
			case TYPE_LOADING:
				view = View.inflate(mFragment.getActivity(), R.layout.li_alerts_loading, null);
				StringsConfig.setTextViewText(view, R.id.text_alerts_loading, StringsConfig.getInstance().getJson().alertsLoading);
				break;
			
			case TYPE_NO_ALERTS:
				view = View.inflate(mFragment.getActivity(), R.layout.li_alerts_no_notifications, null);
				StringsConfig.setTextViewText(view, R.id.text_alerts_no_notifications,
						StringsConfig.getInstance().getJson().alertsNoNotifications);
				break;
				
			case TYPE_OFFLINE:
				view = View.inflate(mFragment.getActivity(), R.layout.li_alerts_offline, null);
				StringsConfig.setTextViewText(view, R.id.text_alerts_offline, StringsConfig.getInstance().getJson().alertsOffline);
				break;

			case TYPE_SPONSOR_VOUCHER_WEBVIEW:
			case TYPE_VOUCHER_WEBVIEW:
				view = createVoucherView(position, convertView, parent, true);
				break;

			default:
				view = createVoucherView(position, convertView, parent);
				break;
		}
		return view;
	}

	private View createVoucherView(final int position, final View convertView,
			final ViewGroup parent) {
		return createVoucherView(position, convertView, parent, false);
	}

	private View createVoucherView(final int position, final View convertView,
			final ViewGroup parent, boolean hasWebView) {

		final AlertVoucherListItem listItem;

		final AlertsJson.Alert alert = getItem(position);

		// A view is reused only when it is an AlertVoucherListItem. ListView hands back a view of
		// the same type, so a recycled row already has the matching plain or webview layout.
		if (convertView != null && convertView instanceof AlertVoucherListItem) {
			listItem = (AlertVoucherListItem) convertView;
		} else {
			listItem = null;
		}

		final AlertVoucherListItem listItemToUpdate;

		if (listItem == null) {
			final LayoutInflater inflater = LayoutInflater.from(mFragment.getActivity());
			if (hasWebView) {
				listItemToUpdate = (AlertVoucherListItem) inflater.inflate(R.layout.li_alert_voucher_webview, parent, false);
			}
			else {
				listItemToUpdate = (AlertVoucherListItem) inflater
						.inflate(R.layout.li_alert_voucher, parent, false);
			}
		} else {
			listItemToUpdate = listItem;
		}

		// The alert and parent must be set before updateUI, which reads both.
		listItemToUpdate.setAlert(alert);
		listItemToUpdate.setParent(mFragment);
		listItemToUpdate.updateUI ();

		// Log#pixel Trackings
		try {
			// tracking_shown is formatted with the current nanoTime, and the pixel fires on every
			// bind of the row, including when a row is rebound after scrolling back into view.
			if (alert != null && alert.data != null && alert.data.data != null
					&& alert.data.data.tracking_shown != null) {
				long rand = System.nanoTime ();
				String uri = String.format (alert.data.data.tracking_shown,
						rand);
				URL url = new URL (uri);
				new SendTrackingTask ().execute (url);
			}
		} catch (MalformedURLException e) {
			// Do Nothing on tracking failure
		}

		return listItemToUpdate;
	}

	public void showLoading(final boolean show) {
		mShowLoading = show;
		notifyDataSetChanged();
	}

	/**
	 * Out-of-range positions are ignored, and no change notification is sent for them.
	 */
	public void remove(int position) {
		if(mAlerts != null && position >= 0 && position < mAlerts.size()) {
			mAlerts.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Ordinals double as ListView view type ids, so reordering or inserting constants changes
	 * which recycled views get matched.
	 */
	public static enum AlertViewType {
		TYPE_SPONSOR_VOUCHER,
		TYPE_VOUCHER,
		TYPE_NO_ALERTS,
		TYPE_LOADING,
		TYPE_OFFLINE,
		TYPE_SPONSOR_VOUCHER_WEBVIEW,
		TYPE_VOUCHER_WEBVIEW
	}
}

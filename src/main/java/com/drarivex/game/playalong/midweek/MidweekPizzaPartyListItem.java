/*
 * A card view for one party item that shows a title, a subtitle, a LOCKED or UNLOCKED label with a
 * photo overlay, two Picasso-loaded images and a progress bar sized to a percentage of its
 * laid-out width. onFinishInflate looks up the child views and registers two layout listeners that
 * each remove themselves after their first call, one capturing the progress bar width and one the
 * item image width. setDetails stores the image URL, percentage and lock flag in fields and calls
 * the same helpers the listeners call. Whichever runs last, the data or the layout, therefore
 * applies the values once both are known.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.util.Map;

public class MidweekPizzaPartyListItem extends FrameLayout {
	/**
	 * Kept only to pass to Picasso.with when loading images.
	 */
	private Context mContext = null;
	private ImageView mImageItem = null;
	private ImageView mImagePhoto = null;
	private ImageView mImagePhotoOverlay = null;// For locked items
	private TextView mTextTitle = null;
	private TextView mTextSubTitle = null;
	private ImageView mImageProgress = null;
	private ImageView mImageProgressBG = null;// Only used for style
	private TextView mTextLocked = null;
	/**
	 * Zero until the first layout reports the bar's full width; while zero, updateProgressWidth
	 * leaves the bar untouched.
	 */
	private int mProgressMaxWidth = 0;
	/**
	 * -1 means no percentage has arrived yet; updateProgressWidth skips negative values, so the
	 * bar stays invisible.
	 */
	private float mPercentage = -1;
	private boolean mLocked = true;
	/**
	 * Zero until layout, and setItemImageUrl needs a positive width to build a resized URL.
	 */
	private int mImageItemWidth = 0;
	private String mImageItemUrl = "";

	public MidweekPizzaPartyListItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public MidweekPizzaPartyListItem(Context context, AttributeSet attrs) {
		// Each constructor ends in the three-argument one; repeating the context assignment here
		// has no further effect.
		this(context, attrs, 0);
		mContext = context;
	}

	public MidweekPizzaPartyListItem(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Log.d(getClass().getSimpleName(), "#$# onFinishInflate()");

		// Skip the view setup when rendered in the layout editor
		if (isInEditMode()) {
			Log.d(getClass().getSimpleName(),
					"#$# isInEditMode() so returning");
			return;
		}

		mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextSubTitle = (TextView) findViewById(R.id.text_subtitle);

		mTextLocked = (TextView) findViewById(R.id.text_locked);
		mImageItem = (ImageView) findViewById(R.id.item_image);

		mImagePhoto = (ImageView) findViewById(R.id.image_photo);
		mImagePhotoOverlay = (ImageView) findViewById(R.id.image_photo_overlay);
		// Hidden until setDetails marks the item locked.
		mImagePhotoOverlay.setVisibility(GONE);

		mImageProgressBG = (ImageView) findViewById(R.id.image_progress_bg);

		mImageProgress = (ImageView) findViewById(R.id.image_progress);
		// INVISIBLE rather than GONE so the bar is still laid out and the listener below can read
		// a real width.
		mImageProgress.setVisibility(INVISIBLE);

		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayouttListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The full width measured here is the 100% width that percentages are scaled
				// against.
				mProgressMaxWidth = mImageProgress.getWidth();
				updateProgressWidth();

				if (mImageProgress != null) {
					// Removing the listener after its first call makes it run once; API levels
					// below 16 only offer the older method name.
					if (Build.VERSION.SDK_INT < 16) {
						mImageProgress.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					} else {
						mImageProgress.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				}
			}
		};

		mImageProgress.getViewTreeObserver().addOnGlobalLayoutListener(
				onGlobalLayouttListener);

		// Load the item image once its width is known
		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayouttListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Once the width is known, a URL stored earlier by setDetails can now be loaded at
				// the right size.
				mImageItemWidth = mImageItem.getWidth();
				setItemImageUrl();

				if (mImageItem != null) {
					if (Build.VERSION.SDK_INT < 16) {
						mImageItem.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					} else {
						mImageItem.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				}
			}
		};

		mImageItem.getViewTreeObserver().addOnGlobalLayoutListener(
				onGlobalLayouttListener2);
	}

	/**
	 * Sets the bar width to the given share of its full width, for example 35% of 400 px gives 140
	 * px; an unlocked item always shows 100%, so the bar is full.
	 */
	private void updateProgressWidth() {

		if (!mLocked) {
			mPercentage = 100;
		}

		// Needs both a measured width and a real percentage, so calls made before layout or before
		// setDetails change nothing.
		if (mProgressMaxWidth > 0 && mPercentage >= 0.0) {
			// mPercentage is a float, so the division is not integer division; the product is
			// truncated to whole pixels.
			int new_width = (int) (mProgressMaxWidth * (mPercentage / 100));
			mImageProgress.getLayoutParams().width = new_width;
			mImageProgress.requestLayout();

			mImageProgress.setVisibility(VISIBLE);
		}
	}

	/**
	 * Sets everything up for the item card
	 * 
	 * @param party_info
	 *            The party param info
	 * @param image_url
	 *            The default image path for the main imae view
	 */
	public void setDetails(EventJson.ItemPartyJson party_info,
			String image_url, String party_id) {

		// Null info leaves the card as it is and logs no analytics event.
		if (party_info != null) {
			Map<String, String> params = AppAnalytics.getInstance().buildParams(
					"id", party_id);
			AppAnalytics.getInstance().onLogEvent(
					"Pizza Party: Midweek Hero Item Shown", params);

			// A missing or empty title hides the view instead of showing blank text.
			if (party_info.data != null && party_info.data.title != null
					&& !party_info.data.title.isEmpty())
				mTextTitle.setText(party_info.data.title);
			else
				mTextTitle.setVisibility(GONE);

			if (party_info.data != null && party_info.data.subtitle != null
					&& !party_info.data.subtitle.isEmpty())
				mTextSubTitle.setText(party_info.data.subtitle);
			else
				mTextSubTitle.setVisibility(GONE);

			// Missing data is treated as locked.
			if (party_info.data == null || party_info.data.locked) {
				mTextLocked.setText("LOCKED");
				mImagePhotoOverlay.setVisibility(VISIBLE);
			} else {
				mTextLocked.setText("UNLOCKED");
				mImagePhotoOverlay.setVisibility(GONE);
			}

			// Stored so the layout listener can load the image later if the width is still zero
			// now.
			mImageItemUrl = image_url;
			setItemImageUrl();

			setItemPhotoUrl(party_info.image);

			if (party_info.data != null) {
				// intValue drops any fractional part, so 37.8 becomes 37; when data is present,
				// percentage must be non-null.
				mPercentage = party_info.data.percentage.intValue();
				mLocked = party_info.data.locked;
			}
			// Called after both fields are set; before layout this does nothing, and the layout
			// listener applies the values instead.
			updateProgressWidth();

			if (party_info.data != null && !party_info.data.locked) {
				mTextLocked.setTextColor(mTextLocked.getResources().getColor(
						R.color.midweek_item_text_unlocked));
				mImageProgress
						.setBackgroundColor(mImageProgress.getResources()
								.getColor(
										R.color.midweek_item_progress_unlocked));
				mImageProgressBG.setBackgroundColor(mImageProgressBG
						.getResources().getColor(
								R.color.midweek_item_progress_unlocked_bg));
			} else {
				mTextLocked.setTextColor(mTextLocked.getResources().getColor(
						R.color.midweek_item_text_locked));
				mImageProgress
						.setBackgroundColor(mImageProgress.getResources()
								.getColor(
										R.color.midweek_item_progress_locked));
				mImageProgressBG.setBackgroundColor(mImageProgressBG
						.getResources().getColor(
								R.color.midweek_item_progress_locked_bg));
			}
		}
	}

	/**
	 * Loads a width-sized copy when both URL and width are known. If the URL is empty it cancels
	 * any pending load and shows the placeholder. If only the width is missing it does nothing and
	 * waits for the layout listener.
	 */
	private void setItemImageUrl() {
		if (mImageItemUrl != null && !mImageItemUrl.isEmpty()
				&& mImageItemWidth > 0) {
			// Builds a URL for the measured width at a 16:9 ratio.
			String param_url = ParamStringUtils.createParamUrl(mImageItemUrl,
					mImageItemWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);
			Picasso.with(mContext).load(param_url)
					.placeholder(R.drawable.placeholder_img).into(mImageItem);
		} else if (mImageItemUrl == null || mImageItemUrl.isEmpty()) {
			// Cancelling first keeps an earlier, slower load from replacing the placeholder.
			Picasso.with(mContext).cancelRequest(mImageItem);
			mImageItem.setImageResource(R.drawable.placeholder_img);
		}
	}

	/**
	 * Unlike the item image, the photo is loaded at once from the given URL without resizing.
	 */
	private void setItemPhotoUrl(String url) {
		if (url != null && !url.isEmpty()) {
			Picasso.with(mContext).load(url).into(mImagePhoto);
		} else {
			Picasso.with(mContext).cancelRequest(mImagePhoto);
			mImagePhoto.setImageResource(R.drawable.placeholder_img);
		}
	}
}

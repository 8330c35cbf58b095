/*
 * Feeds a list of tweets that can be preceded by header rows: an advert banner, the next show
 * time, and either a Twitter sign-in prompt or a follow-the-contestant prompt. The header flags
 * set through the setters decide the row count, and getCount, getItem and getItemViewType each
 * test them so that a position maps to the same row in all three. With no statuses, one
 * placeholder row shows loading, no tweets or offline. Status rows recycle convertView, while
 * header rows are inflated fresh, except the advert banner, which is cached until willBeDestroyed.
 * The setters do not call notifyDataSetChanged, so callers must do so after changing flags or
 * tweets.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.contentbase.ui.views.SocialListItem;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class StatusAdapter extends BaseAdapter {
	private final Activity mActivity;
	/**
	 * Each enum constant is a distinct view type, and getItemViewType returns ordinals that index
	 * into mStatusViews.
	 */
	private final int mStatusViewCount = StatusViewType.values().length;
	private final StatusViewType[] mStatusViews = StatusViewType.values();
	/**
	 * The sign-in row is shown until the caller turns it off, and it takes priority over the
	 * contestant follow row.
	 */
	private boolean mShouldShowLogin = true;
	private boolean mShouldShowAdvert = false;
	private boolean mShouldShowNextShow = false;
	private boolean mShowLoading = true;
	/**
	 * Set true to request a new banner ad on the next advert render; it is cleared only once an ad
	 * target was handed to the listener.
	 */
	private boolean mRefreshBannerAd = false;
	private boolean mIsContestant = false;
	private ContestantJson mCurrentContestant = null;
	private SocialViewUtils.TwitterClickListener mLoginListener = null;
	private BannerAdRequestListener mBannerAdRequestListener = null;
	/**
	 * Adapter position of the highlighted status row, counted with headers included; -1 means
	 * none.
	 */
	private int mSelectedPosition = -1;
	
	public StatusAdapter(Activity activity, boolean isContestantView, boolean setShowNextShowBanner) {
		mActivity = activity;
		mIsContestant = isContestantView;
		mShouldShowNextShow = setShowNextShowBanner;

		// make sure we init with the current tweets
		mStatuses = TweetStore.getInstance().getAllTweets();
	}
	
	private List<Status> mStatuses;
	
	public void setRefreshBannerAd(boolean refresh){
		mRefreshBannerAd = refresh;
	}
	
	public void setTweets(List<Status> tweets) {

		if (tweets != null) {
			Log.debug(StatusAdapter.class, "setTweets size=" + tweets.size());
		}

		// Copied into a new list so later changes to the caller's list do not alter the rows; null
		// becomes an empty list, which brings in the placeholder row.
		mStatuses = tweets != null ? new ArrayList<>(tweets) : new ArrayList<Status>();
	}
	
	public void resetTweets() {
		
		// Empties the current list in place, so the next getCount reports one placeholder row
		// instead of the statuses.
		mStatuses.clear();
		
	}
	
    @Override
	public int getCount() {

		// Example: advert, next show and sign-in shown with 10 statuses gives 3 + 10 = 13 rows;
		// with no statuses it gives 3 + 1 = 4.
		int count = 0;

		if (mShouldShowNextShow) {
			count++;
		}
		if (mShouldShowAdvert) {
			count++;
		}
        if (mShouldShowLogin || (mIsContestant && followableContestant())) {
            count++;
        }
		if (mStatuses == null || mStatuses.isEmpty()) {
			// One for the loading, empty or offline placeholder
			count++;
		}
		if (mStatuses != null) {
			count += mStatuses.size();
		}
		return count;
	}

	public int getFirstTweetPosition() {
		// The first status sits right after the headers: with 2 headers and 10 statuses, 12 - 10 =
		// 2. Returns -1 when only the placeholder is present.
		return mStatuses.isEmpty() ? -1 : getCount() - mStatuses.size();
	}

	@Override
    public Status getItem(int position) {

		// Each visible header shifts the statuses down by one. Example: with advert and sign-in
		// shown, position 2 becomes index 0, the first status.
		if (mShouldShowNextShow) {
			position--;
		}
		if (mShouldShowAdvert) {
			position--;
		}

		if (mShouldShowLogin || (mIsContestant && followableContestant())) {
			position--;
		}

		// Header rows (negative index), the placeholder row and positions past the end all yield
		// null.
		if(position>=0 && mStatuses!=null && !mStatuses.isEmpty()){
			return position<mStatuses.size() ? mStatuses.get(position): null;

		}

		return null;

	}

    private boolean followableContestant() {
        return mCurrentContestant!=null && mCurrentContestant.name!=null && !mCurrentContestant.name.isEmpty()
                && mCurrentContestant.data!=null && mCurrentContestant.data.twitter_follow!=null
                && !mCurrentContestant.data.twitter_follow.isEmpty();
    }

	@Override
	public long getItemId(int position) {
		Status status = getItem(position);
		// Non-status rows all share id -1.
		return status != null ? status.getId() : -1;
	}

	@Override
	public int getItemViewType(int position) {
		// Check for the special views
		if (position == 0) {
			if (mShouldShowAdvert) {
				return StatusViewType.TYPE_ADVERT.ordinal();
			} else if (mShouldShowNextShow) {
				return StatusViewType.TYPE_NEXT_SHOW.ordinal();
			} else if (mShouldShowLogin) {
				return StatusViewType.TYPE_LOGIN.ordinal();
			} else if ((mIsContestant && followableContestant())) {
                return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
            }
		}
		if (position == 1) {
			if (mShouldShowAdvert && mShouldShowNextShow) {
				return StatusViewType.TYPE_NEXT_SHOW.ordinal();
			} else if ((mShouldShowAdvert || mShouldShowNextShow) && mShouldShowLogin) {
				return StatusViewType.TYPE_LOGIN.ordinal();
			} else if (((mShouldShowAdvert || mShouldShowNextShow) && mIsContestant && followableContestant())) {
                return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
            }
		}
		if (position == 2) {
			if (mShouldShowAdvert && mShouldShowNextShow && mShouldShowLogin) {
				return StatusViewType.TYPE_LOGIN.ordinal();
			} else if ((mShouldShowAdvert && mShouldShowNextShow && mIsContestant && followableContestant())) {
                    return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
            }
		}
		if (position == 4) {
			if (mShouldShowAdvert && mShouldShowNextShow && mShouldShowLogin && followableContestant()) {
					return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
			}
		}
		
		// For rows past the headers: without internet each is drawn as the offline row, even when
		// statuses are loaded; when online, an empty list gives loading or no-tweets according to
		// mShowLoading, and otherwise a status row.
		return Utils.hasInternet() ? (mStatuses.isEmpty() ? (mShowLoading ? StatusViewType.TYPE_LOADING.ordinal() : StatusViewType.TYPE_NO_TWEETS.ordinal()) : StatusViewType.TYPE_STATUS.ordinal()) : StatusViewType.TYPE_OFFLINE.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return mStatusViewCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Only status rows reuse convertView; every header and placeholder is inflated fresh,
		// apart from the cached advert view.
		int viewTypeId = getItemViewType(position);
		StatusViewType viewType = mStatusViews[viewTypeId];
		View view = null;
		
		LayoutInflater inflater = LayoutInflater.from(mActivity);

		switch (viewType) {

			case TYPE_NEXT_SHOW:
				view = inflater.inflate(R.layout.li_next_show, parent, false);
				TextView nextShowTime = (TextView) view.findViewById(R.id.nextShowTimeText);
				if (nextShowTime != null) {
					Config.getInstance().getConfigJson();
					// Uses the stored next_show preference and falls back to the coming-soon
					// string when it is absent or empty.
					String next_show = GameUtils.getStringPref("next_show", StringsConfig.getInstance().getJson().stringComingSoon);
					if (next_show!=null && !next_show.isEmpty()) {
						nextShowTime.setText(next_show);

					} else {
						StringsConfig.setTextViewText(nextShowTime, StringsConfig.getInstance().getJson().stringComingSoon);
					}
				}

				StringsConfig.setTextViewText(view, R.id.text_next_show, StringsConfig.getInstance().getJson().stringNextShow);
				break;

			case TYPE_CONTESTANT_FOLLOWING:
				view = inflater.inflate(R.layout.li_social_login, parent, false);

				// twitter_follow is parsed as the contestant's numeric account id and checked
				// against the signed-in account's friends to choose the label and styling.
				boolean following = TweetStore.getInstance().getAccount().isFriend(Long.parseLong(mCurrentContestant.data.twitter_follow));

				TextView loginButtonMsgTextView = (TextView) view.findViewById(R.id.social_login_label);
				if (loginButtonMsgTextView != null) {
					loginButtonMsgTextView.setText(following?StringsConfig.getInstance().getJson().stringFollowingContestant:StringsConfig.getInstance().getJson().stringNotFollowingContestant);
					if(following){
						loginButtonMsgTextView.setTextColor(view.getResources().getColor(R.color.xfactor_blue));
					}
				}

				if(following){
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Follow state is checked again at click time, so the action matches any
						// change since the row was drawn.
						boolean following = TweetStore.getInstance().getAccount().isFriend(Long.parseLong(mCurrentContestant.data.twitter_follow));

						if(following){
							mLoginListener.unfollowContestantClicked();
						} else {
							mLoginListener.followContestantClicked();
						}
					}
				});

				break;

			case TYPE_LOGIN:
				view = inflater.inflate(R.layout.li_social_login, parent, false);

				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if (mLoginListener != null) {
							
							mLoginListener.twitterLoginClicked();
							
						}
						
					}
					
				});

                TextView tv = (TextView) view.findViewById(R.id.social_login_label);
				StringsConfig.setTextViewText(tv, StringsConfig.getInstance().getJson().socialSignInToTwitter);

                // For a contestant view with a followable contestant, the generic sign-in label is
                // swapped for the sign-in-to-follow prompt.
                if(mIsContestant && followableContestant() && tv!=null) {
                    tv.setText(StringsConfig.getInstance().getJson().stringSignInToFollowContestant);

                }

				break;
			
			case TYPE_LOADING:
				view = inflater.inflate(R.layout.li_social_loading, parent, false);
				StringsConfig.setTextViewText(view, R.id.text_loading, StringsConfig.getInstance().getJson().stringLoading);
			
				break;				
			
			case TYPE_NO_TWEETS:
				view = inflater.inflate(R.layout.li_social_no_tweets, parent, false);
				StringsConfig.setTextViewText(view, R.id.text_no_tweets, StringsConfig.getInstance().getJson().socialNoTweets);
			
				break;
				
			case TYPE_OFFLINE:
				view = inflater.inflate(R.layout.li_social_offline, parent, false);
				StringsConfig.setTextViewText(view, R.id.text_offline, StringsConfig.getInstance().getJson().socialOffline);
			
				break;
			
			case TYPE_ADVERT:
				// One banner view is kept and returned for every advert row, so a loaded ad
				// survives list redraws until willBeDestroyed drops it.
				if (mBannerAdView == null) {
					mBannerAdView = inflater.inflate(R.layout.li_advert, parent, false);
				}

				// The ad is requested only while the refresh flag is set. The flag stays set when
				// no listener, no matching container or an unrecognized type is found, so the next
				// render tries again.
				if(mRefreshBannerAd){
					String mBannerAdType = Config.getInstance().getConfigJson().bannerAdUrls.bannerAdSocialView.type;

					if (mBannerAdView != null) {
						
						if (mBannerAdRequestListener != null) {
							
							// The type is matched ignoring case against flurry, webview and image,
							// and each needs its own container view in the advert layout.
							if (mBannerAdType.equalsIgnoreCase("flurry")) {
								
								FrameLayout flurryAdView = (FrameLayout) mBannerAdView.findViewById(R.id.banner);
								
								if (flurryAdView != null) {

									mBannerAdRequestListener.bannerAdFlurryRequested(flurryAdView);
									mRefreshBannerAd = false;
								}

							}  else if (mBannerAdType.equalsIgnoreCase("webview")) {
								WebView webView = (WebView) mBannerAdView.findViewById(R.id.banner_webview);
								if (webView != null) {
									mBannerAdRequestListener.bannerAdWebViewRequested(webView);
									mRefreshBannerAd = false;
									if(mActivity!=null) {
										webView.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
									}
								}
							} else if (mBannerAdType.equalsIgnoreCase("image")) {
								ImageView bannerImageView = (ImageView) mBannerAdView.findViewById(R.id.banner_image);

								if (bannerImageView != null) {
									mBannerAdRequestListener.bannerAdRequested(bannerImageView);
									mRefreshBannerAd = false;
									// Tapping the image opens the configured ad link, which is
									// read from the config at tap time.
									bannerImageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String linkUrl = Config.getInstance().getConfigJson().bannerAdUrls.bannerAdSocialView.adlink;
											Utils.showPopupLink(mActivity, linkUrl);
										}
									});
								}
							}
						}
						
					}
					
				}
				
				view = mBannerAdView;
				break;
		
			case TYPE_STATUS:
				view = createStatusView(position, convertView, parent);
			
			}
			
			// Return the relevant view
			return view;
			
	}
	
	private View createStatusView(int position, View convertView, ViewGroup parent) {

		SocialListItem view = null;
		
		// Only a SocialListItem is reused; any other recycled view is passed over and a new item
		// inflated.
		if (convertView != null) {

			if (convertView instanceof SocialListItem) {

				view = (SocialListItem) convertView;
			}

		}

		if (view == null) {

			LayoutInflater inflater = LayoutInflater.from(mActivity); 
			view = (SocialListItem) inflater.inflate(R.layout.frag_social_status_item, parent, false);
		}

		Status aStatus = getItem(position);
		view.setStatus(aStatus);
		
		// Selection compares adapter positions, headers included, as set by setSelectedPosition.
		if (mSelectedPosition == position) {
			view.setSelected(true);
		} else {
			view.setSelected(false);
		}

		view.updateUI();
		return view;
		
	}

	/**
	 * Changes whether the contestant follow row exists, which shifts the count and every status
	 * position after it.
	 */
	public void setContestant(ContestantJson contestantJson) {
		mCurrentContestant = contestantJson;

	}

	public void setShouldShowLogin(boolean shouldShowLogin) {

		Log.debug(StatusAdapter.class, shouldShowLogin ? "Login visible" : "Login hidden");

		mShouldShowLogin = shouldShowLogin;
		
	}
	
	public void setShouldShowAdvert(boolean shouldShowAdvert) {

		Log.debug(StatusAdapter.class, shouldShowAdvert ? "Advert banner visible" : "Advert banner hidden");

		mShouldShowAdvert = shouldShowAdvert;
		
	}
	
	public void setLoginListener(SocialViewUtils.TwitterClickListener loginListener) {
		
		mLoginListener = loginListener;
		
	}
	
	public void setBannerAdRequestListener(BannerAdRequestListener listener) {
		
		mBannerAdRequestListener = listener;
		
	}
	
	public void hideLoading(boolean hideLoading) {

		Log.debug(StatusAdapter.class, hideLoading ? "Loading hidden" : "Loading visible");

		// Stored inverted: passing true makes an empty list show the no-tweets row instead of
		// loading.
		mShowLoading = !hideLoading;
		
	}

	public boolean isShowingLoading() {

        return mShowLoading;
    }
	
	public enum StatusViewType {
		TYPE_LOADING, TYPE_STATUS, TYPE_NEXT_SHOW, TYPE_LOGIN, TYPE_OFFLINE, TYPE_NO_TWEETS, TYPE_ADVERT, TYPE_CONTESTANT_FOLLOWING
	}

	private View mBannerAdView = null;
	
	/**
	 * Drops the cached banner so the next advert row inflates a new one and the old view is no
	 * longer held.
	 */
	public void willBeDestroyed() {
		
		mBannerAdView = null;

	}

	public void setSelectedPosition(int aPosition) {

		mSelectedPosition = aPosition;

	}

}

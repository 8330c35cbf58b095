/*
 * Displays a single tweet on a detail screen and lets the signed-in user follow its author, reply,
 * retweet or undo a retweet, and favourite or unfavourite it. onCreateView binds the views, finds
 * or adds a shared headless TwitterFragment, and builds a listener whose methods check sign-in
 * through TweetStore and start one ParallelAsyncTask per action. Each task calls the Twitter
 * client in doInBackground, then in onPostExecute updates TweetStore, shows a popup and resets the
 * matching toggle or follow button. setStatus may be called before or after the view exists,
 * because updateUI draws only once mViewReady is set and onCreateView draws any status already
 * given. Results of authenticating with the app's OAuth server arrive through the onTB callbacks,
 * which refresh the Twitter client from the TwitterFragment.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.SocialItemDetailActivity;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.contentbase.ui.views.FollowButton;
import com.drarivex.contentbase.ui.views.SocialUpdatePopUp;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.StatusUpdateDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.HashSet;
import java.util.Set;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.MediaEntity;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Shows one tweet with follow, reply, retweet and favourite controls. Each action runs as a
 * parallel background task that updates TweetStore and the toggles when it finishes. It also
 * listens for Drarivex OAuth completion and for TwitterFragment sign-in.
 */
public class SocialItemDetailFragment extends TabFragment implements TellyToTwitterOAuth.TellyToTwitterListener, TwitterFragment.TwitterFragmentListener {
	
	/**
	 * Twitter client used by every background task; it is read from the TwitterFragment when the
	 * view is created and replaced by each OAuth callback that finds the fragment's client
	 * non-null.
	 */
	private Twitter                         mTwitter         = null;
	/**
	 * Ids of users with a follow or unfollow request in flight; a task adds the id in
	 * doInBackground and removes it in onPostExecute, and socialListItemAttemptingFollow reads it.
	 */
	private final Set<Long>                 mFollowing       = new HashSet<Long>();

	/**
	 * Tweet being shown; it stays null until setStatus is called, and the click handlers and
	 * updateUI read it directly.
	 */
	private twitter4j.Status                mStatus          = null; 
	/**
	 * Set once every view reference is bound in onCreateView; updateUI does nothing while it is
	 * false, so a status set earlier is drawn at the end of onCreateView instead.
	 */
	private boolean                         mViewReady       = false;
	/**
	 * True on screens whose density is above 1, where avatar URLs are switched to the larger image
	 * size.
	 */
	private Boolean                         mUseBiggerTwitterAvatar = false;

	/**
	 * Routes every user action from the buttons to the matching background task, or to sign-in
	 * when no account is signed in; built in onCreateView.
	 */
	private SocialViewUtils.SocialListItemListener      mListener        = null;
	/**
	 * Only twitterLoginClicked acts: it records analytics and starts sign-in through the
	 * TwitterFragment, while the contestant callbacks are empty.
	 */
	private SocialViewUtils.TwitterClickListener        mLoginListener   = null;
	
	private TextView                        mAuthorName;
	private TextView                        mUsername;
	private TextView                        mStatusText;
	private TextView                        mRetweetCount;
	private TextView                        mTime;

	private ImageView                       mAvatar;
	private ImageView                       mMediaEntityImage;
	private WebView	                        mWebView;
	private FollowButton                    mFollow;
	private FrameLayout		                mWebViewContainer;
	private LinearLayout                    mLoading;

	private ToggleButton                    mRetweet;
	private ToggleButton                    mFavourite;
	
	/**
	 * Headless fragment registered on the activity under the tag TwitterFragment that owns sign-in
	 * and the Twitter client; this fragment is its listener only between onResume and onPause.
	 */
	private TwitterFragment					mTwitterFragment = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The base TabFragment inflates the layout from getLayoutId(); a null view means nothing
		// else is set up and null is returned.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(view == null) {
			// Quit on abnormal case, fragment wont be created.
			view = null;
		}
		else {
			// Example: density 2.0 gives true, so avatar URLs containing _normal are loaded as
			// _bigger; density 1.0 gives false and URLs are left unchanged.
			mUseBiggerTwitterAvatar = (getResources().getDisplayMetrics().density > 1) ? true : false;
			if(getActivity() != null) {
			    // Reuse a TwitterFragment the activity already holds so sign-in state is shared;
			    // otherwise add a new one under the same tag so later lookups find it.
			    mTwitterFragment = (TwitterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TwitterFragment");
			    
	            // instantiate twitterfragment object
	            if(mTwitterFragment == null) {
	            	mTwitterFragment = new TwitterFragment();
	                getActivity().getSupportFragmentManager().beginTransaction().add(mTwitterFragment, "TwitterFragment").commit();
	            }
	            
			    // The client is read once here; the OAuth callbacks further down replace it when
			    // sign-in state changes.
			    setTwitter(mTwitterFragment.getTwitter());
			    
				if(view != null) {

					mLoginListener = new SocialViewUtils.TwitterClickListener() {

						@Override
						public void twitterLoginClicked() {
							AppAnalytics.getInstance().socialViewTappedTwitterLogin();
							mTwitterFragment.signIn();
						}
						@Override
						public void followContestantClicked() {
							// NO OP
						}

						@Override
						public void unfollowContestantClicked() {
							// NO OP
						}
					};

					mListener = new SocialViewUtils.SocialListItemListener() {

						@Override
						public void socialListItemUnfollowRequested(twitter4j.Status status) {
							// A retweet unfollows the original author rather than the retweeter,
							// the same user the follow path targets.
							if(status.isRetweet()) {
								new UnfollowTask().executeInParallel(status.getRetweetedStatus().getUser().getId());	
							}
							else{
								new UnfollowTask().executeInParallel(status.getUser().getId());
							}
						}

						@Override
						public void socialListItemUnfavouriteRequested(twitter4j.Status status) {
							// Unfavouriting targets the shown item's own id, the same id the
							// favourite path and the toggle state use.
							if(TweetStore.getInstance().getAccount().isSignedIn()) {								
								new UnFavouriteTask().executeInParallel(status.getId());
							}
							else {
								// If user tries the button when not logged in then put the toggle back to how it was!
								mFavourite.setChecked(false);
								if (mLoginListener != null) {
									mLoginListener.twitterLoginClicked();
								}
							}
						}

						@Override
						public void socialListItemRetweetPressed(twitter4j.Status status) {
							if(TweetStore.getInstance().getAccount().isSignedIn()) {
								// The author checked is the original author for a retweet; if that
								// is the signed-in user, the retweet is refused, the toggle is
								// unchecked and a popup explains why.
								if((status.isRetweet() ? status.getRetweetedStatus().getUser() : status.getUser()).getId() == TweetStore.getInstance().getAccount().getUserId()) {
									popupUpdate(StringsConfig.getInstance().getJson().socialRetweetOwnTweet, false);
									mRetweet.setChecked(false);
								}
								else if(status.getUser().isProtected() ) {
									popupUpdate(StringsConfig.getInstance().getJson().socialRetweetProtected, false);
									mRetweet.setChecked(false);
								}
								else {
									// Retweets are made or removed on the original tweet's id, and
									// TweetStore is keyed by that id, so a retweet and its
									// original share one retweeted state.
									if(status.isRetweet()) {
										long originalStatusId = status.getRetweetedStatus().getId();
										if(TweetStore.getInstance().hasUserRetweeted(originalStatusId)) {
											new RemoveRetweetTask().executeInParallel(originalStatusId);
										}
										else {
											new RetweetTask().executeInParallel(originalStatusId);
										}

									}
									else {
										if(TweetStore.getInstance().hasUserRetweeted(status.getId())) {
											new RemoveRetweetTask().executeInParallel(status.getId());
										}
										else {
											new RetweetTask().executeInParallel(status.getId());
										}
									}
								}
							}
							else {
								// If user tries the button when not logged in then put the toggle back to how it was!
								mRetweet.setChecked(false);
								if (mLoginListener != null) {
									mLoginListener.twitterLoginClicked();
								}
							}
						}

						@Override
						public void socialListItemReplyRequested(twitter4j.Status status) {
							if(TweetStore.getInstance().getAccount().isSignedIn()) {
								AppAnalytics.getInstance().socialViewTweetReply();

								String authorScreenName;
								Boolean isRetweet = status.isRetweet();
								if(isRetweet){	
									authorScreenName = status.getRetweetedStatus().getUser().getScreenName();
								}
								else{
									authorScreenName = status.getUser().getScreenName();
								}
								// Example: author screen name abc gives the prefilled text "@abc "
								// (trailing space included), and the reply is addressed to the
								// original tweet's id when the shown item is a retweet.
								String inReplyToName = "@"+authorScreenName+" ";
								StatusUpdateDialogFragment frag = StatusUpdateDialogFragment.newInstance(inReplyToName, (isRetweet ? status.getRetweetedStatus().getId() : status.getId()));
								frag.show(getActivity().getSupportFragmentManager(), "reply");
							}
							else if (mLoginListener != null) {
								mLoginListener.twitterLoginClicked();
							}
						}

						@Override
						public void socialListItemFollowRequested(twitter4j.Status status) {
							if(TweetStore.getInstance().getAccount().isSignedIn()) {
								// must follow retweeted user id
								if(status.isRetweet()) {
									// The follow request receives the whole User, not only its id,
									// so FollowTask can also read whether the account is
									// protected.
									new FollowTask().executeInParallel(status.getRetweetedStatus().getUser());
								}
								else {
									new FollowTask().executeInParallel(status.getUser());
								}

							}
							else {
								if (mLoginListener != null) {
									mLoginListener.twitterLoginClicked();
								}
							}
						}


						@Override
						public void socialListItemFavouriteRequested(twitter4j.Status status) {
							if(TweetStore.getInstance().getAccount().isSignedIn()) {
								// Unlike retweets, favourites use the shown item's own id even
								// when it is a retweet.
								new FavouriteTask().executeInParallel(status.getId());
							}
							else {
								// If user tries the button when not logged in then put the toggle back to how it was!
								mFavourite.setChecked(false);
								if (mLoginListener != null) {
									mLoginListener.twitterLoginClicked();
								}
							}
						}

						@Override
						public boolean socialListItemAttemptingFollow(User user) {
							// Lets callers tell whether a follow or unfollow for this user is
							// still running, by looking the id up in mFollowing.
							return mFollowing.contains(user.getId()); 
						}

						@Override
						public void socialListItemRequestLogin() {
							if (mLoginListener != null) {
								mLoginListener.twitterLoginClicked();
							}
						}};

						// View references are bound here, and updateUI needs every one of them;
						// mViewReady is set only after all are bound and the listeners attached.
						mAvatar = (ImageView)             	view.findViewById(R.id.avatar);
						mMediaEntityImage = (ImageView)   	view.findViewById(R.id.image_media_entity);
						mWebView = (WebView)						view.findViewById(R.id.twitter_webview);
						mWebViewContainer = (FrameLayout)	view.findViewById(R.id.twitter_webview_container);
						mLoading = (LinearLayout)   		view.findViewById(R.id.webview_loading);
						StringsConfig.setTextViewText(view, R.id.text_loading, StringsConfig.getInstance().getJson().stringLoading);
						mFollow = (FollowButton)          	view.findViewById(R.id.follow_button);
						mTime = (TextView)                	view.findViewById(R.id.time);
						mAuthorName = (TextView)          	view.findViewById(R.id.author_name);
						mUsername = (TextView)            	view.findViewById(R.id.username);
						mStatusText = (TextView)          	view.findViewById(R.id.status);
						Button mReply = (Button)          	view.findViewById(R.id.reply);
						mRetweet = (ToggleButton)         	view.findViewById(R.id.retweet);
						mRetweetCount = (TextView)        	view.findViewById(R.id.retweets);
						mFavourite  = (ToggleButton)      	view.findViewById(R.id.favourite);

						// listeners
						mFollow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// When signed out, a tap only starts sign-in; when signed in, a
								// tap is ignored while the button reports isBusy().
								if(!TweetStore.getInstance().getAccount().isSignedIn()) {
									mListener.socialListItemRequestLogin();
								}
								else if(!mFollow.isBusy()) {
									mFollow.setBusy();
									User author;
									if(mStatus.isRetweet()) {
										author = mStatus.getRetweetedStatus().getUser();
									}
									else {
										author = mStatus.getUser();
									}

									// Check if the user is already following or we have sent a follow request that is pending approval.
									if(author.isFollowRequestSent()) {
										// follow request was sent but still pending approval
										popupUpdate(StringsConfig.getInstance().getJson().socialProtectedAccountFollowRequestPending, false);	        						
									}
									else if(TweetStore.getInstance().getAccount().isFriend(author)) {
										// user is already following
										mListener.socialListItemUnfollowRequested(mStatus);	        						
									}
									else {
										// user isn't following and hasn't previously sent a follow request. 
										mListener.socialListItemFollowRequested(mStatus);
									}    					        			
								}
							}
						});

						mReply.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mListener.socialListItemReplyRequested(mStatus);
							}
						});

						mRetweet.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mListener.socialListItemRetweetPressed(mStatus);								
							}
						});

						mFavourite.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The choice between favourite and unfavourite comes from
								// TweetStore, not from the toggle, whose checked state Android has
								// already flipped before onClick runs.
								if(TweetStore.getInstance().isUserFavourite(mStatus.getId())) {
									mListener.socialListItemUnfavouriteRequested(mStatus);
								}
								else {
									mListener.socialListItemFavouriteRequested(mStatus);
								}
							}
						});

						// Clicking on the author opens the author's Twitter profile.
						View.OnClickListener tweetAuthorClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String username;
								if(mStatus.isRetweet()) {
									username = mStatus.getRetweetedStatus().getUser().getScreenName();
								}
								else {
									username =mStatus.getUser().getScreenName();
								}
								// The profile address is built from the original author's screen
								// name for a retweet, and handed to whatever app handles
								// ACTION_VIEW.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"+username));
								startActivity(browserIntent);
							}
						};
						mAuthorName.setOnClickListener(tweetAuthorClickListener);
						mAvatar.setOnClickListener(tweetAuthorClickListener);
						mUsername.setOnClickListener(tweetAuthorClickListener);

						// View is now ready for use
						mViewReady=true;
						// Draw a status that setStatus supplied before the views were bound.
						if(mStatus!=null){
							updateUI();
						}
				}
				
				// listen for Telly to Twitter OAuth completion
				TellyToTwitterOAuth.getInstance().addListener((AppCompatActivity) getActivity(), this);
			}
		}
		// Null only when the base class produced no view.
		return view;		
	}

	/**
	 * Stores the tweet and redraws at once if the views are ready; otherwise onCreateView draws it
	 * later. Because updateUI changes views, this belongs on the main thread.
	 */
	public void setStatus(twitter4j.Status status) {
		mStatus = status;
		updateUI();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_social_status_item_detail;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stop receiving sign-in callbacks from the TwitterFragment while paused; onResume
		// registers again.
		mTwitterFragment.setListener(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // The sponsor logo tracking event is sent on each resume, but only on phones.
        if(!Utils.isTablet()) {
        	SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
		
		mTwitterFragment.setListener(this);
	}

	/**
	 * Loads the avatar at the social_detail_avatar_size dimension; a null or empty URL shows the
	 * bundled default_avatar without the circle crop, otherwise the remote image is cropped to a
	 * circle with the default shown while it loads.
	 */
	void updateAvatarImage(String url) {
		Context applicationContext = getActivity().getApplicationContext();
		int newAvatarSize = applicationContext.getResources().getDimensionPixelSize(R.dimen.social_detail_avatar_size);
		if(url == null || url.isEmpty())  {
			Picasso.with(applicationContext)
				.load(R.drawable.default_avatar)
				.resize(newAvatarSize, newAvatarSize)
				.into(mAvatar);
		}
		else {
			if(mUseBiggerTwitterAvatar) {
					// Example: a URL ending in abc_normal.png becomes abc_bigger.png; a URL
					// without _normal is unchanged.
					url = url.replace("_normal", "_bigger");
			}
			
			Picasso.with(applicationContext)
				.load(url)
				.placeholder(R.drawable.default_avatar)
				.resize(newAvatarSize, newAvatarSize)
				.transform(new CircleTransform())
				.into(mAvatar);
		}
	}

	/**
	 * With no media URL the image is hidden with GONE, so it takes no layout space; with a URL it
	 * is loaded and made visible.
	 */
	private void updateMediaEntityImage(String url) {
		if(mMediaEntityImage != null) {

			if(url == null || url.isEmpty())  {
				mMediaEntityImage.setVisibility(View.GONE);
			}
			else {
				Picasso.with(getActivity().getApplicationContext())
					.load(url)
					.into(mMediaEntityImage);
				mMediaEntityImage.setVisibility(View.VISIBLE);
			}		
		}
	}

	/**
	 * Binds the current status to every view, drawing only when mViewReady is true. Header text,
	 * avatar and toggles are set here, and the body, media and web preview come from
	 * updateStandardUI.
	 */
	private void updateUI() {
		if(mViewReady) {            
            // tie the data to the views
            String author_name = SocialViewUtils.getTweetAuthor(mStatus);
			String username = SocialViewUtils.getTweetUser(mStatus, getActivity().getApplicationContext()) + " ";
			String time;

			// retweets show the time of the original tweet
			long tweetTimeStamp;
			// A retweet shows the time of the original tweet, not the time it was retweeted.
			if(mStatus.isRetweet()) {
				tweetTimeStamp = mStatus.getRetweetedStatus().getCreatedAt().getTime();
			}
			else{
				tweetTimeStamp = mStatus.getCreatedAt().getTime();
			}
			// The timestamp is turned into text relative to the current clock time, so the text is
			// correct only as of this call.
			time = DateUtils.getTwitterTimeOffset(tweetTimeStamp, System.currentTimeMillis());

			String retweets;
			// The singular text is the default, so counts 0 and 1 both use socialRetweetsOne and
			// only counts above 1 use socialRetweetsOther; for example 0 gives the one-form with
			// "0" and 5 gives the other-form with "5".
			retweets = String.format(StringsConfig.getInstance().getJson().socialRetweetsOne, String.valueOf(mStatus.getRetweetCount()));
			if (mStatus.getRetweetCount() > 1) {
				retweets = String.format(StringsConfig.getInstance().getJson().socialRetweetsOther, String.valueOf(mStatus.getRetweetCount()));
			}

            mAuthorName.setText(author_name);
            mUsername.setText(username);
            mTime.setText(time);
            mRetweetCount.setText(retweets);
                
            // Save tweet id to avatar
            mAvatar.setTag(R.id.schedule_item_id, mStatus.getId());

            // Check if the avatar is present via a retweet
            boolean avatar_updated = false;
            // For a retweet with a known original author, that author's avatar is used; if that
            // author has no image URL the avatar is left unchanged, because avatar_updated is
            // still set and the retweeter's image is not tried.
            if(mStatus.isRetweet() && (mStatus.getRetweetedStatus() != null) && (mStatus.getRetweetedStatus().getUser() != null)) {
            	User retweet_user = mStatus.getRetweetedStatus().getUser();
            	if(retweet_user.getProfileImageURL() != null) {
            		updateAvatarImage(retweet_user.getProfileImageURL());
            	}
            	avatar_updated = true;
            }

            // Not a retweet, so set it using the recipient Tweet information 
            if(!avatar_updated) {
                User user = mStatus.getUser();
                updateAvatarImage(user.getProfileImageURL());
            }
                
            // Now set up the general details
            updateStandardUI();

            // The retweet toggle is read from TweetStore under the original tweet's id, matching
            // the ids the retweet tasks store.
            boolean isReweeted;
            if(mStatus.isRetweet()) {
            	isReweeted = TweetStore.getInstance().hasUserRetweeted(mStatus.getRetweetedStatus().getId());
            	mRetweet.setChecked(isReweeted);
            }
            else {
            	isReweeted = TweetStore.getInstance().hasUserRetweeted(mStatus.getId());
            	mRetweet.setChecked(isReweeted);
            }

            // Signed out, the favourite toggle is always unchecked, whatever TweetStore holds.
            if(TweetStore.getInstance().getAccount().isSignedIn()) {
            	mFavourite.setChecked(TweetStore.getInstance().isUserFavourite(mStatus.getId()));
            }
            else {
            	mFavourite.setChecked(false);
            }
            
            // The follow button is hidden for the user's own tweets with INVISIBLE, so its layout
            // space is kept.
            if(SocialViewUtils.isUsersTweet(mStatus)) {
            	mFollow.setVisibility(View.INVISIBLE);
            }
            else {
            	mFollow.setVisibility(View.VISIBLE);
            	mFollow.setFollowing(SocialViewUtils.isFollowingAuthor(mStatus));
            }            
		}
	}

	/**
	 * Draws the tweet body with tappable links, then the first media image or, on larger screens,
	 * a web preview of the first link.
	 */
	private void updateStandardUI() {

		boolean hasMediaEntries = false;

		// Fill in status url details and perform Html processing for urls and hashtags etc.
		String status_text = SocialViewUtils.getStatusWithDisplayURLsAndLinks(mStatus);			
		// Html.fromHtml returns a Spanned that is cast to Spannable so removeUnderlines can change
		// the link spans in place; LinkMovementMethod then makes those links respond to taps.
		Spannable status_html = (Spannable) Html.fromHtml(status_text);
		SocialViewUtils.removeUnderlines(status_html);
		mStatusText.setEllipsize(TextUtils.TruncateAt.END);
		mStatusText.setLinksClickable(true);
		mStatusText.setMovementMethod(LinkMovementMethod.getInstance());
		mStatusText.setText(status_html);

		mUsername.setLinksClickable(false);
		mUsername.setMovementMethod(null);
		// Replaces the username text set in updateUI, so the final text has no trailing space and
		// its links do not respond to taps.
		mUsername.setText(SocialViewUtils.getTweetUser(mStatus, getActivity().getApplicationContext()));                

		// Always show time on standard view
		mTime.setVisibility(View.VISIBLE);

		// Only the first media entity is shown; a tweet without media hides the image view.
		MediaEntity[] entries = mStatus.getMediaEntities();
		if(entries!= null && entries.length > 0 ) {
			updateMediaEntityImage(entries[0].getMediaURL());
			hasMediaEntries = true;
		}
		else {
			updateMediaEntityImage(null);
		}

		// Not on small phones - display URL browser for Tweets with a web address
		if(!Utils.isSmallPhone()) {			
			// A preview loads only when the tweet has a URL entity and no media image, using the
			// first URL; any other case tears the WebView down and hides the loading overlay.
			URLEntity[] url_entries = mStatus.getURLEntities();
			if( (url_entries!= null && url_entries.length > 0 ) && hasMediaEntries == false) {
				updateWebView(url_entries[0].getURL());
			}
			else {
				updateWebView(null);
			}
		}
	}

	/**
	 * Creates a WebView on demand: once destroyWebview has nulled the field, the next URL builds a
	 * fresh WebView and adds it to the container if one is present.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void updateWebView(String url) { 

		// create the web view if haven't done so already
		if(mWebView == null ) {
			mWebView = new WebView(getActivity());
			if(mWebViewContainer != null) {
                mWebViewContainer.addView(mWebView);
			}
		}

		// Url present? 
		if(url != null && !url.isEmpty() ) {			
			// The loading overlay stays visible until WebViewClientProgress.onPageFinished hides
			// it.
			if(mLoading != null) {
				mLoading.setVisibility(View.VISIBLE);
			}

			mWebView.setBackgroundColor(Color.TRANSPARENT);
			// Links tapped in the page load inside this WebView rather than opening another app.
			mWebView.setWebViewClient(new WebViewClientProgress(mLoading) {				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url); 
					return true;
				}});

			WebSettings webSettings = mWebView.getSettings();
			if(webSettings != null) {
				webSettings.setUseWideViewPort(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setDatabaseEnabled(true);
				webSettings.setGeolocationEnabled(true);
				webSettings.setPluginState(WebSettings.PluginState.ON);
				// setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version
				// check.
				if(Build.VERSION.SDK_INT >= 17) { // Jelly Bean	
					webSettings.setMediaPlaybackRequiresUserGesture(false);	// Allow autoplay for HTML5 videos
				}
			}

			mWebView.loadUrl(url);
			mWebView.setVisibility(View.VISIBLE);
		}
		else {	
			destroyWebview();
			
			if(mLoading != null) {
				mLoading.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows a short popup over the activity's content view with a success or failure icon; nothing
	 * is shown once the fragment is detached.
	 */
	private void popupUpdate(String text, boolean success) {
		if(getActivity()!=null){
			final SocialUpdatePopUp popup = SocialUpdatePopUp.newInstance(getActivity());
			popup.setText(text);
			popup.setIcon(success);
			popup.popup(getActivity().findViewById(android.R.id.content));
		}
	}

	/**
	 * doInBackground runs off the main thread, so its toggle changes are posted to the UI thread;
	 * if the fragment is detached the change is dropped.
	 */
	private void runOnUiThreadIfAttached(Runnable runnable) {
		Activity activity = getActivity();
		if(activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Removes a favourite by status id; a non-null status counts as success, so onPostExecute
	 * drops the id from TweetStore and unchecks the toggle, while null shows the failure popup and
	 * re-checks it.
	 */
	private class UnFavouriteTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {
		@Override
		protected twitter4j.Status doInBackground(Long... statusId) {				
			twitter4j.Status newTweet=null;
			try {
				AppAnalytics.getInstance().socialViewUnfavouriteTweet();

				newTweet = mTwitter.destroyFavorite(statusId[0]);
			} catch (TwitterException e) {
				Log.error(this.getClass(), "UnFavouriteTask error: " + e.getLocalizedMessage());
				AppAnalytics.getInstance().twitterError(e.getErrorCode());
				AppAnalytics.getInstance().onHandledException(e);

				// On error 34, fetch the status instead.
				if(e.getErrorCode()==34){
					try {
						newTweet = mTwitter.showStatus(statusId[0]);
					} catch (TwitterException te) {
						Log.error(this.getClass(), "UnFavouriteTask error: " + te.getLocalizedMessage());
						AppAnalytics.getInstance().twitterError(te.getErrorCode());
						AppAnalytics.getInstance().onHandledException(te);

                        runOnUiThreadIfAttached(new Runnable() {
                            public void run() {
                            	mFavourite.setChecked(false);
                            }
						});
					}
				}
			}
			return newTweet;
		}
		@Override
		protected void onPostExecute(twitter4j.Status newTweet) {
			if(newTweet != null) {
				// The id removed is the one on the returned status, not the id passed into the
				// task.
				TweetStore.getInstance().removeFavourite(newTweet.getId());
				popupUpdate(StringsConfig.getInstance().getJson().socialUnfavouriteSuccess, true);
				mFavourite.setChecked(false);
			}
			else {
				popupUpdate(StringsConfig.getInstance().getJson().socialUnfavouriteFailed, false);
				mFavourite.setChecked(true);
			}		
		}
	}

	/**
	 * Favourites a status by id; a non-null status means success, so onPostExecute records the id
	 * in TweetStore and checks the toggle, while null shows the failure popup and unchecks it.
	 */
	private class FavouriteTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {
		@Override
		protected twitter4j.Status doInBackground(Long... statusId) {
			twitter4j.Status newStatus=null;

			try {
				AppAnalytics.getInstance().socialViewFavouriteTweet();
				newStatus = mTwitter.createFavorite(statusId[0]);
			} catch (TwitterException e) {
				Log.error(this.getClass(), "FavouriteTask error: " + e.getLocalizedMessage());
				AppAnalytics.getInstance().twitterError(e.getErrorCode());
				AppAnalytics.getInstance().onHandledException(e);

				// Already favourited: fetch the status instead.
				if(e.getErrorCode()==139){
					try {
						newStatus = mTwitter.showStatus(statusId[0]);
					} catch (TwitterException exc) {
						Log.error(this.getClass(), "FavouriteTask error: " + exc.getLocalizedMessage());
						AppAnalytics.getInstance().twitterError(exc.getErrorCode());
						AppAnalytics.getInstance().onHandledException(exc);

                        runOnUiThreadIfAttached(new Runnable() {
                             public void run() {
                            	 mFavourite.setChecked(true);
                             }
						});
					}
				}
			}
			
			return newStatus;
		}

		@Override
		protected void onPostExecute(twitter4j.Status newTweet) {
			if(newTweet != null) {
				TweetStore.getInstance().addFavourite(newTweet.getId());
				popupUpdate(StringsConfig.getInstance().getJson().socialFavouriteSuccess, true);
				mFavourite.setChecked(true);
			}
			else {
				popupUpdate(StringsConfig.getInstance().getJson().socialFavouriteFailed, false);
				mFavourite.setChecked(false);					
			}
		}
	}

	/**
	 * Unfollows one user id; the id is kept in a field because onPostExecute receives only a
	 * Boolean and still needs to clear that id from mFollowing and from the account's friends.
	 */
	private class UnfollowTask extends ParallelAsyncTask<Long, Void, Boolean> {
		private long mUnfollowId = 0;

		@Override
		protected Boolean doInBackground(Long... userId) {
			boolean succeeded = false;
			try {
				mUnfollowId = userId[0];
				// Marked in flight before the network call, so socialListItemAttemptingFollow sees
				// it while the request runs.
				mFollowing.add(mUnfollowId);
				mTwitter.destroyFriendship(userId[0]);
				succeeded = true;

			} catch (TwitterException e) {
				Log.error(this.getClass(), "UnfollowTask error:" + e.getLocalizedMessage());
				AppAnalytics.getInstance().twitterError(e.getErrorCode());
				AppAnalytics.getInstance().onHandledException(e);
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Removed whatever the outcome, so the in-flight marker never outlives the task.
			mFollowing.remove(mUnfollowId);
			if(result){
				TweetStore.getInstance().getAccount().removeFriend(mUnfollowId);
				popupUpdate(StringsConfig.getInstance().getJson().socialUnfollowingSuccess, true);
			}else{
				mFollow.setFollowing(true);
				popupUpdate(StringsConfig.getInstance().getJson().socialUnfollowingFailed, false);
			}
			
			// After success the button shows not following; after failure it shows following.
			mFollow.setFollowing(!result);
		}
	}

	/**
	 * Follows one user; the id and protected flag are kept in fields for onPostExecute, which
	 * chooses the popup and updates the account's friends.
	 */
	private class FollowTask extends ParallelAsyncTask<User, Void, Boolean> {
		private long mFollowedId = 0;
		private	Boolean isProtected = false;

		@Override
		protected Boolean doInBackground(User... user) {

			boolean succeeded = false;

			try {
				AppAnalytics.getInstance().socialViewTweetFollow();
				mFollowedId = user[0].getId();
				// Read before the request so the popup can tell a protected account, which
				// receives a follow request, from a normal follow.
				isProtected = user[0].isProtected();
				mFollowing.add(mFollowedId);
				mTwitter.createFriendship(mFollowedId);
				succeeded = true;
			} catch (TwitterException e) {
				Log.error(this.getClass(), "FollowTask error:" + e.getLocalizedMessage());
				AppAnalytics.getInstance().twitterError(e.getErrorCode());
				AppAnalytics.getInstance().onHandledException(e);
			}

			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mFollowing.remove(mFollowedId);
			if(result){
				TweetStore.getInstance().getAccount().addFriend(mFollowedId);
				// A protected account gets the request-sent text instead of the following text,
				// but is still added as a friend in TweetStore.
				if (!isProtected) {
					popupUpdate(StringsConfig.getInstance().getJson().socialFollowingSuccess, true);
				} else {
					popupUpdate(StringsConfig.getInstance().getJson().socialProtectedAccountFollowRequestSent, true);
				}
			}
			else{	
				popupUpdate(StringsConfig.getInstance().getJson().socialFollowingFailed, false);
			}
			mFollow.setFollowing(result);
		}
	}

	/**
	 * Undoes the user's retweet of an original tweet id; success removes the pair from TweetStore
	 * and unchecks the toggle, while failure re-checks it.
	 */
	private class RemoveRetweetTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

		long mRetweetedStatusId;

		@Override
		protected twitter4j.Status doInBackground(Long... statusId) {

			twitter4j.Status deletedStatus;
			try {
				AppAnalytics.getInstance().socialViewRemoveRetweet();

				mRetweetedStatusId = statusId[0];
				// The user's retweet is a separate status whose id RetweetTask stored under the
				// original id; that retweet id is the one destroyStatus deletes.
				long usersRetweetStatusId = TweetStore.getInstance().getUserRetweet(mRetweetedStatusId);
				deletedStatus = mTwitter.destroyStatus(usersRetweetStatusId);
			} catch (TwitterException e) {
				
				Log.error(this.getClass(), "RemoveRetweetTask error: ", e);
				AppAnalytics.getInstance().twitterError(e.getErrorCode());
				AppAnalytics.getInstance().onHandledException(e);

                 runOnUiThreadIfAttached(new Runnable() {
                     public void run() {
                    	 mRetweet.setChecked(true);
                     }
				});
				
				deletedStatus = null;
			}

			return deletedStatus;
		}

		@Override
		protected void onPostExecute(twitter4j.Status result) {
			// If successful then remove retweet from tweet store
			if(result!=null){
				TweetStore.getInstance().removeRetweet(mRetweetedStatusId);
				popupUpdate(StringsConfig.getInstance().getJson().socialRemoveRetweetSuccess, true);
				mRetweet.setChecked(false);
			}else{
				popupUpdate(StringsConfig.getInstance().getJson().socialRemoveRetweetFailure, false);
				mRetweet.setChecked(true);
			}
		}

	}

	/**
	 * Retweets a status id; on success it records the original-to-retweet id pair in TweetStore
	 * and checks the toggle, while on failure it unchecks it.
	 */
	private class RetweetTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

		private long mStatusIdToRetweet;

		@Override
		protected twitter4j.Status doInBackground(Long... statusId) {

			twitter4j.Status usersRetweet;
			try {
				mStatusIdToRetweet = statusId[0];
				AppAnalytics.getInstance().socialViewRetweet();

				usersRetweet = mTwitter.retweetStatus(mStatusIdToRetweet);
			} catch (TwitterException e) {
				Log.error(this.getClass(), "RetweetTask error:" + e.getLocalizedMessage());
				AppAnalytics.getInstance().twitterError(e.getErrorCode());
				AppAnalytics.getInstance().onHandledException(e);

                runOnUiThreadIfAttached(new Runnable() {
                    public void run() {
                    	mRetweet.setChecked(false);
                    }
				});
				
				usersRetweet = null;
			}		

			return usersRetweet;
		}

		@Override
		protected void onPostExecute(twitter4j.Status usersRetweet) {
			if(usersRetweet != null) {
				// Maps the original id to the new retweet's id, which RemoveRetweetTask later
				// looks up in order to delete that retweet.
				TweetStore.getInstance().addRetweet(mStatusIdToRetweet, usersRetweet.getId());
				popupUpdate(StringsConfig.getInstance().getJson().socialRetweetSuccess, true);
				mRetweet.setChecked(true);
			}
			else {
				popupUpdate(StringsConfig.getInstance().getJson().socialRetweetFailed, false);
				mRetweet.setChecked(false);
			}
		}
	}
	
	/**
	 * Detaches the WebView from its parent before destroying it and nulls the field, so
	 * updateWebView creates a new one the next time a URL arrives.
	 */
	private void destroyWebview() {
		if(mWebView != null) {
			// Remove the WebView from the old placeholder
			ViewGroup vg = (ViewGroup)mWebView.getParent();
			if( vg != null ) {
				vg.removeView(mWebView);
			}
			
			// Tear down
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * Keeps link navigation inside the WebView and hides the given loading layout when a page
	 * finishes; a null layout is tolerated.
	 */
	private class WebViewClientProgress extends WebViewClient {

		private final LinearLayout mLoadingLayout;

		public WebViewClientProgress(LinearLayout layout) {
			mLoadingLayout = layout;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {			
			if(mLoadingLayout != null) {
				mLoadingLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The WebView is torn down and the OAuth listener removed before the base class is
		// destroyed.
		destroyWebview();
		// no longer listen for Telly to Twitter OAuth completion
		TellyToTwitterOAuth.getInstance().removeListener(this);
		super.onDestroy();
	}

	private void setTwitter(Twitter twitter) {
		mTwitter = twitter;
	}

	@Override
	public void twitterFragmentSignedIn() {
		// Twitter sign-in is followed by authentication with the Drarivex server. The outcome
		// arrives through the onTBTwitter callbacks below.
		TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
	}

	@Override
	public void onTBTwitterComplete(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer, boolean registered) {
		// The toast and the client refresh are posted to the main thread through the activity.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
					Toast.makeText(AppContextProvider.getContext(), StringsConfig.getInstance().getJson().toastSignedInToTwitter, Toast.LENGTH_SHORT).show();
					
					// Take the fragment's current client after sign-in, keeping the old one if the
					// fragment has none.
					if(mTwitterFragment != null && mTwitterFragment.getTwitter() != null) {
						setTwitter(mTwitterFragment.getTwitter());
					}
			}
		});
	}

	@Override
	public void onTBTwitterFail(final OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception e) {
		// Shows the exception message in an error dialog when still attached, clears all stored
		// tokens, and then refreshes the client from the fragment.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
					Log.debug(SocialItemDetailActivity.class, "onTBTwitterFail ErrorType:" + errorType + " Exception:" + e.getLocalizedMessage());
					if(getActivity() != null) {
						ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), StringsConfig.getInstance().getJson().twitterErrorTitle, e.getLocalizedMessage(), "TWITTER_ERROR");
					}
					
					TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
					
					if(mTwitterFragment != null && mTwitterFragment.getTwitter() != null) {
						setTwitter(mTwitterFragment.getTwitter());
					}
			}
		});
	}

	@Override
	public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
					Toast.makeText(AppContextProvider.getContext(), StringsConfig.getInstance().getJson().stringLoggedOut, Toast.LENGTH_SHORT).show();
					
					if(mTwitterFragment != null && mTwitterFragment.getTwitter() != null) {
						setTwitter(mTwitterFragment.getTwitter());
					}
			}
		});	
	}

	@Override
	public void onTBTwitterLogoutFail() {
		// A failed logout still clears every stored token, without showing any message.
		TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
	}

	@Override
	public void onTBTwitterCancelled() {
		// NO OP
	}
}

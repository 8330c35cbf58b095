/*
 * Builds a panel that shows the player's avatar, a sideways-scrolling list of friends and other
 * users taken from a server event, a timed "you scored" popup, and a history popup that shows one
 * user's score and rank fetched from the server. onFinishInflate finds the child views and creates
 * the list adapter, so setPanelType and the popup methods depend on it having run first. Each
 * serverUpdate rebuilds the list from an EventJson, putting friends before other users, and
 * refreshes the player's avatar and border through the parent set with setParent. Tapping a list
 * item opens or closes the history popup. While it is open, the list, the dimmed overlay and the
 * player frame all close it or are blocked.
 */
package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.requests.RequestUserScore;
import com.drarivex.game.shared.engine.requests.RequestUserScoreListener;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventJson.EventFriends;
import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.game.shared.interfaces.FriendsPanelInterface;
import com.drarivex.game.shared.interfaces.GameFragmentInterface;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.lucasr.twowayview.TwoWayView;

public class FriendsPanel
    extends RelativeLayout
    implements FriendsPanelInterface {

    // ----------------------------------------------------------
    private int mAvatarHeightAndWidth;
    /**
     * Set in onFinishInflate from screen density and passed to getSizedAvatarUrl; for example,
     * density 1.5 gives true and density 1.0 gives false.
     */
    private Boolean mUseBiggerTwitterAvatar = false;

    /**
     * Overlay that fades in with the history popup. It only catches taps, which hide the popup,
     * while showHistoryPopup has made it clickable.
     */
    private View mDimmedClickCatcher;

    // These are the top-level items
    private RelativeLayout mFriendsLayout;
    private RelativeLayout mHistoryLayout;

    // Horizontal list of friends
    private TwoWayView mFriendsListView;
    private FriendListAdapter mFriendsListAdapter;

    // User item, plus a reference for name and score etc.
    private FrameLayout mPlayerLayout;
    private FriendListItem mPlayerItem;

    private EventFriends mPlayer;
    /**
     * Id of the user whose history popup is open, or "" when none is open. selectFriendItem
     * compares it ignoring case, so a second tap on the same item closes the popup.
     */
    private String mShowingHistoryForId = "";
    /**
     * Replaced with a new list on every serverUpdate and passed to the adapter.
     */
    private List<EventFriends> mFriendPool;

    // Type of status panel being shown
    private GameController.StatusPanelType mViewType;

    // Get this from resources at onFinishInflate...
    private int mSocialScoreHeight;
    /**
     * True from showHistoryPopup until hideHistoryPopup. While it is true, a tap on the list only
     * closes the popup and does not select the tapped item.
     */
    private boolean mHistoryPopupVisible = false;

    // ----------------------------------------------------------
    // Showing history - text items
    private TextView mPlayerName;
    private ImageView mPlayerStar;
    private TextView mPlayerScore;
    private TextView mPlayerRank;

    // Showing user's performance on a question
    private RelativeLayout mLayoutYouScoredPopup;
    private TextView mTextScoredMsgTitle;
    private TextView mTextScoredMsgSubtitle;
    private TextView mTextScoredMsgScore;

    // Parent
    private GameFragmentInterface mParent;

    // Get rankings from server
    private RequestUserScoreListener mRequestHandler;
    private RequestUserScore mServerRequest;
    /**
     * Guards against sending duplicate requests; requestHistoryFromServer sets it and both
     * listener callbacks clear it.
     */
    private boolean mServerRequestInProgress = false;
    /**
     * Id sent in the most recent request, so a request for a different user is not blocked by one
     * that is still running.
     */
    private String mServerRequestUserId;
    /**
     * Holds the last successful response, which may be null when the server returns nothing.
     */
    private UserScoreJson mServerResult;

    // ================================================================================================================
    // ================================================================================================================
    // Interface

    public FriendsPanel(Context context)
    {
        // Every constructor chains to the three-argument form; views are only resolved later, in
        // onFinishInflate.
        this(context, null, 0);
    }

    // ================================================================================================================

    public FriendsPanel(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    // ================================================================================================================

    public FriendsPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // ================================================================================================================
    // ================================================================================================================
    // UI Creation

    public void setParent(GameFragmentInterface parent)
    {
        // The parent reaches the adapter only if the adapter already exists, which is true only
        // after onFinishInflate has run.
        mParent = parent;
        if (mFriendsListAdapter != null) {
            mFriendsListAdapter.setParent(parent);
        }
    }

    // ================================================================================================================

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The layout editor skips resource and view lookups, so every view field stays null in
        // edit mode.
        if (!isInEditMode()) {
            Resources r = getContext().getResources();

            mAvatarHeightAndWidth = (int)r.getDimension(R.dimen.social_bar_avatar_width);
            float density = r.getDisplayMetrics().density;
            // Avatar size is in pixels, so the same value is used for both width and height when
            // requesting a sized image.
            mUseBiggerTwitterAvatar = density > 1.0 ? true : false;
            mSocialScoreHeight = r.getDimensionPixelSize(R.dimen.social_bar_score_height);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // PLAYERS IN/OUT LAYOUT
            mFriendsLayout = (RelativeLayout) findViewById(R.id.friends_layout);

            // USER
            mPlayerLayout = (FrameLayout) findViewById(R.id.layout_player);
            FrameLayout playerAvatarLayout = (FrameLayout)findViewById(R.id.layout_player_avatar);
            // Inflated without attaching to this view so it can be added to the avatar frame on
            // the next line instead.
            mPlayerItem = (FriendListItem)inflater.inflate(R.layout.frag_friend_item, this, false);
            playerAvatarLayout.addView(mPlayerItem.getRootView());
            // Opens the player's profile. showHistoryPopup makes this frame unclickable and
            // hideHistoryPopup restores it.
            mPlayerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParent != null) {
                        mParent.showPlayerProfile();
                    }
                }
            });

            // FRIENDS
            mFriendsListAdapter = new FriendListAdapter(getContext());
            mFriendsListView = (TwoWayView) findViewById(R.id.friends_container);
            mFriendsListView.setLongClickable(false);
            mFriendsListView.setAdapter(mFriendsListAdapter);
            mFriendsListView.setHorizontalScrollBarEnabled(false);
            mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap while the popup is open only dismisses it; the next tap then selects
                    // an item.
                    if (mHistoryPopupVisible) {
                        hideHistoryPopup();
                    } else {
                        selectFriendItem(position);
                    }
                }
            });

            // Stops the friends list drawing items outside our 'bordered square'.
            mFriendsListView.setClipChildren(true);
            mFriendsListView.setClipToPadding(true);

            // Apply the current panel type to the friends layout
            setPanelType(mViewType);

            // HISTORY
            mHistoryLayout = (RelativeLayout) findViewById(R.id.history_popup);

            // And hide it out the way
            mFriendsLayout.setTranslationY(mSocialScoreHeight);
            mHistoryLayout.setTranslationY(mSocialScoreHeight);

            // Resolve text fields on history layout
            mPlayerName = (TextView) findViewById(R.id.text_name);
            mPlayerStar = (ImageView) findViewById(R.id.score_star);
            mPlayerScore = (TextView) findViewById(R.id.text_score);
            mPlayerRank = (TextView) findViewById(R.id.text_rank);

            mDimmedClickCatcher = findViewById(R.id.dimmed_click_catcher);

            mLayoutYouScoredPopup = (RelativeLayout)findViewById(R.id.layout_socialbar_scored_msg);
            mTextScoredMsgTitle = (TextView)findViewById(R.id.text_scored_msg_title);
            mTextScoredMsgSubtitle = (TextView)findViewById(R.id.text_scored_msg_subtitle);
            mTextScoredMsgScore = (TextView)findViewById(R.id.text_scored_msg_score);

            // Kept hidden until showPlayerScoredPopup is called.
            mLayoutYouScoredPopup.setVisibility(View.GONE);
        }
    }

    // ================================================================================================================

    @Override
    public void showPlayerScoredPopup(String title, String subtitle, int score)
    {
        // For example, a score of 25 is shown as "+25".
        mTextScoredMsgTitle.setText(title);
        mTextScoredMsgSubtitle.setText(subtitle);
        mTextScoredMsgScore.setText("+"+score);

        mLayoutYouScoredPopup.setVisibility(View.VISIBLE);
        // The friends list is hidden while the scored message is shown, and the animation end
        // handler brings it back.
        mFriendsListView.setVisibility(View.GONE);

        // The view stays fully opaque for 5000 ms and then fades over 1000 ms. When the fade ends,
        // the message is hidden again and the list is restored.
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(1000);
        fadeOut.setStartOffset(5000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutYouScoredPopup.setVisibility(View.GONE);
                mFriendsListView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLayoutYouScoredPopup.setAnimation(fadeOut);
    }

    // ================================================================================================================

    public void setPanelType(GameController.StatusPanelType type){

        // Store this as we need it when updating the player's border
        mViewType = type;

        // Both friend types show the layout and differ only in the adapter's dual-rater style.
        if (mViewType == GameController.StatusPanelType.FRIENDS) {
            mFriendsLayout.setVisibility(View.VISIBLE);
            mFriendsListAdapter.setDualRaterStyle(false);

        } else if (mViewType == GameController.StatusPanelType.DUAL_RATER_FRIENDS) {
            mFriendsLayout.setVisibility(View.VISIBLE);
            mFriendsListAdapter.setDualRaterStyle(true);

        } else {
            // Any other type, including null, hides the layout and leaves the adapter's style as
            // it was.
            mFriendsLayout.setVisibility(View.INVISIBLE);
        }
    }

    // ================================================================================================================

    /**
     * Builds a new map based on the one passed in, having removed an item flagged as 'me'.
     */
    private HashMap<String,EventFriends> removeMeFromFriends(HashMap<String,EventFriends> friendsMap)
    {
        // Works on a copy so the caller's map keeps its entries. Entries are removed through the
        // iterator, which is the safe way to remove during iteration, and every entry flagged me
        // is dropped, not only the first.
        HashMap<String,EventFriends> newFriends = new HashMap<String, EventFriends>();
        newFriends.putAll(friendsMap);
        Iterator<EventFriends> it = newFriends.values().iterator();
        while (it.hasNext()) {
            final EventFriends nextItem = it.next();
            if (nextItem.me) {
                it.remove();
            }
        }
        return newFriends;
    }

    // ================================================================================================================

    public void updatePlayer()
    {
        String player_avatar = GameUtils.getDrarivexUserAvatarUrl();
        // An empty cached URL falls back to the default avatar image.
        if (!player_avatar.isEmpty()) {
            mPlayerItem.updateAvatarImage(GameUtils.getSizedAvatarUrl(
                    player_avatar, mUseBiggerTwitterAvatar, mAvatarHeightAndWidth, mAvatarHeightAndWidth));
        } else {
            mPlayerItem.setDefaultAvatar();
        }
    }

    // ================================================================================================================

    private List<EventFriends> generateFriendsPool(EventJson result)
    {
        // The initial capacity of 20 is only a sizing hint; the list grows as needed.
        List<EventFriends> friendPool = new ArrayList<EventFriends>(20);

        // Incoming map contains entries for friend and non-friends (users)
        HashMap<String,EventFriends> friends;
        HashMap<String,EventFriends> users;

        // Without polls the friends list stays empty
        if (result.data.polls != null) {

            friends = removeMeFromFriends(result.getFriends());
            users = result.getUsers();

            // If there is no entry for the player, the cached avatar, name and border stay as they
            // were.
            this.mPlayer = result.getMe();
            if (this.mPlayer != null) {

                // Cache the player's avatar and name
                GameUtils.setDrarivexUserAvatarUrl(mPlayer.avatar_url);
                GameUtils.setDrarivexUserName(mPlayer.name);

                // Refresh the player's avatar
                this.updatePlayer();

                // Show the player's border
                updatePlayerBorder();

            }


            // Both maps must be present, otherwise the pool stays empty. Friends are added first
            // with friend set to true, then other users with friend set to false. Within each
            // group the order follows HashMap iteration, not any sort, and the flag is written
            // onto the event's own objects.
            if (friends != null && users != null) {
                Iterator<EventFriends> friends_itr = friends.values().iterator();
                Iterator<EventFriends> users_itr = users.values().iterator();

                // Move friends to the front of the list
                while (friends_itr.hasNext()) {
                    EventFriends thisFriend = friends_itr.next();
                    thisFriend.friend = true;   // used by adapter
                    friendPool.add(thisFriend);
                }

                // Add other users to the end
                while (users_itr.hasNext()) {
                    EventFriends thisFriend = users_itr.next();
                    thisFriend.friend = false; // used by adapter
                    friendPool.add(thisFriend);
                }
            }
        }

        return friendPool;
    }

    // ================================================================================================================

    public void serverUpdate(final EventJson result, int pollIndex)
    {
        // A fresh list is built on each update, so the adapter never receives the previous
        // update's list.
        mFriendPool = new ArrayList<EventFriends>();

        // New pool
        List<EventFriends> friendsPool = generateFriendsPool(result);
        mFriendPool.addAll(friendsPool);

        if (mFriendsListAdapter != null) {
            mFriendsListAdapter.updateFriendPool(mFriendPool);
        }
    }

    // ================================================================================================================

    private void updatePlayerBorder()
    {
        // In dual-rater mode the parent is asked for two borders, using index 0 for the left side
        // and index 1 for the right. Every other type uses index 0 as a single border.
        if (mViewType == GameController.StatusPanelType.DUAL_RATER_FRIENDS) {
            int colorLeft = mParent.getBorderResourceForFriend(mPlayer, 0);
            int colorRight = mParent.getBorderResourceForFriend(mPlayer, 1);
            mPlayerItem.setDualBorderColor(colorLeft, DualChoiceDrawable.Orientation.LEFT);
            mPlayerItem.setDualBorderColor(colorRight, DualChoiceDrawable.Orientation.RIGHT);

        } else {
            // Standard rater
            int border_resource = mParent.getBorderResourceForFriend(mPlayer, 0);
            this.setUsersAvatarBorder(border_resource);
        }
    }

    // ================================================================================================================

    public void setUsersAvatarBorder(int color)
    {
        mPlayerItem.setImageBorderColor(color);
    }

    // ================================================================================================================

    public void setUsersAvatarDualBorder(int colorLeft, int colorRight)
    {
        mPlayerItem.setDualBorderColor(colorLeft, DualChoiceDrawable.Orientation.LEFT);
        mPlayerItem.setDualBorderColor(colorRight, DualChoiceDrawable.Orientation.RIGHT);
    }

    // ================================================================================================================

    private void selectFriendItem(int position)
    {
        EventFriends friend = mFriendsListAdapter.getItem(position);

        // Tapping the item that is already open closes the popup; tapping a different item
        // switches the popup and the highlight to that user.
        if (mShowingHistoryForId.equalsIgnoreCase(friend.id)) {
            // Already showing, hide again
            mShowingHistoryForId = "";
            hideHistoryPopup();
            mFriendsListAdapter.setFriendGraphicSelected("");
        } else {
            mShowingHistoryForId = friend.id;
            showHistoryPopup(friend.id, friend.name);
            mFriendsListAdapter.setFriendGraphicSelected(friend.id);
        }
    }

    // ================================================================================================================

    public void updateLoginStates(boolean loggedFB, boolean loggedTwitter)
    {
        // Not used!
    }

    // ================================================================================================================
    // ================================================================================================================
    // ANIMATION

    void showHistoryPopup(String userid, String name)
    {
        // The score, star and rank are hidden by setPlayerDetails until the server response fades
        // them in.
        mHistoryPopupVisible = true;
        requestHistoryFromServer(OAuthController.getInstance().Consumer(), userid);
        setPlayerDetails(name);

        mPlayerItem.animate().alpha(0.5f);
        mDimmedClickCatcher.animate().alpha(1f);

        // Moving the layouts to a translation of 0 slides them from their hidden offset up into
        // view.
        mFriendsLayout.animate().translationY(0);
        mHistoryLayout.animate().translationY(0);

        mDimmedClickCatcher.setClickable(true);
        mDimmedClickCatcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHistoryPopup();
            }
        });
        // Blocks opening the profile while the popup covers the panel.
        mPlayerLayout.setClickable(false);
    }

    // ================================================================================================================

    void hideHistoryPopup()
    {
        // Reverses every step of showHistoryPopup. It also clears the selected id and the
        // highlight, so a later tap on the same item reopens the popup. A request that is still
        // running is not cancelled, and its result still updates the hidden text.
        mHistoryPopupVisible = false;
        mPlayerItem.animate().alpha(1f);
        mDimmedClickCatcher.animate().alpha(0f);

        mFriendsLayout.animate().translationY(mSocialScoreHeight);
        mHistoryLayout.animate().translationY(mSocialScoreHeight);

        mDimmedClickCatcher.setClickable(false);
        mShowingHistoryForId = "";
        mFriendsListAdapter.setFriendGraphicSelected("");

        mPlayerLayout.setClickable(true);
    }

    // ================================================================================================================
    // ================================================================================================================
    // SERVER CALL FOR USER RANK

    void requestHistoryFromServer(CommonsHttpOAuthConsumer consumer, String userid)
    {
        // Access server for rank...
        if (!mServerRequestInProgress || !TextUtils.equals(mServerRequestUserId, userid)) {
            // Set before the request goes out and cleared in both listener callbacks. While it is
            // set, further calls for the same user return without sending anything; a call for
            // another user sends a new request and responses to older requests are ignored.
            mServerRequestInProgress = true;
            mServerRequestUserId = userid;

            mRequestHandler = new RequestUserScoreListener() {
                @Override
                public void doUserScoreUpdate(UserScoreJson jsonObject)
                {
                    // A newer request replaces mRequestHandler, so a late reply from an older
                    // listener is dropped.
                    if (mRequestHandler != this) {
                        return;
                    }
                    mServerResult = jsonObject;
                    mServerRequestInProgress = false;

                    // Score and rank are shown only when both are present. Otherwise score 0 and
                    // rank -1 are shown, which leaves the rank hidden.
                    if (mServerResult != null && mServerResult.score != null && mServerResult.rank != null)
                    {
                        showPlayerScoreAndRank(mServerResult.score, mServerResult.rank);
                    }
                    else
                    {
                        showPlayerScoreAndRank(0, -1);
                    }
                }

                @Override
                public void doUserScoreError()
                {
                    if (mRequestHandler != this) {
                        return;
                    }
                    mServerRequestInProgress = false;
                    showPlayerScoreAndRank(0, -1);
                }
            };

            // Each call creates a new request object bound to the listener that was just built.
            mServerRequest = new RequestUserScore(mRequestHandler);
            mServerRequest.getUserScore(userid, consumer);
        }
    }

    // ================================================================================================================

    void setPlayerDetails(String name)
    {
        mPlayerName.setText(name);
        // Score, star and rank are made transparent so values from an earlier user are not visible
        // while the new request is running.
        mPlayerStar.setAlpha(0f);
        mPlayerScore.setAlpha(0);
        mPlayerRank.setAlpha(0);
    }

    // ================================================================================================================

    private void showPlayerScoreAndRank(int score, int rank)
    {
        // The score is formatted with createFormattedOrdinalNumber. The rank gets a suffix and
        // appears only when it is 0 or more, so a rank of -1 keeps the transparency set by
        // setPlayerDetails.
        mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(score));
        mPlayerScore.animate().alpha(1);
        mPlayerStar.animate().alpha(1);

        if (rank >= 0) {
            String formattedRank = GameUtils.createFormattedOrdinalNumberWithSuffix(rank);
            mPlayerRank.setText(formattedRank);
            mPlayerRank.animate().alpha(1);
        }
    }

    // ================================================================================================================

}

/*
 * Shows a game scoreboard with two tabs (everyone and friends), the player's own avatar, name and
 * score, a share button, and Facebook and Twitter login buttons. onCreate registers with
 * OAuthController and starts a GameScoreboardRequest before any view exists. The response lands in
 * handleGameScoreboardSuccess, which stores it in mScoreboard, merges the player's entry via
 * setUserInfo, and re-applies mSelectedTab to refill the list. Each login or logout completion
 * fetches again through the same path. View fields stay null until onCreateView, so every UI
 * helper checks them and renders whatever data is already stored.
 */
package com.drarivex.game.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.engine.requests.GameScoreboardRequest;
import com.drarivex.game.engine.types.GameFilterJson;
import com.drarivex.game.engine.types.GameScoreboardJson;
import com.drarivex.game.ui.adapters.ScoreboardAdapter;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.fragments.BasicDialogFragment;
import com.drarivex.shared.ui.utils.CircleTransform;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class ScoreboardFragment extends Fragment implements OAuthController.OAuthControllerListener,
        GameScoreboardRequest.GameScoreboardListener, BasicDialogFragment.BasicDialogListener {

    /**
     * Chooses which list from mScoreboard the list view shows; the current choice lives in
     * mSelectedTab.
     */
    public enum Tab {
        EVERYONE,
        FRIENDS
    }

    /**
     * Layout
     */
    private ListView mListScoreboard = null;

    /**
     * Members
     */
    private ScoreboardAdapter mScoreboardAdapter = null;


    /**
     * The player's own entry, built by setUserInfo from the server's user plus the locally known
     * avatar and name; null until the first successful response, and shareScore does nothing while
     * it is null.
     */
    private GameFilterJson mUser;


    /**
     * Built with this fragment as listener when the instance is constructed, so responses come
     * back to handleGameScoreboardSuccess or handleGameScoreboardFailed.
     */
    private GameScoreboardRequest mGameScoreboardRequest = new GameScoreboardRequest(this);
    /**
     * Last successful response; while it is null, updateUserUI and updateListAdapter leave the
     * views as they are.
     */
    private GameScoreboardJson mScoreboard;

    private ImageView mButtonShare = null;

    private ImageView mPlayerImage;
    private TextView  mPlayerName;
    private TextView mPlayerScore;
    private TextView mTextLoginToSeeFriends;

    private FrameLayout mButtonAllScores;
    private FrameLayout mButtonFriendScores;
    private ImageView mImageAllScores;
    private ImageView mImageFriendScores;
    private TextView  mTextAllScores;
    private TextView  mTextFriendScores;


    private RelativeLayout mImageLoginFacebook;
    private RelativeLayout mImageLoginTwitter;
    
    private TextView mTextLoginFacebook;
    private TextView mTextLoginTwitter;
    private TextView mTextLoginOptions;

    private RelativeLayout mLayoutLoginOptions;
    private RelativeLayout mLayoutPlayerInfo;
    /**
     * Only one of this and mLayoutLoginOptions is assigned, depending on Utils.isTablet(), because
     * both come from the id layout_options with a different view type per layout; the other stays
     * null.
     */
    private LinearLayout mLayoutLoginOptionsTablet;

    /**
     * Null until setTabSelected first runs; a response arriving before onCreateView passes this
     * null through setTabSelected, which then highlights no tab and leaves the list alone.
     */
    private Tab mSelectedTab;

    /**
     * Starts an asynchronous fetch; called from onCreate and after every login or logout
     * completion.
     */
    private void doRequestScoreboard() {
        if (mGameScoreboardRequest != null) {
            mGameScoreboardRequest.getScoreboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");
        // Registered here and removed in onDestroy, so sign-in and sign-out events refresh the
        // scoreboard for the whole lifetime of the fragment, including while its view is torn
        // down.
        OAuthController.getInstance().addOAuthListener(this);

        // Issued before onCreateView, so the response may arrive with or without views bound; both
        // orders end up rendered.
        doRequestScoreboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume; the cast throws a ClassCastException unless the host activity
        // is an AppCompatActivity.
        OAuthController.getInstance().setActiveActivity((AppCompatActivity) getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Removed before super.onDestroy so no OAuth callback reaches a destroyed fragment.
        OAuthController.getInstance().removeOAuthListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId is protected, so a subclass may supply another layout, which must still
        // contain every id looked up below.
        View view = inflater.inflate(getLayoutId(), container, false);

        /*** Local strings **/

        StringsConfig.setTextViewText(view,R.id.text_login_options,StringsConfig.getInstance().getJson().toAddYourselfToTheScoreboard);
        StringsConfig.setTextViewText(view,R.id.text_login_to_see_friends,StringsConfig.getInstance().getJson().seeFriendsOnTheScoreboard);

        mListScoreboard = (ListView) view.findViewById(R.id.list_scoreboard);
        mScoreboardAdapter = new ScoreboardAdapter(getActivity());
        mListScoreboard.setAdapter(mScoreboardAdapter);
        mListScoreboard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });

        mPlayerImage = (ImageView) view.findViewById(R.id.avatar);
        mPlayerName = (TextView) view.findViewById(R.id.text_player_name);
        mPlayerScore = (TextView) view.findViewById(R.id.text_playerscore);

        // The tablet layout holds a LinearLayout under this id and the phone layout a
        // RelativeLayout, so the cast has to match the device type.
        if (Utils.isTablet()) {
            mLayoutLoginOptionsTablet = (LinearLayout) view.findViewById(R.id.layout_options);
        } else {
            mLayoutLoginOptions = (RelativeLayout) view.findViewById(R.id.layout_options);
        }

        mImageLoginFacebook = (RelativeLayout) view.findViewById(R.id.button_login_facebook);
        mImageLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while already connected do nothing; there is no logout from this button.
                if(!OAuthController.getInstance().isFBConnected()){

                    // When the disclaimer is shown, sign-in is deferred to onAffirmativePressed
                    // with request code REQ_CODE_FACEBOOK.
                    if(getResources().getBoolean(R.bool.show_facebook_disclaimer)){
                        showFacebookDisclaimer();
                    }
                    else{
                        OAuthController.getInstance().doSignIntoFacebook();
                    }
                }
            }
        });

        mImageLoginTwitter = (RelativeLayout) view.findViewById(R.id.button_login_twitter);
        mImageLoginTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!OAuthController.getInstance().isTwitterConnected()){
                    // When the disclaimer is shown, sign-in is deferred to onAffirmativePressed
                    // with request code REQ_CODE_TWITTER.
                    if(getResources().getBoolean(R.bool.show_twitter_disclaimer)){
                        showTwitterDisclaimer();
                    }
                    else{
                        OAuthController.getInstance().doSignIntoTwitter(false);
                    }
                    
                }
            }
        });

        mTextLoginFacebook = (TextView) view.findViewById(R.id.text_login_facebook);
        StringsConfig.setTextViewText(mTextLoginFacebook,StringsConfig.getInstance().getJson().loginWithFacebook);
        mTextLoginTwitter = (TextView) view.findViewById(R.id.text_login_twitter);
        StringsConfig.setTextViewText(mTextLoginTwitter,StringsConfig.getInstance().getJson().loginWithTwitter);

        mButtonAllScores = (FrameLayout) view.findViewById(R.id.tab_all_scores);
        mButtonAllScores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelected(Tab.EVERYONE);
            }
        });
        mButtonFriendScores = (FrameLayout) view.findViewById(R.id.tab_friends_scores);
        mButtonFriendScores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelected(Tab.FRIENDS);
            }
        });
        mImageAllScores = (ImageView) view.findViewById(R.id.image_all_scores);
        mImageFriendScores = (ImageView) view.findViewById(R.id.image_friends_scores);
        mTextAllScores = (TextView) view.findViewById(R.id.text_tab_all_scores);
        StringsConfig.setTextViewText(mTextAllScores,StringsConfig.getInstance().getJson().tabAllScores);
        mTextFriendScores = (TextView) view.findViewById(R.id.text_tab_friends_scores);
        StringsConfig.setTextViewText(mTextFriendScores,StringsConfig.getInstance().getJson().tabFriendsScores);
        
        mTextLoginOptions = (TextView)view.findViewById(R.id.text_login_options);
        mTextLoginToSeeFriends = (TextView) view.findViewById(R.id.text_login_to_see_friends);
        mTextLoginOptions.setText(StringsConfig.getInstance().getJson().toAddYourselfToTheScoreboard);
        mTextLoginToSeeFriends.setText(StringsConfig.getInstance().getJson().seeFriendsOnTheScoreboard);
        // Hidden at first; updateListAdapter shows it only on the friends tab when neither network
        // is connected.
        mTextLoginToSeeFriends.setVisibility(View.GONE);

        mButtonShare = (ImageView) view.findViewById(R.id.image_share);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareScore();
            }
        });

        // Runs after every tab view is bound because selectTab and deSelectTab touch them; if the
        // scoreboard already arrived, this also fills the list.
        setTabSelected(Tab.EVERYONE);
        showLoginOptionsIfNeeded();
        // Renders a response that arrived before the view existed; otherwise the guard inside
        // makes this a no-op.
        updateUserUI();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }



    protected int getLayoutId() {
        return R.layout.fragment_scoreboard;
    }


    /**
     * Uses the ranked template when rank is set and positive, otherwise the no-rank one; for
     * example score 1200 and rank 3 pass "1200" and "3" followed by whatever
     * GameUtils.findOrdinalSuffixOf(3) returns.
     */
    private void shareScore() {
        if (mUser != null) {
            String share_text;
            if (mUser.rank != null && mUser.rank > 0) {
                share_text = String.format(StringsConfig.getInstance().getJson().gamecardLeaderboardShareText, String.valueOf(mUser.score), String.valueOf((mUser.rank + GameUtils.findOrdinalSuffixOf(mUser.rank))));
            } else {
                share_text = String.format(StringsConfig.getInstance().getJson().gamecardLeaderboardShareTextNoRank, String.valueOf(mUser.score));
            }
            ShareHelper.share("", share_text, getActivity());
        }
    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result) {
        // Stored first because setTabSelected, updateListAdapter and updateUserUI all read
        // mScoreboard.
        mScoreboard = result;
        setUserInfo(result.user);

        // Re-applies the current tab so its list is refilled from the new response.
        setTabSelected(mSelectedTab);
        showLoginOptionsIfNeeded();
    }

    /**
     * Leaves the previously shown scoreboard and player info unchanged.
     */
    @Override
    public void handleGameScoreboardFailed() {

    }

    /**
     * mUser is the very object from the response when one was sent, so the avatar and name written
     * below also change mScoreboard.user; with no server user a blank GameFilterJson is used and
     * score and rank keep its defaults.
     */
    private void setUserInfo(GameFilterJson user) {
        mUser = user;
        if (mUser == null) {
            mUser = new GameFilterJson();
        }

        // The literal fallback is used only when the fragment is detached; otherwise the
        // configured default name is passed to GameUtils.getDrarivexUserName.
        String default_user_name = "Player";
        if (getActivity() != null) {
            default_user_name = StringsConfig.getInstance().getJson().defaultPlayerName;
        }
        mUser.avatar_url = GameUtils.getDrarivexUserAvatarUrl();
        mUser.name = GameUtils.getDrarivexUserName(default_user_name);
        if (user != null) {
            mUser.rank = user.rank;
        }

        updateUserUI();
    }

    private void updateUserUI() {
        // Needs an attached activity, a loaded scoreboard and bound views; since it runs both from
        // onCreateView and after a response, whichever comes second does the real rendering.
        if (getActivity() != null && mScoreboard != null && mPlayerImage != null && mPlayerName != null && mPlayerScore != null) {
            Context ctx = AppContextProvider.getContext();

            if (mUser != null) {
                if (mUser.avatar_url != null && mUser.avatar_url.length() > 0) {
                    // getDimension yields pixels as a float, truncated here; the same size is
                    // handed to both URL helpers.
                    int avatar_size = (int) getResources().getDimension(R.dimen.social_bar_avatar_width);
                    String resized_url = ParamStringUtils.createParamUrl(mUser.avatar_url, avatar_size, avatar_size);
                    resized_url = GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);
                    // fit() makes Picasso wait until the ImageView is measured and scale to its
                    // size; the placeholder shows until the download finishes.
                    Picasso.with(ctx)
                            .load(resized_url)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                } else {
                    Picasso.with(ctx).load(R.drawable.xf_generic_avatar)
                            .placeholder(R.drawable.circle_black)
                            .transform(new CircleTransform())
                            .fit()
                            .into(mPlayerImage);
                }
                // An empty name is treated like a missing one and falls back to defaultMyName.
                if (mUser.name != null && mUser.name.length() > 0) {
                    mPlayerName.setText(mUser.name);
                } else {
                    String name = StringsConfig.getInstance().getJson().defaultMyName;
                    mPlayerName.setText(name);
                }
            } else {
                Picasso.with(ctx).load(R.drawable.xf_generic_avatar)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(mPlayerImage);
                String name = StringsConfig.getInstance().getJson().defaultMyName;
                mPlayerName.setText(name);
            }



            // The score comes from the response's user; when the server sent none, the label keeps
            // its earlier text.
            if (mScoreboard.user != null) {
                mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(mScoreboard.user.score));
            }


        }
    }


    /**
     * Dims the tab's icon and label to 14% opacity and clears the icon's selected state; checking
     * mImageAllScores alone stands for all four tab views, since onCreateView binds them together.
     */
    private void deSelectTab(Tab tab) {
        if (mImageAllScores != null) {
            if (tab == Tab.EVERYONE) {

                mImageAllScores.setSelected(false);
                mImageAllScores.setAlpha(0.14f);
                mTextAllScores.setAlpha(0.14f);
            } else if (tab == Tab.FRIENDS) {

                mImageFriendScores.setSelected(false);
                mImageFriendScores.setAlpha(0.14f);
                mTextFriendScores.setAlpha(0.14f);
            }
        }
    }

    /**
     * Mirror of deSelectTab: full opacity and selected state on the chosen tab's icon and label.
     */
    private void selectTab(Tab tab) {
        if (mImageAllScores != null) {
            if (tab == Tab.EVERYONE) {

                mImageAllScores.setSelected(true);
                mImageAllScores.setAlpha(1.0f);
                mTextAllScores.setAlpha(1.0f);
            } else if (tab == Tab.FRIENDS) {

                mImageFriendScores.setSelected(true);
                mImageFriendScores.setAlpha(1.0f);
                mTextFriendScores.setAlpha(1.0f);
            }
        }
    }

    private void setTabSelected(Tab tab) {
        // Recorded before refreshing because updateListAdapter decides the list from mSelectedTab.
        mSelectedTab = tab;
        if (tab == Tab.EVERYONE) {

            selectTab(Tab.EVERYONE);
            deSelectTab(Tab.FRIENDS);
        } else if (tab == Tab.FRIENDS) {

            selectTab(Tab.FRIENDS);
            deSelectTab(Tab.EVERYONE);
        }

        // Recomputed on each tab change so the login block and button labels reflect the current
        // connection state.
        showLoginOptionsIfNeeded();
        updateListAdapter();
    }

    /**
     * Example: friends tab with neither Facebook nor Twitter connected shows the login hint and
     * hides the list; switching back to everyone hides the hint again and shows the everyone list.
     */
    private void updateListAdapter() {

        // The hint is hidden up front so only the friends branch below can bring it back.
        if (mTextLoginToSeeFriends != null) {
            mTextLoginToSeeFriends.setVisibility(View.GONE);
        }

      if (mSelectedTab == Tab.EVERYONE) {
          // A non-null adapter means onCreateView has already bound the list and hint views used
          // below.
          if (mScoreboard != null && mScoreboardAdapter != null) {
              mScoreboardAdapter.updatePool(mScoreboard.everyone);
              mListScoreboard.setVisibility(View.VISIBLE);
          }
      } else if (mSelectedTab == Tab.FRIENDS) {
          if (mScoreboard != null && mScoreboardAdapter != null) {

              // One connected network is enough to show the friends list.
              if(OAuthController.getInstance().isFBConnected() || OAuthController.getInstance().isTwitterConnected()){

                  mScoreboardAdapter.updatePool(mScoreboard.friends);
                  mListScoreboard.setVisibility(View.VISIBLE);
              }
              else{


                  mTextLoginToSeeFriends.setVisibility(View.VISIBLE);
                  mListScoreboard.setVisibility(View.GONE);
              }

          }
      }
    }

    /**
     * Skips work when detached or when the activity is finishing.
     */
    private void showLoginOptionsIfNeeded() {
        if(getActivity() != null && !getActivity().isFinishing()){

            // On tablets the block always stays visible and only the button labels switch between
            // login and logged-in text; on phones the whole block hides once either network is
            // connected.
            if (Utils.isTablet()) {
                if (mLayoutLoginOptionsTablet != null) {


                    if (!OAuthController.getInstance().isFBConnected()) {
                        mTextLoginFacebook.setText(StringsConfig.getInstance().getJson().loginWithFacebook);
                    } else {
                        mTextLoginFacebook.setText(StringsConfig.getInstance().getJson().loggedWithFacebook);
                    }
                    if (!OAuthController.getInstance().isTwitterConnected()) {
                        mTextLoginTwitter.setText(StringsConfig.getInstance().getJson().loginWithTwitter);
                    } else {
                        mTextLoginTwitter.setText(StringsConfig.getInstance().getJson().loggedWithTwitter);
                    }
                }
            } else {

                if (mLayoutLoginOptions != null) {


                    if (!OAuthController.getInstance().isFBConnected() && !OAuthController.getInstance().isTwitterConnected()) {

                        mLayoutLoginOptions.setVisibility(View.VISIBLE);
                    } else {

                        mLayoutLoginOptions.setVisibility(View.GONE);
                    }

                }
            }
        }

    }

    /**
     * Completes the sign-in that the click handlers deferred while the disclaimer was up; any
     * other request code is ignored.
     */
    @Override
    public void onAffirmativePressed(int requestCode) {
        // REQ_CODE_FACEBOOK: Facebook disclaimer, REQ_CODE_TWITTER: Twitter disclaimer
        if(requestCode==BasicDialogFragment.REQ_CODE_FACEBOOK){

            OAuthController.getInstance().doSignIntoFacebook();
        }
        else if(requestCode==BasicDialogFragment.REQ_CODE_TWITTER){
            OAuthController.getInstance().doSignIntoTwitter(false);
        }
    }

    /**
     * Cancelling a disclaimer leaves the user signed out and the view unchanged.
     */
    @Override
    public void onNegativePressed(int requestCode) {

    }

    /**
     * Needs an attached activity for its fragment manager; both disclaimers share one tag and
     * report back to onAffirmativePressed or onNegativePressed through setListener.
     */
    private void showFacebookDisclaimer(){
        final String title = StringsConfig.getInstance().getJson().socialLoginDisclaimerTitleFacebook;
        final String message = StringsConfig.getInstance().getJson().socialLoginDisclaimerMessage;
        BasicDialogFragment dialog = BasicDialogFragment.newInstance(title,message,BasicDialogFragment.REQ_CODE_FACEBOOK);
        dialog.setListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), "BASIC_DIALOG_FRAG");
    }

    /**
     * Same as showFacebookDisclaimer except for the title and the request code.
     */
    private void showTwitterDisclaimer(){
        final String title = StringsConfig.getInstance().getJson().socialLoginDisclaimerTitleTwitter;
        final String message = StringsConfig.getInstance().getJson().socialLoginDisclaimerMessage;
        BasicDialogFragment dialog = BasicDialogFragment.newInstance(title,message,BasicDialogFragment.REQ_CODE_TWITTER);
        dialog.setListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), "BASIC_DIALOG_FRAG");
    }

    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer,boolean quiet) {
        // Fetches again so the friends list and player info reflect the newly linked account.
        doRequestScoreboard();
    }

    @Override
    public void onTBFacebookFail() {

    }

    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Fetches again so the view drops data tied to the disconnected account.
        doRequestScoreboard();
    }

    @Override
    public void onTBFacebookLogoutFail() {

    }

    @Override
    public void onTBFacebookCancelled() {

    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {

        // Same refresh as after a Facebook sign-in.
        doRequestScoreboard();
    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {
        
    }


    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Same refresh as after a Facebook logout.
        doRequestScoreboard();
    }

    @Override
    public void onTBTwitterLogoutFail() {

    }


    @Override
    public void onTBTwitterCancelled() {

    }


    /**
     * Token events are ignored; only the complete and logout callbacks above trigger a refresh.
     */
    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {

    }

    @Override
    public void accessTokenRetrievalFailed(int failStep) {

    }
}

/*
 * Shows a swipeable carousel of contestants above a row of tab buttons, and fills a content frame
 * below with the selected tab's child fragment (vote, videos, Twitter, Instagram, bio) or with an
 * inflated song list. Contestant data comes in through ContestantsController and VotingController
 * callbacks, is rebuilt and ordered in doUpdateContestants, and is pushed to the pager adapter.
 * Page changes then drive setContestantByIndex, which refreshes the name and team labels and the
 * open tab's content. The contestants listener lives from onViewCreated to onDestroyView, and the
 * voting listener from onResume to onPause. Song previews share one lazily created MediaPlayer
 * that the song card holders reach through getPlayer and getPlayingUrl.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.adapters.ContestantPageTransformer;
import com.drarivex.contentbase.ui.adapters.ContestantPagerAdapter;
import com.drarivex.contentbase.ui.fragments.VoteFragment.VoteRefresh;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.contentbase.ui.material.SongsAdapter;
import com.drarivex.contentbase.ui.material.ViewHolders.SongCardHolder;
import com.drarivex.inappvoting.engine.CommonVotingListener;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.FixedSpeedScroller;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the listener for contestant loads, carousel clicks, voting engine events and song card
 * clicks, so every one of these flows comes back into this one object.
 */
public class ContestantsFragment extends TabFragment implements ContestantsController.ContestantsListener,
        ContestantPagerAdapter.ContestantClickListener, CommonVotingListener, SongCardHolder.SongItemListener {

    /**
     * One constant per tab button; mCurrentTab holds the open one and readableTabName maps each to
     * its analytics name.
     */
    public enum ContestantNavbarButton {
        VOTE, VIDEOS, INSTAGRAM, TWITTER, SONGS, BIO,
    }
    /**
     * Starts as VIDEOS, so a resume before any tab has been opened still reports a "videos" tab
     * view; selectNavItem overwrites it on every tab change.
     */
    private ContestantNavbarButton mCurrentTab = ContestantNavbarButton.VIDEOS;
    /**
     * At most one of these child references is non-null after selectNavItem, because
     * destroyAllFragments clears all of them before a new one is made. setContestantByIndex relies
     * on this to decide which content to refresh.
     */
    private VoteFragment mVoteFragment;
    private SocialFragment mSocialFragment;
    private InstagramFragment mInstagramFragment;
    private CategoryMaterialFragment mVideoFragment;
    private BioFragment mBioFragment;
    /**
     * The songs tab is a plain inflated view added to the content frame, not a fragment, so it is
     * tracked apart from the fragment fields.
     */
    private View mSongsView;

    private View mView = null;
    private ViewPager mContestantCarousel = null;
    private ContestantPagerAdapter mPagerAdapter = null;

    private View mLoadingView = null;
    private TextView mLoadingViewTitle = null;
    private TextView mLoadingViewMessage = null;
    private View mNoContentView = null;
    private ContestantJson mSelectedContestant = null;
    /**
     * -1 means no contestant has been chosen yet; the checks elsewhere test for > -1 before
     * indexing mContestants.
     */
    private int mSelectedContestantIndex = -1;
    private TextView mContestantName = null;
    private TextView mTeamName = null;
    /**
     * A String.format pattern taking the judge name, read from the strings config in onCreateView.
     */
    private String mTeamPrefix = null;

    private View mVideosTabButton = null;
    private View mSongsTabButton = null;
    private View mTwitterTabButton = null;
    private View mInstagramTabButton = null;
    private View mVoteTabButton = null;
    private View mProfileTabButton = null;

    private static final int NUMBER_OF_AVATARS = 4;

    /**
     * doUpdateContestants can replace this with a fixed-size Arrays.asList view; sortContestants
     * swaps it for a fresh ArrayList when an activity is attached.
     */
    private List<ContestantJson> mContestants = new ArrayList<>();

    private FrameLayout mContestantContentFrame;
    /**
     * Forces setContestantByIndex to run even when the index has not changed. It is set when a
     * reload puts a different id at the selected index, or when a favourite is toggled, and it is
     * cleared as soon as setContestantByIndex consumes it.
     */
    private boolean mInvalidateIndex = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Boolean mRefreshing = false;

    private RecyclerView mSongsGrid = null;
    private SongsAdapter mSongsAdapter = null;
    /**
     * Created on the first play click by setupPlayer and set back to null by cleanUpPlayer and
     * onStop, so any method touching it must run after setupPlayer or check for null.
     */
    private MediaPlayer mPlayer;
    /**
     * True whenever nothing is playing: before the first play, after a pause, after completion and
     * after cleanup.
     */
    private boolean mPlayerPaused = true;
    /**
     * URL that is actually playing, or null while paused or stopped; song holders read it through
     * getPlayingUrl to draw their buttons.
     */
    private String mCurrentPlayingSong;
    /**
     * URL picked by the latest play click. It can be set before playback starts, while
     * prepareAsync is still running.
     */
    private String mCurrentSong;

    /**
     * Key prefix for per-contestant favourite flags in the activity preferences; contestant id 12
     * gives the key "CONTESTANT_PREF_12".
     */
    public static final String CONTESTANTS_PREFS = "CONTESTANT_PREF_";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Clears the activity title while this tab is shown.
        getActivity().setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the analytics views that onPause ended: first the contestant view, then the tab
        // view. The end call before the tab start closes any tab view still open.
        if(mSelectedContestant != null) {
            AppAnalytics.getInstance().startContestantsView(mSelectedContestant.id,mSelectedContestant.name);
        }
        String tab_name = readableTabName(mCurrentTab);
        if(!tab_name.isEmpty() && mSelectedContestant != null) {
            AppAnalytics.getInstance().endContestantsTabView();
            AppAnalytics.getInstance().startContestantsTabView(mSelectedContestant.id,mSelectedContestant.name,tab_name);
        }
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        // Voting callbacks only reach this fragment while it is resumed; onPause removes the
        // listener again.
        VotingController.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        // Closes the tab view before the contestant view, the reverse of the order in which
        // onResume opened them.
        AppAnalytics.getInstance().endContestantsTabView();
        AppAnalytics.getInstance().endContestantsView();
        // MediaPlayer throws IllegalStateException when isPlaying or pause is called in a state
        // that does not allow it. The error is logged and swallowed so that the listener removal
        // and super.onPause below still run.
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }catch (IllegalStateException e){
            Log.debug(this.getClass(), "#$# error : "+e.getMessage());
        }
        VotingController.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getLayoutId reports.
        View view = inflater.inflate(R.layout.tab_contestants_outer, container, false);
        AppUtils.updateNextShowBanner(view);
        mContestantName = (TextView) view.findViewById(R.id.contestant_name);
        mTeamName = (TextView) view.findViewById(R.id.team_name);

        // Read once per view, so a strings config change only takes effect the next time the view
        // is created.
        mTeamPrefix = StringsConfig.getInstance().getJson().stringContestantTeamPrefix;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mView = view;
        mLoadingView = mView.findViewById(R.id.loading_view);
        mLoadingViewTitle = (TextView) mView.findViewById(R.id.text_heading);
        // The loading texts are optional in the layout, so each is set only when its view exists.
        if (mLoadingViewTitle != null ) {
            mLoadingViewTitle.setText(StringsConfig.getInstance().getJson().votingLoadingHeader);
        }
        mLoadingViewMessage = (TextView) mView.findViewById(R.id.text_subtitle_1);
        if (mLoadingViewMessage != null ) {
            mLoadingViewMessage.setText(StringsConfig.getInstance().getJson().votingLoadingText);
        }
        mNoContentView = mView.findViewById(R.id.no_content_view);

        mContestantContentFrame = (FrameLayout) mView.findViewById(R.id.contestant_content_frame);

        mContestantCarousel = (ViewPager) mView.findViewById(R.id.contestant_carousel);
        if (mContestantCarousel != null) {
            // With an offscreen limit of 5, up to five pages on each side of the current one stay
            // created, so nearby avatars do not need rebuilding while swiping.
            mPagerAdapter = new ContestantPagerAdapter(getActivity());
            mContestantCarousel.setAdapter(mPagerAdapter);
            mContestantCarousel.setOffscreenPageLimit(5);
            mPagerAdapter.setListener(this);

            // The page margin is negative so that pages are packed closer than a full width and
            // the neighbouring avatars show beside the centred one. For example, with a 1080 px
            // screen, a 300 px avatar and a 60 px margin, margin is 720, and when the pager spans
            // the screen each page starts 1080 - 720 = 360 px after the previous one.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int avatarSize = getActivity().getResources().getDimensionPixelOffset(R.dimen.contestant_avatar_width);
            int margin_width = getResources().getDimensionPixelSize(R.dimen.contestant_margin);
            int margin = screenWidth - avatarSize - margin_width;

            mContestantCarousel.setPageMargin(-margin);
            mContestantCarousel.setPageTransformer(true, new ContestantPageTransformer());
            mContestantCarousel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The labels are set first, then the selection is made, which also restarts
                    // the contestant analytics view and refreshes the open tab.
                    updateContestant(position);
                    setContestantView(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });
            // Swap the pager's private scroller for one with a fixed scrolling speed
            try {
                // If the private field cannot be found or set, the exception is ignored and the
                // pager keeps its default scroller and speed.
                Interpolator sInterpolator  = new LinearInterpolator();
                Field mScroller;

                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);

                FixedSpeedScroller scroller = new FixedSpeedScroller( mContestantCarousel.getContext() , sInterpolator);
                mScroller.set(mContestantCarousel,scroller);
            }
            catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            }
        }

        // Registered here and removed in onDestroyView, so contestant updates are only handled
        // while this view exists.
        ContestantsController.getInstance().addListener(this);
        // Tectonic always requests contestants from the controller. DrariVex reads the vote
        // engine's list when contestants are sourced from it, and otherwise requests them. Any
        // other engine type starts no load here.
        if(VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic) {
            ContestantsController.getInstance().doRequestUpdateContestants();
        } else if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.DrariVex) {
            if( SharedConfig.getInstance().getSharedConfigJson().contestantsSourcedFromVoteEngine) {
                updateContestantsOnUiThread();
            } else {
                ContestantsController.getInstance().doRequestUpdateContestants();
            }
        }

        // addTabs must run first because selectDefaultTab looks at the tab buttons it finds. At
        // this point no contestant is usually selected yet, so the first child is created with a
        // null contestant and gets the real one on the first selection.
        addTabs();
        selectDefaultTab();
    }

    private class ContestantComparator implements Comparator<ContestantJson> {
        @Override
        public int compare(ContestantJson left, ContestantJson right) {
            return left.name.compareTo(right.name);
        }
    }

    /**
     * Ignores positions outside the list. For a valid position it closes the previous contestant
     * analytics view, opens one for the new contestant, and hands off to setContestantByIndex.
     */
    private void setContestantView(int position) {
        if (position < mContestants.size() && position >= 0) {
            ContestantJson c = mContestants.get(position);
            if(c != null) {
                AppAnalytics.getInstance().endContestantsView();
                AppAnalytics.getInstance().startContestantsView(c.id,c.name);
            }
            setContestantByIndex(position);
        }
    }

    /**
     * Acts only when the index differs from the current one or mInvalidateIndex is set. It is
     * reached from setContestantView and so calls back into it; that nested call returns at once
     * because by then the index already matches and the flag is cleared. Callers in this file pass
     * positions that setContestantView has already bounds-checked.
     */
    public void setContestantByIndex(int contestantIndex) {
        if ((contestantIndex != mSelectedContestantIndex) || mInvalidateIndex) {
            mInvalidateIndex = false;
            // Indexes at or past the list size are ignored, which covers an empty list.
            if (mContestants != null && contestantIndex < mContestants.size()) {
                SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
                mSelectedContestantIndex = contestantIndex;
                    if (mContestants != null && !mContestants.isEmpty()) {
                        // initial_setup becomes true when a contestant was already selected, so
                        // the default tab is chosen only on the very first selection; later swipes
                        // keep whatever tab is open.
                        boolean initial_setup = false;
                        if(mSelectedContestant != null ) {
                            initial_setup = true;
                        }
                        mSelectedContestant = mContestants.get(mSelectedContestantIndex);
                        setContestantView(mSelectedContestantIndex);
                        updateContestant(mSelectedContestantIndex);
                        if(!initial_setup)
                            selectDefaultTab();
                        // Falls back to the default tab when the open Twitter or Instagram tab is
                        // disabled for the new contestant.
                        if(updateTabs())
                            selectDefaultTab();
                        // Only the first non-null child in this chain is refreshed; since
                        // selectNavItem leaves at most one set, that is the child of the open tab.
                        if (mSocialFragment != null) {
                            mSocialFragment.updateContestantView(mSelectedContestant);
                        }
                        else if (mInstagramFragment != null) {
                            mInstagramFragment.setContestantJson(mSelectedContestant);
                        }
                        else if (mBioFragment != null) {
                            mBioFragment.updateContestantView(mSelectedContestant);
                        }
                        else if (mVoteFragment != null) {
                            mVoteFragment.setOverrideContestant(mContestants.get(mSelectedContestantIndex));
                            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
                        } else if (mVideoFragment != null ) {
                            mVideoFragment.setContestant(mSelectedContestant);
                            mVideoFragment.updateContestantView(mSelectedContestant);
                        } else  if (mSongsView != null ) {
                            // The song list is cleared and refilled with the new contestant's
                            // songs, so cards from the previous contestant do not stay in the
                            // list.
                            if(mSelectedContestant != null ) {
                                mSongsAdapter.emptyAllSongItems();
                                mSongsAdapter.updateSongItems(mContestants.get(mSelectedContestantIndex).songs);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Enables or dims the Twitter button to match the selected contestant's twitter_enabled flag
     * and returns true when the open tab is no longer allowed. With no contestant or no data,
     * nothing changes and false is returned. The Instagram button's look is not changed here; only
     * the open-tab check covers Instagram.
     */
    private boolean updateTabs() {
        boolean resetToDefaultTab = false;
        if(mSelectedContestant != null && mSelectedContestant.data != null) {
            if (mTwitterTabButton != null ) {
                boolean enabled = mSelectedContestant.data.twitter_enabled;
                mTwitterTabButton.setEnabled(enabled);
                if(enabled) {
                    mTwitterTabButton.setAlpha(1f);
                    // An enabled button keeps its active or inactive drawable according to whether
                    // it is currently selected.
                    mTwitterTabButton.setBackgroundResource(
                            mTwitterTabButton.isSelected() ? R.drawable.contestant_tab_item_active : R.drawable.contestant_tab_item_inactive);
                } else {
                    mTwitterTabButton.setAlpha(0.5f);
                    // A disabled Twitter button is half transparent on an opaque black background.
                    mTwitterTabButton.setBackgroundColor(0xFF000000);
                }
            }
            // && binds tighter than ||, so this is two separate cases: Twitter open but disabled,
            // or Instagram open but disabled.
            if(mCurrentTab == ContestantNavbarButton.TWITTER && !mSelectedContestant.data.twitter_enabled ||
                    (mCurrentTab == ContestantNavbarButton.INSTAGRAM && !mSelectedContestant.data.instagram_enabled))
                resetToDefaultTab = true;
        }
        return resetToDefaultTab;
    }

    /**
     * Updates only the name and team labels for a position, without changing the selection.
     * Positions at or past the list size are ignored. When the contestant has no team or judge,
     * the team label keeps its earlier text.
     */
    private void updateContestant(int position) {
        if (position < mContestants.size() ) {
            ContestantJson contestant = mContestants.get(position);
            if (mContestantName != null ) {
                mContestantName.setText(contestant.name);
            }
            if(mTeamName != null && contestant.team != null && contestant.team.judge != null) {
                // With a prefix of "Team %s" and a judge of "Blue", the label reads "Team Blue".
                mTeamName.setText(String.format(mTeamPrefix, contestant.team.judge));
            }
        }
  }

    @Override
    public void onDestroyView() {
        ContestantsController.getInstance().removeListener(this);
        // The songs view belongs to the old frame, so it is inflated again for the next view.
        mSongsView = null;
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_contestants_outer;
    }

    /**
     * Finds the six tab buttons, wires each click to selectNavItem with its constant, and then
     * draws all of them as unselected. The Twitter and vote ids point at image views directly; the
     * other four are containers holding an icon.
     */
    private void addTabs() {
        if (mView != null) {
            mInstagramTabButton = mView.findViewById(R.id.instagram_tab_container);
            mTwitterTabButton = (ImageView) mView.findViewById(R.id.ic_tab_twitter);
            mVideosTabButton = mView.findViewById(R.id.videos_tab_container);
            mSongsTabButton = mView.findViewById(R.id.songs_tab_container);
            mVoteTabButton = (ImageView) mView.findViewById(R.id.ic_tab_vote);
            mProfileTabButton = mView.findViewById(R.id.profile_tab_container);
            if (mVideosTabButton != null) {
                mVideosTabButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectNavItem(ContestantNavbarButton.VIDEOS);
                    }
                });
            }
            if (mSongsTabButton != null) {
                mSongsTabButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectNavItem(ContestantNavbarButton.SONGS);
                    }
                });
            }
            if (mInstagramTabButton != null) {
                mInstagramTabButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectNavItem(ContestantNavbarButton.INSTAGRAM);
                    }
                });
            }
            if (mTwitterTabButton != null) {
                mTwitterTabButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectNavItem(ContestantNavbarButton.TWITTER);
                    }
                });
            }
            if (mProfileTabButton != null) {
                mProfileTabButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectNavItem(ContestantNavbarButton.BIO);
                    }
                });
            }
            if (mVoteTabButton != null) {
                mVoteTabButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectNavItem(ContestantNavbarButton.VOTE);
                    }
                });
            }
            deselectTabs();
        }
    }

    /**
     * Songs are preferred when the songs tab is visible in the layout; otherwise videos is opened.
     * If neither button exists, nothing is selected.
     */
    private void selectDefaultTab() {
        if( mSongsTabButton != null && mSongsTabButton.getVisibility() == View.VISIBLE ) {
            selectNavItem(ContestantNavbarButton.SONGS);
        } else if( mVideosTabButton != null ){
            selectNavItem(ContestantNavbarButton.VIDEOS);
        }
    }

    /**
     * Draws every tab as unselected. For videos, songs, Instagram and profile, the
     * blacken_contestant_tabs_when_unselected resource picks between a dark rounded background
     * with a half-faded icon and fading the whole container. Twitter keeps its black disabled look
     * when the contestant has Twitter off, and vote always gets the inactive drawable.
     */
    private void deselectTabs() {
        if( mVoteTabButton != null) {
            mVoteTabButton.setSelected(false);
            mVoteTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
        }
        if (mVideosTabButton != null) {
            mVideosTabButton.setSelected(false);
            if(getResources().getBoolean(R.bool.blacken_contestant_tabs_when_unselected)) {
                mVideosTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
                View v = mVideosTabButton.findViewById(R.id.ic_tab_videos);
                if(v != null) { v.setAlpha(0.5f); }
            } else {
                mVideosTabButton.setAlpha(0.5f);
            }
        }
        if (mSongsTabButton != null) {
            mSongsTabButton.setSelected(false);
            if(getResources().getBoolean(R.bool.blacken_contestant_tabs_when_unselected)) {
                mSongsTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
                View v = mSongsTabButton.findViewById(R.id.ic_tab_songs);
                if(v != null) { v.setAlpha(0.5f); }
            } else {
                mSongsTabButton.setAlpha(0.5f);
            }
        }
        if (mTwitterTabButton != null) {
            mTwitterTabButton.setSelected(false);
            if (mSelectedContestant != null && mSelectedContestant.data != null && mSelectedContestant.data.twitter_enabled) {
                mTwitterTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
            } else {
                mTwitterTabButton.setBackgroundColor(0xFF000000);
            }
        }
        if (mInstagramTabButton != null) {
            mInstagramTabButton.setSelected(false);
            if(getResources().getBoolean(R.bool.blacken_contestant_tabs_when_unselected)) {
                mInstagramTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
                View v = mInstagramTabButton.findViewById(R.id.ic_tab_instagram);
                if(v != null) { v.setAlpha(0.5f); }
            } else {
                mInstagramTabButton.setAlpha(0.5f);
            }
        }
        if (mProfileTabButton != null) {
            mProfileTabButton.setSelected(false);
            if(getResources().getBoolean(R.bool.blacken_contestant_tabs_when_unselected)) {
                mProfileTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
                View v = mProfileTabButton.findViewById(R.id.ic_tab_profile);
                if(v != null) { v.setAlpha(0.5f); }
            } else {
                mProfileTabButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * Each of the six constants maps to a non-empty name; the empty default would only remain for
     * a constant without a case, and callers skip analytics when it is empty.
     */
    private String readableTabName(ContestantNavbarButton button) {
        String s = "";
        switch(button) {
            case BIO:
                s = "bio";
                break;
            case VIDEOS:
                s = "videos";
                break;
            case VOTE:
                s = "vote";
                break;
            case SONGS:
                s = "songs";
                break;
            case INSTAGRAM:
                s = "instagram";
                break;
            case TWITTER:
                s = "twitter";
                break;
        }
        return s;
    }

    /**
     * Does nothing until the view and content frame exist. A new child is created only when the
     * chosen tab's reference is null; choosing the open tab again only restyles the buttons and
     * updates the child. All cases share one transaction, which is committed after the switch, and
     * analytics are restarted for the chosen tab.
     */
    private void selectNavItem(ContestantNavbarButton button) {
        if (mView != null && mView.findViewById(R.id.contestant_content_frame) != null) {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            mCurrentTab = button;
            switch (button) {
                case VOTE:
                    if (mVoteFragment == null) {
                        // Clears every other child reference and the frame's views before the new
                        // fragment replaces whatever the frame held.
                        destroyAllFragments();
                        mVoteFragment = new VoteFragment();
                        ft.replace(R.id.contestant_content_frame, mVoteFragment);
                    }
                    deselectTabs();
                    if (mVoteTabButton != null) {
                        mVoteTabButton.setSelected(true);
                        mVoteTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
                    }
                    if (mVoteFragment != null && mContestants != null) {
                        // The override is set only for an index inside the list, but the vote view
                        // is refreshed either way.
                        if(mSelectedContestantIndex > -1 && mSelectedContestantIndex<mContestants.size())
                            mVoteFragment.setOverrideContestant(mContestants.get(mSelectedContestantIndex));
                        mVoteFragment.updateView(VoteRefresh.RefreshContestants);
                        // Tells the vote fragment to hide its own contestant carousel.
                        mVoteFragment.setContestantCarouselVisible(false);
                    }
                    break;
                case BIO:
                    if (mBioFragment == null) {
                        destroyAllFragments();
                        mBioFragment = new BioFragment();
                        mBioFragment.updateContestantView(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mBioFragment);
                    }
                    deselectTabs();
                    if (mProfileTabButton != null) {
                        mProfileTabButton.setSelected(true);
                        mProfileTabButton.setAlpha(1f);
                        View v = mProfileTabButton.findViewById(R.id.ic_tab_profile);
                        if(v != null) { v.setAlpha(1f); }
                        mProfileTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
                    }
                    break;
                case VIDEOS:
                    // Only the videos tab stops song playback, and it does so even when videos is
                    // already open; the other tabs leave a playing preview running.
                    cleanUpPlayer();

                    if (mVideoFragment == null) {
                        destroyAllFragments();
                        mVideoFragment = CategoryMaterialFragment.newInstance(true);
                        Bundle bundle = new Bundle();
                        // Puts the contestant mode flag into the child's arguments.
                        bundle.putBoolean("EXTRA_CONTESTANT_MODE", true);
                        mVideoFragment.setArguments(bundle);
                        mVideoFragment.setContestant(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mVideoFragment);
                    }
                    deselectTabs();
                    if (mVideosTabButton != null) {
                        mVideosTabButton.setSelected(true);
                        mVideosTabButton.setAlpha(1f);
                        View v = mVideosTabButton.findViewById(R.id.ic_tab_videos);
                        if(v != null) { v.setAlpha(1f); }
                        mVideosTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
                    }
                    break;
                case SONGS:
                    // Songs are shown as a view added straight to the frame, not as a fragment.
                    // The transaction therefore only removes the outgoing fragment for this case,
                    // and destroyAllFragments removes the view through removeAllViews.
                    if (mSongsView == null){
                        // The outgoing fragment is removed through the transaction, while
                        // destroyAllFragments clears the frame's views and the child references.
                        Fragment current = manager.findFragmentById(R.id.contestant_content_frame);
                        if (current != null) {
                            ft.remove(current);
                        }
                        destroyAllFragments();

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        mSongsView = inflater.inflate(R.layout.frag_songs_material ,  mContestantContentFrame, false);
                        mSongsAdapter = new SongsAdapter(this);
                        // A non-null selected contestant implies mSelectedContestantIndex points
                        // into mContestants, since both are set together in setContestantByIndex.
                        if(mSelectedContestant != null ) {
                            mSongsAdapter.emptyAllSongItems();
                            mSongsAdapter.updateSongItems(mContestants.get(mSelectedContestantIndex).songs);
                        }
                        mSongsGrid = (RecyclerView) mSongsView.findViewById(R.id.category_recycler_view);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        mSongsGrid.setLayoutManager(layoutManager);
                        mSongsGrid.setAdapter(mSongsAdapter);

                        mSwipeRefreshLayout = (SwipeRefreshLayout) mSongsView.findViewById(R.id.swipe_to_refresh_category_view);
                        // The refresh listener does nothing and the layout is disabled, so pulling
                        // down on the song list starts no refresh.
                        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                            }
                        });
                        mSwipeRefreshLayout.setEnabled(false);
                        // Added straight to the frame without the transaction, so it appears at
                        // once and is removed by removeAllViews rather than by the fragment
                        // manager.
                        mContestantContentFrame.addView(mSongsView);
                    }
                    deselectTabs();
                    if (mSongsTabButton != null) {
                        mSongsTabButton.setSelected(true);
                        mSongsTabButton.setAlpha(1f);
                        View v = mSongsTabButton.findViewById(R.id.ic_tab_songs);
                        if(v != null) { v.setAlpha(1f); }
                        mSongsTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
                    }
                    break;
                case INSTAGRAM:
                    if (mInstagramFragment == null) {
                        destroyAllFragments();
                        mInstagramFragment = new InstagramFragment();
                        mInstagramFragment.setContestantJson(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mInstagramFragment);
                    }
                    deselectTabs();
                    if (mInstagramTabButton != null) {
                        mInstagramTabButton.setSelected(true);
                        mInstagramTabButton.setAlpha(1f);
                        View v = mInstagramTabButton.findViewById(R.id.ic_tab_instagram);
                        if(v != null) { v.setAlpha(1f); }
                        mInstagramTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
                    }
                    break;
                case TWITTER:
                    if (mSocialFragment == null) {
                        destroyAllFragments();
                        mSocialFragment = new SocialFragment(true, false);
                        mSocialFragment.setContestant(mSelectedContestant);
                        ft.replace(R.id.contestant_content_frame, mSocialFragment);
                    }
                    deselectTabs();
                    if (mTwitterTabButton != null) {
                        mTwitterTabButton.setSelected(true);
                        mTwitterTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
                    }
                    break;
            }

            // The transaction is committed only while the activity is alive.
            // commitAllowingStateLoss lets the commit go ahead even after the activity has saved
            // its state.
            if (getActivity() != null && !getActivity().isFinishing()) {
                ft.commitAllowingStateLoss();
            }

            // Closes the previous tab analytics view and opens one for the chosen tab and
            // contestant.
            String tab_name = readableTabName(button);
            if(!tab_name.isEmpty() && mSelectedContestant != null) {
                AppAnalytics.getInstance().endContestantsTabView();
                AppAnalytics.getInstance().startContestantsTabView(mSelectedContestant.id,mSelectedContestant.name,tab_name);
            }
        }
    }

    /**
     * Drops every child reference and clears the frame's views. The fragments themselves are
     * detached by the caller's transaction through replace or remove, not here.
     */
    private void destroyAllFragments() {
        mSocialFragment = null;
        mInstagramFragment = null;
        mBioFragment = null;
        mVoteFragment = null;
        mVideoFragment = null;
        if( mContestantContentFrame != null ) {
            mContestantContentFrame.removeAllViews();
        }
        mSongsView = null;
    }


    /**
     * Passes a Twitter sign-out to the social fragment, but only while the Twitter tab's fragment
     * exists.
     */
    public void onTwitterSignOut() {
        if (mSocialFragment != null) {
            mSocialFragment.onSignOut();
        }
    }

    /**
     * The passed array is not used; doUpdateContestants reads the list from the controller again
     * after switching to the UI thread.
     */
    @Override
    public void handleContestantsUpdated(ContestantJson[] contestants) {
        updateContestantsOnUiThread();
    }

    /**
     * When no activity is attached, the update is dropped; the next onViewCreated starts a new
     * load.
     */
    private void updateContestantsOnUiThread() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdateContestants();
                }
            });
        }
    }

    @Override
    public void handleContestantsUpdateFailed() {
        // The no-content view and the network dialog appear only when there is no connection;
        // other failures leave the loading view as it is.
        if (!Utils.hasInternet()) {
            MainActivityBase.sInstance.showNoNetworkConnectionDialog();
            if (mNoContentView != null && mLoadingView != null) {
                mNoContentView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds mContestants from the controller, or from the vote engine when contestants are
     * sourced from it; the vote engine path runs even when the controller returns null. The list
     * is ordered and given to the pager, and the loading and no-content views are hidden. It then
     * reselects the current index if it is still in range, or the first contestant otherwise.
     */
    private void doUpdateContestants() {
        Log.debug(this.getClass(), "#$# about to get contestants ... ");
        ContestantJson[] contestants = ContestantsController.getInstance().getContestants();
        if (SharedConfig.getInstance().getSharedConfigJson().contestantsSourcedFromVoteEngine) {
            mContestants = VotingController.getInstance().generateCompleteContestantList(contestants);
            sortContestants();
        } else {
            if (contestants != null) {
                // A null array from the controller leaves the previous list in place.
                mContestants = Arrays.asList(contestants);
                sortContestants();
            }
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.updateContestants(mContestants);
            mPagerAdapter.notifyDataSetChanged();
            if (mLoadingView != null && mNoContentView != null) {
                mLoadingView.setVisibility(View.GONE);
                mNoContentView.setVisibility(View.GONE);
            }
        }

        if (mContestants != null && !mContestants.isEmpty() ) {
            if( mSelectedContestantIndex > -1 && mSelectedContestantIndex< mContestants.size() ) {
                // If another contestant now sits at the selected index, for example id 9 moved
                // into slot 2 where id 7 used to be after a favourite change, the flag makes
                // setContestantByIndex run again for the same index.
                if (mSelectedContestant != null && mSelectedContestant.id != mContestants.get(mSelectedContestantIndex).id) {
                    mInvalidateIndex = true;
                }
                updateContestant(mSelectedContestantIndex);
                setContestantView(mSelectedContestantIndex);
            } else {
                // With no valid previous selection (index -1 or past the new size), the first
                // contestant is selected.
                setContestantView(0);
            }
        }
    }

    @Override
    public void handleInitCompleted() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if( SharedConfig.getInstance().getSharedConfigJson().contestantsSourcedFromVoteEngine) {
            updateContestantsOnUiThread();
        }
    }

    @Override
    public void handleInitFailed(int error) {
        // An init failure refreshes the vote view without reloading contestants.
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleInitNotRegisterd() {
        // Even when not registered, a vote-engine-sourced contestant list is still loaded.
        if( SharedConfig.getInstance().getSharedConfigJson().contestantsSourcedFromVoteEngine) {
            updateContestantsOnUiThread();
        }
    }

    @Override
    public void handleInitLimitReached() {}

    @Override
    public void handleVotesLeftChanged(int votes_left) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleLockedVotesChanged(int locked_votes) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleBroadcastLiveMsgChanged(String msg) {}

    @Override
    public void handleBroadcastVotingOpenStateChanged(boolean voting_open) {
        // Whether voting is open can change what the vote fragment shows per contestant, so its
        // contestants are refreshed.
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void handleBroadcastVotingVisibleStateChanged(boolean voting_visible) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void handleBroadcastVotesAvailableChanged() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleBroadcastContestantsUpdated() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.RefreshContestants);
        }
    }

    @Override
    public void handleBroadcastDevicesPerIdUpdated() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleBroadcastAdsEnabledChanged(boolean ads_enabled) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVoteCompleted(String contestant_name, String iab_order_id) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVoteFailedWithMessage(String message, int error_code, int contestant_id, String contestant_name, String iab_order_id) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleVoteTimedOut(int seconds_since_started) {}

    @Override
    public void handleRegisteringInProgress() {}

    @Override
    public void handleRegistrationLoginOK() {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleRegistrationLoginFailed(String message) {
        if (mVoteFragment != null) {
            mVoteFragment.updateView(VoteRefresh.DontRefreshContestants);
        }
    }

    @Override
    public void handleReportCompleted() {}

    @Override
    public void handleReportFailed(String message, int error_code) {}

    // Orders contestants as winners first, then favourites, then the rest
    private void sortContestants() {
          if(getActivity() != null && mContestants != null) {
              List<ContestantJson> favs = new ArrayList<>();
              List<ContestantJson> non_favs = new ArrayList<>();
              List<ContestantJson> winners = new ArrayList<>();
              for(int i = 0; i<mContestants.size(); i++) {
                  int id = mContestants.get(i).id;
                  if(id>0) {
                      if(mContestants.get(i).data.winner) {
                          winners.add(mContestants.get(i));
                      } else {
                          // Favourites are read from the activity's private preferences under
                          // CONTESTANTS_PREFS plus the id, and default to not favourite.
                          SharedPreferences contestantPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                          boolean fav = contestantPrefs.getBoolean(CONTESTANTS_PREFS + id, false);
                          if(fav) {
                              favs.add(mContestants.get(i));
                          } else {
                              non_favs.add(mContestants.get(i));
                          }
                      }
                  }
              }
              // A fresh ArrayList replaces any fixed-size Arrays.asList view, sized to the old
              // list.
              mContestants = new ArrayList<>(mContestants.size());
              mContestants.addAll(winners);
              mContestants.addAll(favs);
              mContestants.addAll(non_favs);
          }
    }

    @Override
    public void onClickContestant(int position) {
        // update item at top of carousel
        mContestantCarousel.setCurrentItem(position,true);
    }

    @Override
    public void changeContestantOrder(int order) {
    }

    @Override
    public void onClickFavourite(int id,boolean keepFocus) {
        // update mSelectedContestantIndex & mSelectedContestant to point at new spot
        mInvalidateIndex = true;
        // Reloads and reorders the list so the toggled favourite moves to its new group; the flag
        // makes the reselection at the current index go ahead even though the index is the same.
        doUpdateContestants();


        // With keepFocus set, the carousel follows the toggled contestant to its new position; if
        // no contestant has that id, it stays where it is.
        if(keepFocus) {
            for (int i = 0; i < mContestants.size(); i++) {
                if (mContestants.get(i).id == id) {
                    mContestantCarousel.setCurrentItem(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public int getSelectedContestantIndex() {
        // Lets the pager adapter tell which page is currently selected; -1 until the first
        // selection.
        return mSelectedContestantIndex;
    }

    @Override
    public void onItemITunesClick(ContestantJson.ContestantSong songItem) {
        // Only http and https URLs are opened, through an ACTION_VIEW intent; other schemes and
        // empty values are ignored.
        if(getActivity() != null && songItem.song_itunes_url != null && !songItem.song_itunes_url.isEmpty() &&
                (songItem.song_itunes_url.startsWith("http://") || songItem.song_itunes_url.startsWith("https://"))) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(songItem.song_itunes_url)));
        }
    }

    @Override
    public String getPlayingUrl() {
        return mCurrentPlayingSong;
    }

    @Override
    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void onPlayerError(MediaPlayer mp, int what, int extra) {
        Log.debug(this.getClass(), "#$# onError() : " + what + " " + extra);
        String message = "MediaPlayer onError: what:" + what + " extra:" + extra;
        Exception e = new Exception(message);
        AppAnalytics.getInstance().onHandledException(e);
        cleanUpPlayer();
    }

    @Override
    public void onPlayerCompletion() {
        mPlayerPaused = true;
    }

    @Override
    public boolean onItemPlayPauseClick(ContestantJson.ContestantSong songItem) {
        Log.debug(this.getClass(), "#$# play/pause click");
        // Makes sure mPlayer exists before any branch below uses it.
        setupPlayer();

        //logic for playing/pausing music
        if (mCurrentSong == null) {
            Log.debug(this.getClass(), "#$# mCurrentSong was null, so setting it");
            mCurrentSong = songItem.preview_url;
            mPlayerPaused = false;
        } else if (!mCurrentSong.isEmpty()) {
            Log.debug(this.getClass(), "#$# mCurrentSong not empty");
            if (mCurrentSong.equalsIgnoreCase(songItem.preview_url)) {
                Log.debug(this.getClass(), "#$# play/pause");
                try {
                    if (mPlayer.isPlaying()) {
                        Log.debug(this.getClass(), "#$# isPlaying()");
                        mCurrentPlayingSong = null;
                        mPlayer.pause();
                        mPlayerPaused = true;
                        return true;
                    } else {
                        // Not playing and not paused with no current URL means prepareAsync is
                        // still running; nothing is done and false is returned.
                        if (mPlayerPaused) {
                            Log.debug(this.getClass(), "#$# player is paused");
                            mCurrentPlayingSong = mCurrentSong;
                            mPlayer.start();
                            mPlayerPaused = false;
                        } else if (mCurrentPlayingSong != null) {
                            Log.debug(this.getClass(), "#$# player reset as clicked play/pause quickly");
                            cleanUpPlayer();
                            return true;
                        }
                    }
                }catch (IllegalStateException e){
                    Log.debug(this.getClass(), "#$# Tried isPlaying() or pause() or start() when bad time. "+e.getMessage());
                    cleanUpPlayer();
                }
                return mPlayerPaused;
            } else {
                Log.debug(this.getClass(), "#$# mCurrentSong not same as clicked songItem");
                // The visible cards are reset directly and the adapter rebinds the rest, so no
                // other card keeps showing a pause button.
                pauseSongItems();
                mSongsAdapter.notifyDataSetChanged();
                mCurrentSong = songItem.preview_url;
                mPlayerPaused = false;
            }
        }
        // mCurrentPlayingSong is set as soon as preparation has started; onPrepared sets it again
        // when playback begins.
        if (preparePlayer()) {
            mCurrentPlayingSong = mCurrentSong;
        }
        Log.debug(this.getClass(), "#$# onItemPlayPauseClick() returning : "+mPlayerPaused);
        return mPlayerPaused;
    }

    /**
     * Resets the player and loads the current URL, then starts asynchronous preparation;
     * onPrepared from setupPlayer starts playback. It needs mPlayer to exist, which
     * onItemPlayPauseClick ensures. Every failure path reports the error, releases the player and
     * returns false.
     */
    private boolean preparePlayer() {
        Log.debug(this.getClass(), "#$# preparePlayer()");
        boolean result = false;
        if(mCurrentSong != null && !mCurrentSong.isEmpty()) {
            Uri myUri = Uri.parse(mCurrentSong);
            if (getActivity() != null &&
                    getActivity().getApplicationContext() != null) {
                try {
                    // reset returns a used player to the Idle state, which MediaPlayer requires
                    // before setDataSource.
                    mPlayer.reset();
                    mPlayer.setDataSource(getActivity(), myUri);
                }catch (Exception e){
                    Log.debug(this.getClass(), "#$# error setting dataSource. message : "+e.getMessage()+" , uri == "+myUri.toString());
                    AppAnalytics.getInstance().onHandledException(e);
                    cleanUpPlayer();
                    return false;
                }
                try {
                    mPlayer.prepareAsync();
                    result = true;
                }catch (IllegalStateException e) {
                    Log.debug(this.getClass(),"#$# tried prepareAsync in bad state"+e.getMessage());
                    cleanUpPlayer();
                    result = false;
                }
            } else {
                // This branch runs when there is no activity or application context to load the
                // URL with.
                Exception e = new Exception("URL for song item is not parseable");
                Log.debug(this.getClass(), "#$# error : "+e.getMessage());
                AppAnalytics.getInstance().onHandledException(e);
                cleanUpPlayer();
                result = false;
            }
        } else {
            Exception e = new Exception("URL for song item is null or empty");
            Log.debug(this.getClass(), "#$# error : "+e.getMessage());
            AppAnalytics.getInstance().onHandledException(e);
            cleanUpPlayer();
            result = false;
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is stopped, released and dropped, and all song state is cleared, so the next
        // play click starts from scratch with a new player.
        if(mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
            }catch (IllegalStateException e) {
            }
            mCurrentSong = null;
            mCurrentPlayingSong = null;
            mPlayerPaused = true;
            mPlayer = null;
        }
    }

    /**
     * Creates the player only once and reuses it until cleanUpPlayer or onStop drops it. When
     * preparation ends, the listener starts playback and marks the stored URL as playing.
     */
    private void setupPlayer() {
        if(mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.debug(this.getClass(), "#$# onPrepared()");
                    mPlayer.start();
                    mCurrentPlayingSong = mCurrentSong;
                    mPlayerPaused = false;
                }
            });
        }
    }

    /**
     * Clears all song state and releases the player; mPlayer ends up null whether or not the
     * release succeeds.
     */
    private void cleanUpPlayer() {
        Log.debug(this.getClass(), "#$# cleanUpPlayer()");
        mCurrentPlayingSong = null;
        mCurrentSong = null;
        mPlayerPaused = true;
        if(mPlayer != null ) {
            try {
                mPlayer.release();
            } catch(IllegalStateException e) {
                mPlayer = null;
            }
            mPlayer = null;
        }
    }

    /**
     * Resets the play buttons only on rows currently attached to the grid; every child is expected
     * to hold a SongCardHolder.
     */
    private void pauseSongItems() {
        if (mSongsGrid !=null) {
            for (int i=0;i<mSongsGrid.getChildCount();i++) {
                View child = mSongsGrid.getChildAt(i);
                if(child != null) {
                    SongCardHolder holder = (SongCardHolder) mSongsGrid.getChildViewHolder(child);
                    holder.resetPlayPauseButton();
                }
            }
        }
    }
}

/*
 * Drives the midweek screen. attachView picks either a swipeable pager (on tablets where a
 * resource flag enables it) or a list, and each server event passed to safeServerUpdate refreshes
 * the item pool of whichever adapter was built. When the event's state or id changes, a fixed
 * playalong controller chosen by the first poll's type is torn down and rebuilt inside a header
 * container, and later updates are forwarded to it. Taps on a list row or a pager page go through
 * selectItem, which opens a browser, an in-app HTML5 screen or a game screen depending on the
 * item's type. attachView must run before any server update, because the update path uses the
 * header views and the adapter that it sets up.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.MidweekListener;
import com.drarivex.game.ui.activities.GameActivity;
import com.drarivex.shared.engine.Utils;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Controller for displaying the midweek screen.
 */
public class GameMidweekController extends GameController implements MidweekListener, MidweekPagerAdapter.MidweekItemClickListener {

    private static final int REQUEST_FAILS_ALLOWED = 3;
    private static final int REQUEST_DELAY_SUCCESS = 3;
    /**
     * While true, selectItem ignores every tap. It is set through setLoading, which also shows or
     * hides the spinner.
     */
    private boolean mLoadingItem = false;
    private ListView mList;
    private MidweekListAdapter mListAdapter;
    private ViewPager mMidweekPager;
    private MidweekPagerAdapter mPagerAdapter;
    /**
     * Decided once in attachView. It selects which of mPagerAdapter and mListAdapter is created
     * and fed; the other one stays null.
     */
    private boolean mUsePager = false;
    private StatusPanelType mStatusStyle = StatusPanelType.NONE;
    private ProgressBar mSpinnerLoading;
    private RelativeLayout mFixedPlayalongHeader;
    private FrameLayout mFixedPlayalongContainer;
    /**
     * The playalong shown in the header for the current poll type. It is replaced only when the
     * event state or id changes, and is null when no playalong matches the poll type.
     */
    private GameController mFixedPlayalongController;

    public GameMidweekController(CommonGameListener parent) {
        super(parent);
    }

    /**
     * Stores the style and then asks the listener to refresh, and the listener can read the style
     * back through statusPanelType.
     */
    public void updateFriendsPanelStyle(StatusPanelType newStyle) {
        mStatusStyle = newStyle;
        mGameListener.updateFriendsPanelStyle(this);
    }

    @Override
    public StatusPanelType statusPanelType() {
        return mStatusStyle;
    }

    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        // The header is rebuilt only for the first event, a new state string or a new event id.
        // Updates within the same event skip straight to refreshing the items.
        if ((mLastEvent == null) || !mLastEvent.state.equals(result.state) || (mLastEvent.eventid != result.eventid)) {
            mGameListener.resetUsersAvatarBorder();
            mLastEvent = result;

            // The header starts hidden and is shown again only if a playalong is found below. An
            // event with no poll type hides the header but keeps any previous controller, which
            // still receives the update at the end of this method.
            mFixedPlayalongHeader.setVisibility(View.GONE);
            if(result.getPoll(0) != null
                    && result.getPoll(0).data != null
                    && result.getPoll(0).data.poll_type != null
                    && !result.getPoll(0).data.poll_type.isEmpty())
            {
                String midweek_poll_state = result.getPoll(0).data.poll_type;

                // The old controller is stopped, destroyed and its view detached before a new one
                // is looked up, so the container holds at most one playalong view.
                if(mFixedPlayalongController != null)
                {
                    mFixedPlayalongController.onStop();
                    mFixedPlayalongController.onDestroy();
                    if(mFixedPlayalongController.getView() != null)
                    {
                        mFixedPlayalongContainer.removeView(mFixedPlayalongController.getView());
                        mFixedPlayalongController.onDestroyView();
                    }
                    mFixedPlayalongController = null;
                }

                // The lookup result may be null, and in that case the header stays hidden and
                // nothing is added to the container.
                mFixedPlayalongController = PlayalongGameController.getInstance().findPlayalongForState(midweek_poll_state, getGameListener(), true);
                if(mFixedPlayalongController != null)
                {
                    mFixedPlayalongHeader.setVisibility(View.VISIBLE);
                    // Registering this controller as the midweek listener lets the playalong call
                    // back into this screen.
                    mFixedPlayalongController.setMidweekListener(this);
                    mFixedPlayalongController.setUseMidweekLayout(true);

                    mFixedPlayalongController.setMidweekOverrideState(PlayalongGameController.getInstance().getOverrideForMidweekState(midweek_poll_state));

                    // The controller is started before its view is read, because the view is only
                    // fetched with getView after start has run.
                    mFixedPlayalongController.start(getActivity().getLayoutInflater());

                    mFixedPlayalongContainer.addView(mFixedPlayalongController.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }

            }
        }

        // Items go to whichever adapter attachView built. Both adapters keep only known types and
        // rebuild their views from the array.
        if(mUsePager)
        {
            mPagerAdapter.updatePool(result.data.items);
        }
        else
        {
            mListAdapter.updatePool(result.data.items);
        }

        // Forwarding happens after the header work, so a freshly created controller receives the
        // same event it was chosen for.
        if(mFixedPlayalongController != null)
        {
            mFixedPlayalongController.serverUpdate(result);
        }
    }

    @Override
    public void userPressedHelp() {

    }

    @Override
    public void userPressedRestartGame() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Resuming only reaches the fixed playalong; onPause forwards nothing.
     */
    @Override
    public void onResume() {
        if(mFixedPlayalongController != null)
        {
            mFixedPlayalongController.onResume();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_midweek;
    }

    /**
     * Some views are looked up through mView and the header views through the passed view. The
     * header pair is assigned at the end.
     */
    @Override
    public void attachView(final View view) {
        setActivityTitle("");

        // Phones always get the list. Tablets use the pager only when the boolean resource is
        // true.
        if (Utils.isTablet()) {
            mUsePager = view.getResources().getBoolean(R.bool.midweek_playalong_tablet_pager);
        }

        mSpinnerLoading = (ProgressBar) mView.findViewById(R.id.spinner_loading);
        if (mSpinnerLoading != null)
            mSpinnerLoading.setVisibility(View.GONE);

        if (mUsePager) {
            mPagerAdapter = new MidweekPagerAdapter(getActivity());
            mMidweekPager = (ViewPager) mView.findViewById(R.id.midweek_pager);
            mMidweekPager.setAdapter(mPagerAdapter);
            // Keeps up to five pages alive on each side of the current one, so swiping back and
            // forth does not re-inflate them.
            mMidweekPager.setOffscreenPageLimit(5);
            mPagerAdapter.setListener(this);

            //handle clicks within space near pager
            final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
            final int touchSlop = vc.getScaledTouchSlop();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int avatarSize = getActivity().getResources().getDimensionPixelOffset(R.dimen.midweek_tablet_pizzaitem_header_width);
            int margin_width = getActivity().getResources().getDimensionPixelSize(R.dimen.midweek_pager_tablet_margin);
            // The negative margin makes pages overlap, so neighbouring pages show on screen. For
            // example, a 1280 px screen, a 400 px header width and an 80 px margin give margin
            // 800, and setPageMargin(-800) starts the next page 480 px from the current one's left
            // edge.
            int margin = screenWidth - avatarSize - margin_width;
            mMidweekPager.setPageMargin(-margin);

            final FrameLayout clickCatcher = (FrameLayout) mView.findViewById(R.id.click_catcher);
            // Tracks one gesture at a time. A touch that goes down and up inside the click catcher
            // and never moves more than touchSlop on either axis counts as a click on the pager.
            // Returning false leaves all swipe handling to the pager.
            mMidweekPager.setOnTouchListener(new View.OnTouchListener() {
                private float downX;
                private float downY;
                private boolean downInsideCatcher;
                private boolean upInsideCatcher;
                private boolean moved;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        moved = false;
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        // Raw screen coordinates are used so they can be compared with
                        // isViewContains, which measures the catcher with getLocationOnScreen.
                        downInsideCatcher = isViewContains(clickCatcher, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float deltaX = motionEvent.getRawX() - downX;
                        float deltaY = motionEvent.getRawY() - downY;

                        // Each axis is checked on its own. With a slop of 16, a move of 10 right
                        // and 20 down sets moved, because the vertical distance exceeds 16.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            moved = true;
                        }
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        upInsideCatcher = isViewContains(clickCatcher, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        if (moved == false && downInsideCatcher && upInsideCatcher) {
                            // The view here is the pager that received the touch, so this runs the
                            // pager's own click handling, not a page's item listener.
                            view.performClick();
                        }
                    }
                    return false;
                }
            });

            CirclePageIndicator circleIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
            circleIndicator.setViewPager(mMidweekPager);
            circleIndicator.setSnap(true);
            circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {

                }
            });
        } else {
            mListAdapter = new MidweekListAdapter(mView.getContext());
            mList = (ListView) mView.findViewById(R.id.list_items);
            mList.setAdapter(mListAdapter);

            // The list position is used directly as an index into the adapter's filtered pool.
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectItem(position);
                }
            });
        }

        // safeServerUpdate depends on these two views, so attachView must have run before the
        // first update.
        mFixedPlayalongHeader = (RelativeLayout) view.findViewById(R.id.layout_header);
        mFixedPlayalongContainer = (FrameLayout) view.findViewById(R.id.fixed_playalong_container);
    }

    @Override
    public void onClickMidweekItem(int position) {
        selectItem(position);
    }

    /**
     * Resolves the item from the active adapter by position, then dispatches on its type ignoring
     * case. A type other than the five handled ones does nothing.
     */
    private void selectItem(int position) {
        if (!mLoadingItem) {
            EventJson.ItemJson item;

            if (mUsePager) {
                item = mPagerAdapter.getItem(position);
            } else {
                item = mListAdapter.getItem(position);
            }

            if (item.type.equalsIgnoreCase("adsync")) {
                String url = item.url;
                if (url.startsWith("exthttp")) {
                    // Open in an external browser
                    String urlToLoadInBrowser = url.replace("exthttp", "http");
                    if (null != getActivity())
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoadInBrowser)));
                } else {
                    // An "inthttp" prefix becomes "http" in the same way. Any other URL is passed
                    // unchanged to Html5Activity under the "HTML5_URL" extra.
                    if (url.startsWith("inthttp")) {
                        url = url.replace("inthttp", "http");
                    }

                    Intent intent = new Intent(getActivity(), Html5Activity.class);
                    intent.putExtra("HTML5_URL", url);
                    getActivity().startActivity(intent);
                }
            } else if (item.type.equalsIgnoreCase("quiz")) {
                // The quiz, event, pizzaparty and song_choice branches each launch GameActivity
                // with the item's url.
                GameActivity.launch(getActivity(), item.url);
            } else if (item.type.equalsIgnoreCase("event")) {
                GameActivity.launch(getActivity(), item.url);
            } else if (item.type.equalsIgnoreCase("pizzaparty")) {
                GameActivity.launch(getActivity(), item.url);
            } else if (item.type.equalsIgnoreCase("song_choice")) {
                GameActivity.launch(getActivity(), item.url);
            }
        }
    }

    /**
     * Mirrors the blocking flag on the spinner, when the layout has one.
     */
    void setLoading(boolean loading) {
        mLoadingItem = loading;
        if (mSpinnerLoading != null) {
            if (loading) {
                mSpinnerLoading.setVisibility(View.VISIBLE);
            } else {
                mSpinnerLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void userClickedExpand()
    {
        // Launches GameActivity with a null url and the "buzzer_live" argument.
        GameActivity.launch(getActivity(), null, "buzzer_live");
    }

    /**
     * Builds the view's on-screen rectangle. Rect.contains includes the left and top edges but
     * excludes the right and bottom, so a 50x30 view at (100,200) contains (149,229) but not
     * (150,229).
     */
    private boolean isViewContains(View v, int rx, int ry) {
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = v.getWidth();
        int h = v.getHeight();

        Rect rect = new Rect(x, y, x + w, y + h);
        return rect.contains(rx, ry);
    }
}

/*
 * Shows a gallery news item full screen, one image per page, with a caption, prev/next toggle
 * buttons and a share menu item. setNewsItemDetails stores the item and the start page, then calls
 * populateView, which builds the pager and listeners only once the fragment's view exists. From
 * then on onPageSelected keeps the caption, the share item and the prev/next buttons in step with
 * the current page. A single tap toggles the button container, and setActionBarVisibility makes
 * the action bar follow it. onSaveInstanceState saves the page and the button visibility, and
 * onCreateView reads them back so the next populateView can reapply them.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.adapters.GalleryFullScreenAdapter;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.adapters.AdapterWrapper;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

/**
 * Fragment for showing a news item in detail, where the news item is a gallery.
 */
public class GalleryNewsItemFullFragment extends Fragment
    implements GalleryFullScreenAdapter.GalleryFullScreenAdapterListener,
    ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener
{
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView.
     */
    private static final String BUNDLE_CURRENT_ITEM = "CURRENT_ITEM";
    private static final String BUNDLE_BUTTONS_SHOWING = "BUTTONS_SHOWING";

    /**
     * Set only through setNewsItemDetails; populateView does nothing while this is null.
     */
    private NewsItemDetails mNewsItemDetails;
    private ViewPager mViewPager;
    private GalleryFullScreenAdapter mAdapter;
    private TextView mTitleView;
    private boolean mPaused = false;
    /**
     * Kept so onPageSelected can change the share item after the menu was created; null until
     * onCreateOptionsMenu runs.
     */
    private Menu mMenu = null;
    /**
     * -1 means no page has been selected yet, so the share and menu code skip per-image lookups
     * until onPageSelected sets a real index.
     */
    private int mCurrentPosition = -1;
    private View mGalleryFullButtonsContainer;
    private ToggleButton mGalleryFullPrevButton;
    private ToggleButton mGalleryFullNextButton;
    /**
     * False unless restored from saved state, so a fresh fragment starts with the buttons and the
     * action bar hidden.
     */
    private boolean mAreButtonsInitiallyVisible;
    /**
     * Page to open on; it comes from setNewsItemDetails or from saved state and is applied in
     * populateView.
     */
    private int mInitialPosition;

    @Override
    public void onPause()
    {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppAnalytics.getInstance().onLogEvent("Latest:GalleryNewsItemFullFragment:onResume");
        if (mPaused)
            mPaused = false;
    }

    /**
     * The view must already exist for populateView to build anything; each call builds a new
     * adapter and sets the listeners again.
     */
    public void setNewsItemDetails(NewsItemDetails newsItemDetails, int initialPosition)
    {
        mNewsItemDetails = newsItemDetails;
        mInitialPosition = initialPosition;
        populateView();
    }

    public NewsItemDetails getNewsItemDetails()
    {
        return mNewsItemDetails;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Important in order for onCreateOptionsMenu to get called
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu and the first page selection can arrive in either order, so both paths apply
        // the same rule: show share only when the current image's share_url is non-empty. If no
        // page is selected yet, the item keeps its inflated visibility.
        inflater.inflate(R.menu.frag_news_item, menu);
        mMenu = menu;
        if (mMenu != null && mAdapter != null && mCurrentPosition >= 0)
            if ( mAdapter.getGalleryImage(mCurrentPosition) != null)
                if ( mAdapter.getGalleryImage(mCurrentPosition).share_url != null)
                    if (mMenu.findItem(R.id.menu_share) != null)
                        mMenu.findItem(R.id.menu_share).setVisible(!mAdapter.getGalleryImage(mCurrentPosition).share_url.isEmpty());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the share item is handled here; any other item's result comes from the superclass.
        boolean recognized = true;
        if (item.getItemId() == R.id.menu_share)
            share();
        else
            recognized = super.onOptionsItemSelected(item);

        return recognized;
    }

    private void share()
    {
        // Before any page is selected, the whole item is shared instead of a single image.
        if (mAdapter != null && mCurrentPosition >= 0)
            ShareHelper.share(mNewsItemDetails, mAdapter.getGalleryImage(mCurrentPosition), getActivity());
        else
            ShareHelper.share(mNewsItemDetails, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_gallery_news_item_full, container, false);

        // Bundle.getInt returns 0 when the key is absent, so a state saved before the pager
        // existed reopens on page 0.
        if (savedInstanceState != null)
        {
            mInitialPosition = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM);
            mAreButtonsInitiallyVisible = savedInstanceState.getBoolean(BUNDLE_BUTTONS_SHOWING);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The page is only saved once populateView has created the pager.
        if (mViewPager != null)
            outState.putInt(BUNDLE_CURRENT_ITEM, mViewPager.getCurrentItem());

        // Saved as false if populateView never ran, because areButtonsShowing treats a missing
        // container as hidden.
        outState.putBoolean(BUNDLE_BUTTONS_SHOWING, areButtonsShowing());

        super.onSaveInstanceState(outState);
    }

    private void populateView()
    {
        View view = getView();
        // A null view means onCreateView has not run yet; the details stay stored, but nothing is
        // built.
        if (view != null && mNewsItemDetails != null)
        {
            mTitleView = (TextView) view.findViewById(R.id.textDescription);

            mAdapter = new GalleryFullScreenAdapter(this, getActivity(),
                mNewsItemDetails.gallery_images);
            mViewPager = (ViewPager) view.findViewById(R.id.galleryFullViewPager);
            // The pager gets the wrapper, but mAdapter is kept so the gallery images and the page
            // count can be read directly.
            mViewPager.setAdapter(new AdapterWrapper(mAdapter));
            mViewPager.setOnPageChangeListener(this);

            mGalleryFullButtonsContainer = view.findViewById(R.id.galleryFullButtonsContainer);

            mGalleryFullPrevButton = (ToggleButton) view.findViewById(R.id.galleryFullPrevButton);
            mGalleryFullPrevButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GalleryNewsItemFullFragment.this.prev();
                    }
                }
            );

            mGalleryFullNextButton = (ToggleButton) view.findViewById(R.id.galleryFullNextButton);
            mGalleryFullNextButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GalleryNewsItemFullFragment.this.next();
                    }
                }
            );

            // This runs before any check on mAdapter, so the page-selected callback can safely use
            // it.
            mViewPager.setCurrentItem(mInitialPosition);

            // For initial on page 0, onPageSelected never seems to get called
            if (mInitialPosition == 0)
                onPageSelected(mInitialPosition);

            // Buttons and the action bar are set together here, and toggled together later in
            // onSingleTapUp.
            mGalleryFullButtonsContainer.setVisibility(mAreButtonsInitiallyVisible ? View.VISIBLE : View.GONE);
            setActionBarVisibility();

            // The detector only watches touches; onTouch returns false, so the pager still gets
            // every event and swiping keeps working.
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), this);
            mViewPager.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            // Logged once for each populateView call, not for each page.
            AppAnalytics.getInstance().galleryImageViewed(mNewsItemDetails.id, mNewsItemDetails.title);
        }
    }

    @Override
    public void prev()
    {
        // At index 0 nothing happens, so prev never moves below the first page.
        int index = mViewPager.getCurrentItem();
        if (index > 0)
            mViewPager.setCurrentItem(index - 1, true);
    }

    @Override
    public void next()
    {
        int index = mViewPager.getCurrentItem();
        // With 5 images, index 4 is the last page, so next does nothing there.
        if (index < (mAdapter.getCount() - 1))
            mViewPager.setCurrentItem(index + 1, true);
    }

    void setActionBarVisibility()
    {
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null)
        {
            if (areButtonsShowing())
            {
                actionBar.show();
                // A sponsor tracking event is sent every time the action bar is shown, on taps as
                // well as on setup.
                SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
            }
            else
                actionBar.hide();
        }
    }

    /* ==========================================================
     * GestureDetector.OnGestureListener
     * ========================================================== */

    public boolean onDown(MotionEvent e)
    {
        // The gesture callbacks return false or do nothing; only onSingleTapUp has an effect.
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                           float velocityY)
    {
        return false;
    }

    public void onLongPress(MotionEvent e)
    {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                            float distanceY)
    {
        return false;
    }

    public void onShowPress(MotionEvent e)
    {

    }

    public boolean onSingleTapUp(MotionEvent e)
    {
        // Flips the container between VISIBLE and GONE, then makes the action bar match the new
        // state.
        mGalleryFullButtonsContainer.setVisibility(areButtonsShowing() ? View.GONE : View.VISIBLE);
        setActionBarVisibility();
        return false;
    }

    boolean areButtonsShowing()
    {
        // False while the container has not been looked up yet.
        return (mGalleryFullButtonsContainer != null) && (mGalleryFullButtonsContainer.getVisibility() == View.VISIBLE);
    }

    /* ==========================================================
     * ViewPager.OnPageChangeListener methods
     * ========================================================== */

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Stored first, because the share and menu checks below read it.
        mCurrentPosition = position;
        if (mAdapter.getGalleryImage(position) != null)
            mTitleView.setText(mAdapter.getGalleryImage(position).desc);

        // Same share-visibility rule as onCreateOptionsMenu, applied when the page changes after
        // the menu exists.
        if ((mMenu != null) &&
            (mMenu.findItem(R.id.menu_share) != null) &&
            (mCurrentPosition >= 0) &&
            (mAdapter.getGalleryImage(mCurrentPosition) != null))
            if (mAdapter.getGalleryImage(mCurrentPosition).share_url != null)
                mMenu.findItem(R.id.menu_share).setVisible(!mAdapter.getGalleryImage(mCurrentPosition).share_url.isEmpty());

        // Checked and enabled together. For example, with 3 images: page 0 disables prev, page 2
        // disables next, and page 1 enables both.
        mGalleryFullPrevButton.setChecked(position != 0);
        mGalleryFullPrevButton.setEnabled(position != 0);
        mGalleryFullNextButton.setChecked(position < (mAdapter.getCount() - 1));
        mGalleryFullNextButton.setEnabled(position < (mAdapter.getCount() - 1));
    }

    /**
     * Fetches the selected index.
     *
     * @return The selected image's index.
     */
    public int getSelectedIndex()
    {
        // Valid only after populateView has set mViewPager.
        return mViewPager.getCurrentItem();
    }
}

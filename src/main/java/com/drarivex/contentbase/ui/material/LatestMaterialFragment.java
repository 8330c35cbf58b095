/*
 * Shows a tabbed pager of content categories, with a CategoryPagerAdapter built on the child
 * fragment manager and a sliding tab strip bound to the pager. Whenever a page is selected, the
 * selected category's tag is saved in the host activity's private preferences. That tag is read
 * back to reselect its page when the view is built and when remote categories change. Resume and
 * pause open and close an analytics view, and the tab strip can slide down below an expandable app
 * bar or back up.
 */
package com.drarivex.contentbase.ui.material;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.Category;
import com.drarivex.shared.engine.types.CategoryJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.List;

/**
 * apps -App must implement Interfaces: LatestMaterialFragment.OnFragmentInteractionListener
 */
public class LatestMaterialFragment extends Fragment implements CategoryPagerAdapter.CategoryPagerAdapterListener
		
{
	private ImageView mImageBG = null;
	/**
	 * Layout resource for the background image, or -1 for none; it is applied only in
	 * onViewCreated, so setImageBG must be called before the view is created to take effect.
	 */
	private int mImageBGResId = -1;

	public static LatestMaterialFragment newInstance()
	{  
		LatestMaterialFragment fragment = new LatestMaterialFragment();
		return fragment;
	}

	/**
	 * Asks the adapter for the page at the current index and casts it to CategoryMaterialFragment
	 * to reach its grid. Returns null before onViewCreated or after onDestroy, when the pager and
	 * adapter are null, or when that page has no grid yet.
	 */
	public RecyclerView getCurrentLatestGrid()
	{
		if (mViewPager != null && mViewAdapter != null
			&& mViewAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem()) != null
			&& ((CategoryMaterialFragment)mViewAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).getNewsGrid() != null)
		{
			return ((CategoryMaterialFragment)mViewAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).getNewsGrid();
		}
		else
		{
			return null;
		}
	}

	@Override
	public void onResume()
	{
		// The latest-view analytics span opened here is closed in onPause, so each resume pairs
		// with one pause.
		AppAnalytics.getInstance().startLatestView();
		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		AppAnalytics.getInstance().endLatestView();
		super.onPause();
	}

	@Override  
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing these makes getCurrentLatestGrid return null and onRemoteCategoriesChanged do
		// nothing once the fragment is destroyed.
		mViewAdapter = null;
		mViewPager = null;
		mSlidingTabLayout = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
	}
	
	public void setImageBG(int resId)
	{
		mImageBGResId = resId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_latest_material, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mImageBG = (ImageView)view.findViewById(R.id.image_latest_bg);
		if (mImageBGResId >= 0 && mImageBG != null)
		{
			mImageBG.setImageResource(mImageBGResId);
		}
		
		mViewAdapter = new CategoryPagerAdapter(getChildFragmentManager());
		// With this fragment as the adapter's listener, onRemoteCategoriesChanged is called back
		// when the categories update.
		mViewAdapter.setListener(this);
		mViewPager = (ViewPager) view.findViewById(R.id.latest_viewpager);
		mViewPager.setAdapter(mViewAdapter);
		// Captured as final so the page listener below can write the selected tag into the
		// activity's private preferences.
		final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		
		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_categories);
		mSlidingTabLayout.setCustomTabView(R.layout.category_tab_custom, R.id.customCategoryTabLabel);
		mSlidingTabLayout.setViewPager(mViewPager);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.latest_filter_highlight));

		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() 
		{		
			@Override
			public void onPageSelected(int position) 
			{
				// Each page change expands the toolbar through the activity's static instance,
				// then uses the page position as an index into Config's category list, so the
				// pages are taken to follow that list's order. A category that is not a
				// CategoryJson, or whose tag is null or empty, leaves the saved filter unchanged.
				MainActivityBase.sInstance.expandToolbar();
				List<Category> categoriesList = Config.getInstance().getAllCategories();
				try
				{
					CategoryJson cat = (CategoryJson)categoriesList.get(position);
					if (cat.tag != null && !cat.tag.isEmpty())
					{
						prefs.edit().putString("PREFS_LATEST_FILTER", cat.tag).apply();
					}
				}
				catch (ClassCastException e){}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
	    };
		
		mSlidingTabLayout.setOnPageChangeListener(pageListener);
		// On devices other than small phones the tab strip starts shifted below the expanded app
		// bar.
		if (!Utils.isSmallPhone())
		{
			moveCategoryTabsDown();
		}
		// Runs last, after the adapter is attached, because it reads the adapter's page count
		// before selecting a page.
		loadSavedCategory();
	}

	private void loadSavedCategory()
	{
		// Scans Config's categories in order and selects the first whose tag equals the saved one,
		// provided its index is below the adapter's page count. For example, saved tag "sport"
		// with categories [news, sport] and two pages selects page 1. No saved tag, or no match,
		// leaves the current page as it is.
		String savedTag = getActivity().getPreferences(Context.MODE_PRIVATE).getString("PREFS_LATEST_FILTER", null);
		if (savedTag != null && !savedTag.isEmpty())
		{
			List<Category> categoriesList = Config.getInstance().getAllCategories();
			for (int i=0;i<categoriesList.size();i++)
			{
				try
				{
					CategoryJson cat = (CategoryJson)categoriesList.get(i);
					if (mViewPager != null
							&& mViewPager.getAdapter() != null 
							&& mViewPager.getAdapter().getCount() > i
							&& cat.tag != null && cat.tag.equals(savedTag))
					{
						mViewPager.setCurrentItem(i);
						break;
					}
				}
				catch (ClassCastException e){}
			}
		}
	}

	public void showInterstitialAd()
	{
	}

	public void onInterstitialAdClosed()
	{
	}

	public void videoActivityFinished() {}

	@Override
	public void onRemoteCategoriesChanged()
	{
		if (mSlidingTabLayout != null && mViewPager != null)
		{
			// Rebinding the pager rebuilds the tabs for the new category set, after which the
			// saved category is selected again.
			mSlidingTabLayout.setViewPager(mViewPager);
			loadSavedCategory();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Fails at once with a message naming the activity when it does not implement the listener
		// interface.
		try
		{
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	public void moveCategoryTabsUp()
	{
		// Returns the tab strip to its laid-out position, animating only when the config marks the
		// action bar as expandable.
		if (mSlidingTabLayout != null && Config.getInstance().getConfigJson().actionbarExpandable)
		{
			ObjectAnimator moveUp = ObjectAnimator.ofFloat(mSlidingTabLayout, "translationY", 0f);
			moveUp.start();
		}
	}

	public void moveCategoryTabsDown()
	{
		if (mSlidingTabLayout != null && Config.getInstance().getConfigJson().actionbarExpandable)
		{
			// The shift is the expanded app bar height minus the normal action bar height, e.g.
			// 200 px minus 56 px moves the tabs down 144 px.
			float categoriesTranslation = getActivity().getResources().getDimension(R.dimen.expanded_appbar_height)
					- MainActivityBase.sInstance.calculateActionBarSize();
			ObjectAnimator moveDown = ObjectAnimator.ofFloat(mSlidingTabLayout, "translationY", categoriesTranslation);
			moveDown.start();
		}
	}

	private OnFragmentInteractionListener mListener;
	private SlidingTabLayout mSlidingTabLayout;
	private CategoryPagerAdapter mViewAdapter;
	private ViewPager mViewPager;

	/**
	 * Callback the host activity must implement; onAttach enforces it and onDetach drops the
	 * reference.
	 */
	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(Uri uri);
	}
}

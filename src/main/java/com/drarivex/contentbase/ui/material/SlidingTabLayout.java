package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontally scrolling strip of tabs, one per page of a ViewPager, titled from
 * PagerAdapter.getPageTitle. Tapping a tab selects its page, and an indicator is drawn under the
 * selected tab, following the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	private static final int INDICATOR_THICKNESS_DP = 3;
	private static final int TAB_PADDING_DP = 16;
	private static final int TAB_TEXT_SIZE_SP = 12;

	private final TabStrip mTabStrip;
	private final PageListener mPageListener = new PageListener();

	private int mTabViewLayoutId;
	private int mTabViewTextViewId;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// The strip is as high as the layout gives, even when the tabs are narrower than the screen.
		setFillViewport(true);

		mTabStrip = new TabStrip(context);
		addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Tabs are inflated from layoutResId and titled through its TextView textViewId. Must be set
	 * before setViewPager to take effect.
	 */
	public void setCustomTabView(int layoutResId, int textViewId)
	{
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	/**
	 * Colours of the indicator. Page n uses colors[n % colors.length].
	 */
	public void setSelectedIndicatorColors(int... colors)
	{
		mTabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * The ViewPager's page events are passed on to this listener. Pass the listener here instead
	 * of setting it on the ViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Binds the strip to the pager and rebuilds the tabs from its adapter. Call again whenever
	 * the adapter's pages change.
	 */
	public void setViewPager(ViewPager viewPager)
	{
		if (mViewPager != null)
		{
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		mTabStrip.removeAllViews();

		mViewPager = viewPager;
		if (viewPager != null)
		{
			viewPager.addOnPageChangeListener(mPageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip()
	{
		final PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter == null)
		{
			return;
		}

		for (int i = 0; i < adapter.getCount(); i++)
		{
			View tabView = null;
			TextView tabTitleView = null;

			if (mTabViewLayoutId != 0)
			{
				tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
			}

			if (tabView == null)
			{
				tabView = createDefaultTabView(getContext());
			}

			if (tabTitleView == null && tabView instanceof TextView)
			{
				tabTitleView = (TextView) tabView;
			}

			if (tabTitleView != null)
			{
				tabTitleView.setText(adapter.getPageTitle(i));
			}

			final int position = i;
			tabView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mViewPager != null)
					{
						mViewPager.setCurrentItem(position);
					}
				}
			});

			mTabStrip.addView(tabView);
		}

		int selected = mViewPager.getCurrentItem();
		mTabStrip.onViewPagerPageChanged(selected, 0f);
		setSelectedTab(selected);
	}

	/**
	 * A plain centred, bold, upper-case title used when no custom tab view is set.
	 */
	private TextView createDefaultTabView(Context context)
	{
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		textView.setAllCaps(true);
		textView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mViewPager != null)
		{
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	private void setSelectedTab(int position)
	{
		for (int i = 0; i < mTabStrip.getChildCount(); i++)
		{
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * Scrolls so the tab at tabIndex, moved on by positionOffset pixels, sits near the left edge
	 * with the previous tab still partly visible.
	 */
	private void scrollToTab(int tabIndex, int positionOffset)
	{
		final int tabStripChildCount = mTabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount)
		{
			return;
		}

		View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild != null)
		{
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0)
			{
				// Leave a third of the tab's width free on the left.
				targetScrollX -= selectedChild.getWidth() / 3;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * Follows the pager: moves the indicator and the scroll position, marks the selected tab and
	 * forwards every event to the listener given in setOnPageChangeListener.
	 */
	private class PageListener implements ViewPager.OnPageChangeListener
	{
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			int tabStripChildCount = mTabStrip.getChildCount();
			if (tabStripChildCount > 0 && position >= 0 && position < tabStripChildCount)
			{
				mTabStrip.onViewPagerPageChanged(position, positionOffset);

				View selectedTitle = mTabStrip.getChildAt(position);
				int extraOffset = (selectedTitle != null)
						? (int) (positionOffset * selectedTitle.getWidth())
						: 0;
				scrollToTab(position, extraOffset);
			}

			if (mViewPagerPageChangeListener != null)
			{
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			mScrollState = state;

			if (mViewPagerPageChangeListener != null)
			{
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			// A selection without dragging (a tab tap or setCurrentItem) gets no onPageScrolled
			// from a settled pager, so the indicator is moved here.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
			{
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			setSelectedTab(position);

			if (mViewPagerPageChangeListener != null)
			{
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	/**
	 * Row of tab views that draws the selection indicator along its bottom edge.
	 */
	private static class TabStrip extends LinearLayout
	{
		private final Paint mIndicatorPaint = new Paint();
		private final int mIndicatorThickness;

		private int[] mIndicatorColors = new int[] { 0xFF33B5E5 };
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context)
		{
			super(context);
			setOrientation(HORIZONTAL);
			setWillNotDraw(false);
			mIndicatorThickness = (int) (INDICATOR_THICKNESS_DP * getResources().getDisplayMetrics().density);
		}

		void setSelectedIndicatorColors(int... colors)
		{
			if (colors != null && colors.length > 0)
			{
				mIndicatorColors = colors;
				invalidate();
			}
		}

		void onViewPagerPageChanged(int position, float positionOffset)
		{
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			final int childCount = getChildCount();
			if (childCount == 0 || mSelectedPosition < 0 || mSelectedPosition >= childCount)
			{
				return;
			}

			View selectedTitle = getChildAt(mSelectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = mIndicatorColors[mSelectedPosition % mIndicatorColors.length];

			if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1)
			{
				// Between two pages the indicator slides and changes colour towards the next tab.
				int nextColor = mIndicatorColors[(mSelectedPosition + 1) % mIndicatorColors.length];
				if (color != nextColor)
				{
					color = blendColors(nextColor, color, mSelectionOffset);
				}

				View nextTitle = getChildAt(mSelectedPosition + 1);
				left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
				right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
			}

			mIndicatorPaint.setColor(color);
			final int height = getHeight();
			canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
		}

		/**
		 * Mixes two colours channel by channel; ratio 1 gives color1, 0 gives color2.
		 */
		private static int blendColors(int color1, int color2, float ratio)
		{
			final float inverseRatio = 1f - ratio;
			int a = (int) (((color1 >>> 24) & 0xFF) * ratio + ((color2 >>> 24) & 0xFF) * inverseRatio);
			int r = (int) (((color1 >> 16) & 0xFF) * ratio + ((color2 >> 16) & 0xFF) * inverseRatio);
			int g = (int) (((color1 >> 8) & 0xFF) * ratio + ((color2 >> 8) & 0xFF) * inverseRatio);
			int b = (int) ((color1 & 0xFF) * ratio + (color2 & 0xFF) * inverseRatio);
			return (a << 24) | (r << 16) | (g << 8) | b;
		}
	}
}

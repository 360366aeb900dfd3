package com.elrotec.plesk.mobile.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap on a
 * tab selects its page, and an underline follows the pager while it scrolls. The tab at
 * MainActivity.EVENTS_TAB_INDEX uses the events layout when one is set.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour for the tab at position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip mTabStrip;

    private boolean mDistributeEvenly;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mEventsTabViewLayoutId;

    private ViewPager mViewPager;
    private final ViewPager.OnPageChangeListener mPageChangeListener = new PageChangeListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, which distributed tabs need.
        setFillViewport(true);

        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * With true every tab gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * textViewId -1 means the title goes into the layout's root if it is a TextView, otherwise
     * into the first TextView found in it.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Layout of the events tab. Its title goes into its first TextView.
     */
    public void setCustomTabViewForEvents(int layoutResId) {
        mEventsTabViewLayoutId = layoutResId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setColorizer(tabColorizer);
    }

    /**
     * Rebuilds the tabs from the pager's current adapter. Call it again after the adapter or its
     * page count changes.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            final boolean eventsTab = i == MainActivity.EVENTS_TAB_INDEX && mEventsTabViewLayoutId != 0;
            View tabView = inflater.inflate(eventsTab ? mEventsTabViewLayoutId : mTabViewLayoutId, mTabStrip, false);

            TextView titleView = null;
            if (!eventsTab && mTabViewTextViewId != -1) {
                titleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            }
            if (titleView == null) {
                titleView = findFirstTextView(tabView);
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }

            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }

        final int current = mViewPager.getCurrentItem();
        mTabStrip.onPageScrolled(current, 0f);
        setSelectedTab(current);
    }

    private static TextView findFirstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findFirstTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Scrolls so the tab at position, moved on by positionOffset of its width, is at the left
     * edge.
     */
    private void scrollToTab(int position, float positionOffset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A page set without a drag (a tab tap or setCurrentItem) moves the underline at once.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            setSelectedTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    }

    /**
     * Row of tab views that draws the underline below the selected tab, sliding it towards the
     * next tab by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;

        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DIPS * getResources().getDisplayMetrics().density);
        }

        void setColorizer(TabColorizer colorizer) {
            mColorizer = colorizer;
            invalidate();
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();

            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                left = (int) (left + mSelectionOffset * (next.getLeft() - left));
                right = (int) (right + mSelectionOffset * (next.getRight() - right));
            }

            mIndicatorPaint.setColor(mColorizer != null
                    ? mColorizer.getIndicatorColor(mSelectedPosition)
                    : DEFAULT_INDICATOR_COLOR);
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}

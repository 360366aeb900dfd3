/*
 * Touch handling runs in two stages that share mIsBeingDragged, mCurrentPull, mInitialY and
 * mState. onInterceptTouchEvent watches a gesture until it passes the touch slop in an allowed
 * direction while the subclass reports its view ready, then claims it. onTouchEvent turns each
 * further move into a scroll through pullTo, and on release either starts refreshing and calls the
 * listener or resets. Subclasses supply the wrapped view and both readiness tests.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elrotec.plesk.mobile.R;

/**
 * Vertical container of a header LoadingLayout, the refreshable view and a footer LoadingLayout.
 * Negative top and bottom padding keep header and footer just outside the visible area. Dragging
 * down while the refreshable view is at its top (or up while at its bottom) scrolls the header (or
 * footer) into view; released after a full header height it stays shown as refreshing and the
 * listener is told, until onRefreshComplete. Views declared inside it in XML go into the
 * refreshable view.
 *
 * Styled attributes (R.styleable.PullToRefresh, read by index): 0 the start mode as an ordinal of
 * Mode; 1 to 4 are read by LoadingLayout.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Declaration order matters: the XML start mode is read as an ordinal, so 0 is
     * PULL_DOWN_TO_REFRESH, 1 PULL_UP_TO_REFRESH and 2 BOTH.
     */
    public enum Mode {
        PULL_DOWN_TO_REFRESH,
        PULL_UP_TO_REFRESH,
        BOTH;

        boolean canPullDown() {
            return this != PULL_UP_TO_REFRESH;
        }

        boolean canPullUp() {
            return this != PULL_DOWN_TO_REFRESH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    // The content moves half as far as the finger.
    private static final float FRICTION = 2.0f;

    /**
     * RESET is idle; PULL_TO_REFRESH means pulled less than a full header or footer height;
     * RELEASE_TO_REFRESH means at least that far; REFRESHING holds it open.
     */
    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mHeaderHeight;
    private final int mFooterHeight;
    private final int mTouchSlop;

    private Mode mMode;
    // PULL_DOWN_TO_REFRESH or PULL_UP_TO_REFRESH: the pull in progress.
    private Mode mCurrentPull;
    private int mState = STATE_RESET;
    private boolean mIsBeingDragged;
    /**
     * Set on ACTION_DOWN, then moved to the point where a pull starts, so the scroll begins at
     * zero instead of jumping by the slop.
     */
    private float mInitialY;

    private OnRefreshListener2<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        // A missing attribute gives 0, so pull down; a value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        mMode = Mode.values()[a.getInt(0, 0)];
        mHeaderLayout = new LoadingLayout(context, Mode.PULL_DOWN_TO_REFRESH, a);
        mFooterLayout = new LoadingLayout(context, Mode.PULL_UP_TO_REFRESH, a);
        a.recycle();

        mRefreshableView = createRefreshableView(context, attrs);

        // super.addView skips the override below, which would put these into the refreshable view.
        // Height 0 with weight 1 gives the content the space between header and footer.
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Measured here because layout has not run yet; with a 60 px header the top padding
        // becomes -60, pushing it just above the visible area.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderLayout.measure(unspecified, unspecified);
        mFooterLayout.measure(unspecified, unspecified);
        mHeaderHeight = mHeaderLayout.getMeasuredHeight();
        mFooterHeight = mFooterLayout.getMeasuredHeight();
        setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), -mFooterHeight);
    }

    /**
     * Called from this constructor, before the subclass constructor body runs, so subclass fields
     * are not yet set.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Hides header and footer again. Safe to call when no refresh is running.
     */
    public void onRefreshComplete() {
        if (mState != STATE_RESET) {
            resetState();
        }
    }

    /**
     * Inflated XML children arrive through this overload; the cast throws ClassCastException when
     * T is not a ViewGroup.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing the refreshable view scrolls as usual.
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    float dy = event.getY() - mInitialY;
                    // dy is positive when the finger moves down: with a slop of 16, moving from y
                    // 100 to 120 gives dy 20, and mInitialY becomes 120.
                    if (dy > mTouchSlop && mMode.canPullDown() && isReadyForPullDown()) {
                        startPull(Mode.PULL_DOWN_TO_REFRESH, event.getY());
                    } else if (dy < -mTouchSlop && mMode.canPullUp() && isReadyForPullUp()) {
                        startPull(Mode.PULL_UP_TO_REFRESH, event.getY());
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child view, which then receives
        // ACTION_CANCEL.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsBeingDragged) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: mInitialY 120 and finger at 220 give round(-100 / 2) = -50, so 50 px of
                // header show.
                pullTo(Math.round((mInitialY - event.getY()) / FRICTION));
                break;

            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                if (mState == STATE_RELEASE_TO_REFRESH) {
                    setRefreshing();
                } else {
                    resetState();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                resetState();
                break;
        }
        return true;
    }

    private void startPull(Mode pull, float y) {
        mIsBeingDragged = true;
        mCurrentPull = pull;
        mInitialY = y;
    }

    /**
     * scroll is negative while pulling down (header shown) and positive while pulling up.
     */
    private void pullTo(int scroll) {
        final boolean down = mCurrentPull == Mode.PULL_DOWN_TO_REFRESH;
        // Clamping keeps a pull in its own direction: moving back past the start leaves the scroll
        // at 0 instead of revealing the other layout.
        scroll = down ? Math.min(scroll, 0) : Math.max(scroll, 0);
        scrollTo(0, scroll);

        final LoadingLayout layout = down ? mHeaderLayout : mFooterLayout;
        final int height = down ? mHeaderHeight : mFooterHeight;
        final int distance = Math.abs(scroll);
        // The fraction goes above 1 once the pull passes the full height, e.g. 90 of 60 px gives
        // 1.5.
        layout.onPullY(distance / (float) height);

        // States switch only on crossing the height, so each layout callback fires once per
        // crossing; the first move out of RESET always calls one of them.
        if (distance < height && mState != STATE_PULL_TO_REFRESH) {
            mState = STATE_PULL_TO_REFRESH;
            layout.pullToRefresh();
        } else if (distance >= height && mState != STATE_RELEASE_TO_REFRESH) {
            mState = STATE_RELEASE_TO_REFRESH;
            layout.releaseToRefresh();
        }
    }

    private void setRefreshing() {
        mState = STATE_REFRESHING;
        if (mCurrentPull == Mode.PULL_DOWN_TO_REFRESH) {
            // Snaps to exactly one header height, however far the finger went, so the whole header
            // stays visible while refreshing.
            scrollTo(0, -mHeaderHeight);
            mHeaderLayout.refreshing();
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onPullDownToRefresh(this);
            }
        } else {
            scrollTo(0, mFooterHeight);
            mFooterLayout.refreshing();
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    private void resetState() {
        mState = STATE_RESET;
        mIsBeingDragged = false;
        mHeaderLayout.reset();
        mFooterLayout.reset();
        scrollTo(0, 0);
    }
}

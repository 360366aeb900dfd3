/*
 * Robolectric test that lays out the log view's PullToRefreshScrollView with text much taller than
 * the view. It drives the view with synthetic gestures from pull() and records which
 * OnRefreshListener2 method fires. It covers a pull released too early, pulls at the top and
 * bottom in Mode.BOTH, a gesture made while a refresh runs, and the two one-direction modes.
 * Between refreshes the test calls onRefreshComplete, because while a refresh runs a further pull
 * is ignored.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The log view's pull gestures: down at the top and up at the bottom reach the matching listener method. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshScrollViewTest
{
    private PullToRefreshScrollView view;
    private int slop;

    private void pull(float fromY, float toY)
    {
        long t = SystemClock.uptimeMillis();
        // The first move goes one pixel past the touch slop in the pull direction, so the view
        // treats the gesture as a drag. With slop 8, a pull from 50 to 390 moves first to 59, then
        // jumps to 390, then lifts there.
        float step = Math.signum(toY - fromY) * (slop + 1);
        float[][] moves = {{MotionEvent.ACTION_DOWN, fromY}, {MotionEvent.ACTION_MOVE, fromY + step},
                {MotionEvent.ACTION_MOVE, toY}, {MotionEvent.ACTION_UP, toY}};
        for (float[] m : moves)
        {
            // Every event shares one timestamp and x = 100; only the action and y change. Each
            // event is recycled after dispatch because obtain() hands out pooled objects.
            MotionEvent e = MotionEvent.obtain(t, t, (int) m[0], 100, m[1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void pullsReachTheListenerTheModeAllows()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_log_view);
        view = activity.findViewById(R.id.pullView);
        // The slop is read from the same activity's configuration, so pull() steps just past what
        // this view needs.
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        ((TextView) activity.findViewById(R.id.logText)).setMinHeight(2000);
        // Measuring and laying out by hand fixes the view at 320 by 400. With the text's
        // 2000-pixel minimum height, the content has a distinct top and bottom.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 400);
        ScrollView scroll = view.getRefreshableView();

        List<String> calls = new ArrayList<>();
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>()
        {
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> v)
            {
                calls.add("down");
            }

            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> v)
            {
                calls.add("up");
            }
        });
        view.setMode(PullToRefreshBase.Mode.BOTH);

        pull(50, 60);       // released before the header is out: no refresh
        pull(50, 390);      // at the top
        pull(390, 50);      // ignored while refreshing
        assertEquals(List.of("down"), calls);
        view.onRefreshComplete();

        // ScrollView clamps scrollTo, so 5000 lands at the bottom, where an upward pull counts as
        // pull-up.
        scroll.scrollTo(0, 5000);
        pull(390, 10);      // at the bottom
        view.onRefreshComplete();
        assertEquals(List.of("down", "up"), calls);

        // In a one-direction mode, a pull the mode does not allow fires nothing. Pull-up at the
        // bottom in PULL_DOWN_TO_REFRESH and pull-down at the top in PULL_UP_TO_REFRESH both leave
        // the list unchanged.
        view.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        scroll.scrollTo(0, 5000);
        pull(390, 10);
        view.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        scroll.scrollTo(0, 0);
        pull(10, 390);
        assertEquals(List.of("down", "up"), calls);
        // In PULL_UP_TO_REFRESH, a pull-up at the bottom still reaches onPullUpToRefresh.
        scroll.scrollTo(0, 5000);
        pull(390, 10);
        assertEquals(List.of("down", "up", "up"), calls);
    }
}

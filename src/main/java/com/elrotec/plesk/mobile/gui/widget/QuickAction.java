package com.elrotec.plesk.mobile.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu of ActionItems laid out in a row (HORIZONTAL) or a column (VERTICAL). A tap on an
 * item reports its position and action id to the listener, then closes the popup. A tap outside
 * or the back key closes it without a report.
 */
public class QuickAction {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private final int itemPadding;
    private int itemCount;

    private OnActionItemClickListener listener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The theme's popup background; the window's own background stays transparent.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.popupBackground});
        track.setBackground(a.getDrawable(0));
        a.recycle();

        itemPadding = (int) (12 * context.getResources().getDisplayMetrics().density);

        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = itemCount++;
        TextView item = new TextView(context);
        item.setText(action.getTitle());
        item.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(itemPadding * 2, itemPadding, itemPadding * 2, itemPadding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                dismiss();
            }
        });
        track.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup under parentView, right edges aligned, or above it when there is no room
     * below. anchor only supplies the window the popup is attached to.
     */
    public void show(View anchor, View parentView) {
        measure();
        int[] location = new int[2];
        parentView.getLocationOnScreen(location);

        int x = location[0] + parentView.getWidth() - track.getMeasuredWidth();
        int y = location[1] + parentView.getHeight();
        if (y + track.getMeasuredHeight() > context.getResources().getDisplayMetrics().heightPixels) {
            y = location[1] - track.getMeasuredHeight();
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(x, 0), Math.max(y, 0));
    }

    /**
     * Shows the popup centred on the screen point x, y, above it when there is room and below it
     * otherwise.
     */
    public void show(View anchor, int x, int y) {
        measure();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int left = Math.min(x - track.getMeasuredWidth() / 2, metrics.widthPixels - track.getMeasuredWidth());
        int top = y - track.getMeasuredHeight();
        if (top < 0) {
            top = y;
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(left, 0), top);
    }

    public void dismiss() {
        window.dismiss();
    }

    private void measure() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        track.measure(unspecified, unspecified);
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }
}

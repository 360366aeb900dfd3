/*
 * Arrow-key and touch movement for a TextView that steps between clickable spans and fires them,
 * and falls back to ordinary cursor movement otherwise. Arrow keys move the selection to the
 * previous or next ClickableSpan in the visible lines. Center or enter clicks a span that the
 * selection overlaps alone, and a tap on a ColorLinkSpan calls its onClick. Two marker spans on
 * the text buffer steer this: a SelectionSpanObject turns link stepping and tap handling off, and
 * FROM_BELOW records that focus arrived backward so an empty selection counts as a cursor at the
 * end. getInstance hands out one shared instance.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class LinkAndSelectionMovementMethod extends ArrowKeyMovementMethod {
    /**
     * Codes for action().
     */
    private static final int CLICK = 1;
    private static final int DOWN = 3;
    private static LinkAndSelectionMovementMethod sInstance = null;
    private static final int UP = 2;
    /**
     * Zero-length marker span; as a NoCopySpan it is not carried into copies of the text.
     */
    private static Object FROM_BELOW = new NoCopySpan.Concrete();
    /**
     * Marker whose presence anywhere in the buffer makes isSelectionActive true; only its type is
     * checked, so any SelectionSpanObject counts.
     */
    private static Object SELECTION_SPAN = new SelectionSpanObject();

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkAndSelectionMovementMethod();
        }
        return sInstance;
    }

    private boolean isSelectionActive(Spannable buffer) {
        return buffer.getSpans(0, buffer.length(), SelectionSpanObject.class).length > 0;
    }

    public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
        // Only the first press of center or enter counts.
        // action(CLICK) returns false even after firing a link, so the key still reaches the base
        // method.
        if (!(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) || event.getRepeatCount() != 0 || !action(CLICK, widget, buffer)) {
            return super.onKeyDown(widget, buffer, keyCode, event);
        }
        return true;
    }

    /**
     * Left and up both go to the previous link, and right and down to the next. The base movement
     * runs only when selection mode is on or no link qualifies.
     */
    protected boolean left(TextView widget, Spannable buffer) {
        if (!isSelectionActive(buffer) && action(UP, widget, buffer)) {
            return true;
        }
        return super.left(widget, buffer);
    }

    protected boolean right(TextView widget, Spannable buffer) {
        if (!isSelectionActive(buffer) && action(DOWN, widget, buffer)) {
            return true;
        }
        return super.right(widget, buffer);
    }

    protected boolean up(TextView widget, Spannable buffer) {
        if (!isSelectionActive(buffer) && action(UP, widget, buffer)) {
            return true;
        }
        return super.up(widget, buffer);
    }

    protected boolean down(TextView widget, Spannable buffer) {
        if (!isSelectionActive(buffer) && action(DOWN, widget, buffer)) {
            return true;
        }
        return super.down(widget, buffer);
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (handleLinkClick(widget, buffer, event)) {
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Clears a FROM_BELOW marker left over from an earlier focus, unless selection mode is on.
     */
    public void initialize(TextView widget, Spannable text) {
        if (!isSelectionActive(text)) {
            text.removeSpan(FROM_BELOW);
        }
        super.initialize(widget, text);
    }

    public void onTakeFocus(TextView view, Spannable text, int dir) {
        if (!isSelectionActive(text)) {
            // Remember that focus came from below so navigation starts at the end
            if ((dir & View.FOCUS_BACKWARD) != 0) {
                text.setSpan(FROM_BELOW, 0, 0, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                text.removeSpan(FROM_BELOW);
            }
        }
        super.onTakeFocus(view, text, dir);
    }

    /**
     * The visible window runs from scrollY down by the view height minus the vertical padding. It
     * is mapped to lines and then to the character offsets first and last, and only links
     * overlapping that range are candidates.
     */
    private boolean action(int what, TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();
        int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
        int areaTop = widget.getScrollY();
        int areaBottom = (widget.getHeight() + areaTop) - padding;
        int line1 = layout.getLineForVertical(areaTop);
        int line2 = layout.getLineForVertical(areaBottom);
        int first = layout.getLineStart(line1);
        int last = layout.getLineEnd(line2);
        ClickableSpan[] links = buffer.getSpans(first, last, ClickableSpan.class);
        int selStart = Selection.getSelectionStart(buffer);
        int selEnd = Selection.getSelectionEnd(buffer);
        int minSelection = Math.min(selStart, selEnd);
        int maxSelection = Math.max(selStart, selEnd);
        // Selection.getSelectionStart gives -1 when there is no selection; with FROM_BELOW set,
        // that case becomes a cursor at the end of the text.
        if (minSelection < 0 && buffer.getSpanStart(FROM_BELOW) >= 0) {
            minSelection = buffer.length();
            maxSelection = minSelection;
        }
        // A selection past the visible window becomes MAX_VALUE at both ends, and one above it
        // becomes -1. Either way the two ends stay equal, so the search below treats it as a bare
        // cursor.
        if (minSelection > last) {
            maxSelection = Integer.MAX_VALUE;
            minSelection = Integer.MAX_VALUE;
        }
        if (maxSelection < first) {
            maxSelection = -1;
            minSelection = -1;
        }
        switch (what) {
            case CLICK:
                // An empty selection cannot pick a link. A range must overlap exactly one
                // ClickableSpan, so a selection that covers two links does nothing here.
                if (minSelection == maxSelection) {
                    return false;
                }
                ClickableSpan[] candidates = buffer.getSpans(minSelection, maxSelection, ClickableSpan.class);
                if (candidates.length != 1) {
                    return false;
                }
                candidates[0].onClick(widget);
                return false;
            // Picks the link whose end comes closest before the selection's end, or, with a bare
            // cursor, the link that ends last. Example: with links at 5–10 and 20–25 and 20–25
            // selected, only end 10 is below 25, so 5–10 is chosen.
            case UP: {
                int bestStart = -1;
                int bestEnd = -1;
                for (int i = 0; i < links.length; i++) {
                    int end = buffer.getSpanEnd(links[i]);
                    if ((end < maxSelection || minSelection == maxSelection) && end > bestEnd) {
                        bestStart = buffer.getSpanStart(links[i]);
                        bestEnd = end;
                    }
                }
                if (bestStart < 0) {
                    return false;
                }
                // The selection is anchored at the link's end, with the cursor at its start.
                Selection.setSelection(buffer, bestEnd, bestStart);
                return true;
            }
            // Mirror of UP: picks the link that starts soonest after the selection's start, or,
            // with a bare cursor, the first link. With 5–10 selected in the same example, start 20
            // wins. With 20–25 selected no link qualifies, and the base method moves the cursor
            // instead.
            case DOWN: {
                int bestStart = Integer.MAX_VALUE;
                int bestEnd = Integer.MAX_VALUE;
                for (int i = 0; i < links.length; i++) {
                    int start = buffer.getSpanStart(links[i]);
                    if ((start > minSelection || minSelection == maxSelection) && start < bestStart) {
                        bestEnd = buffer.getSpanEnd(links[i]);
                        bestStart = start;
                    }
                }
                if (bestEnd >= Integer.MAX_VALUE) {
                    return false;
                }
                Selection.setSelection(buffer, bestStart, bestEnd);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Maps the touch point to a text offset by removing the left and top padding and adding the
     * scroll, then finding the line and the offset on it. ACTION_DOWN on a link is consumed
     * without firing, so the base method never sees it. The click fires on ACTION_UP, using the
     * first ColorLinkSpan found at that offset; other ClickableSpans are ignored here.
     */
    private boolean handleLinkClick(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (isSelectionActive(buffer)) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int y = ((int) event.getY()) - widget.getTotalPaddingTop();
            int off = widget.getLayout().getOffsetForHorizontal(widget.getLayout().getLineForVertical(y + widget.getScrollY()), (((int) event.getX()) - widget.getTotalPaddingLeft()) + widget.getScrollX());
            ColorLinkSpan[] link = buffer.getSpans(off, off, ColorLinkSpan.class);
            if (link.length == 0) {
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                link[0].onClick(widget);
            }
            return true;
        }
        return false;
    }

    /**
     * Attaches the marker that isSelectionActive checks, which turns off link stepping, tap
     * handling and FROM_BELOW bookkeeping.
     */
    private void setSelectionActive(Spannable buffer) {
        buffer.setSpan(SELECTION_SPAN, 0, 0, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    static class SelectionSpanObject {
    }
}

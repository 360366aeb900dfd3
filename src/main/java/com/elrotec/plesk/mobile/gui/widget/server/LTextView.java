/*
 * TextView that removes URLSpans from any Spannable text it is given. On the copy menu action it
 * puts the chosen text on the clipboard with its ColorLinkSpans removed. The base handler runs
 * first and the clipboard is then overwritten, so the span-free copy is the one kept.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class LTextView extends TextView {
    public LTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes the spans in place and returns the same object when the text is already Spannable.
     * When it is only Spanned, a SpannableString copy is returned. Plain text comes back
     * unchanged.
     */
    private CharSequence removeClickableSpans(CharSequence chars) {
        if (chars instanceof Spanned) {
            Spannable spannable;
            if (chars instanceof Spannable) {
                spannable = (Spannable) chars;
            } else {
                spannable = new SpannableString(chars);
                chars = spannable;
            }
            for (Object obj : spannable.getSpans(0, chars.length(), ColorLinkSpan.class)) {
                spannable.removeSpan(obj);
            }
        }
        return chars;
    }

    /**
     * URLSpans are removed from the caller's own Spannable object before the base class sees it;
     * other text types pass through untouched.
     */
    public void setText(CharSequence text, BufferType type) {
        stripURLSpans(text);
        super.setText(text, type);
    }

    public boolean onTextContextMenuItem(int id) {
        CharSequence charSequence = null;
        if (id == android.R.id.copy) {
            int start;
            int end;
            int length = getText().length();
            // Without focus there is no user selection, so the whole text is copied. The selection
            // ends can come in either order, so they are sorted and clamped at zero.
            if (isFocused()) {
                int selectionStart = getSelectionStart();
                int selectionEnd = getSelectionEnd();
                start = Math.max(0, Math.min(selectionStart, selectionEnd));
                end = Math.max(0, Math.max(selectionStart, selectionEnd));
            } else {
                end = length;
                start = 0;
            }
            // Copy the selected text without the clickable link spans
            charSequence = removeClickableSpans(getText().subSequence(start, end));
        }
        // The range is read before this call, so it is the one the user chose, whatever the base
        // copy does to the selection.
        boolean result = super.onTextContextMenuItem(id);
        if (id == android.R.id.copy && charSequence != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(charSequence);
            } else {
                ((android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, charSequence));
            }
        }
        // Before Honeycomb the soft keyboard is hidden after every context menu action, not only
        // after copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return result;
    }

    private void stripURLSpans(CharSequence text) {
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            for (Object obj : spannable.getSpans(0, text.length(), URLSpan.class)) {
                spannable.removeSpan(obj);
            }
        }
    }
}

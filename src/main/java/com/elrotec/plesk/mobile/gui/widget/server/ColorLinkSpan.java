/*
 * Underlined, colored text span whose click action comes from subclasses through onClick. The
 * movement method in this package finds these spans under a tap and calls onClick, and LTextView
 * removes them from copied text. Its only state is the color, which is written to a Parcel and
 * read back as one int.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.View;

public abstract class ColorLinkSpan extends CharacterStyle implements UpdateAppearance, ParcelableSpan {
    private static final int COLOR_LINK_SPAN_ID = 777;
    private int color;

    public ColorLinkSpan(int color) {
        this.color = color;
    }

    /**
     * Reads the one int that writeToParcel writes, so the two must change together if more state
     * is added.
     */
    public ColorLinkSpan(Parcel parcel) {
        this.color = parcel.readInt();
    }

    public abstract void onClick(View widget);

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.color);
    }

    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        ds.setColor(this.color);
    }

    public int describeContents() {
        return 0;
    }

    public int getSpanTypeId() {
        return COLOR_LINK_SPAN_ID;
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    public interface OnClickListener {
        void onClick(View widget, int start, int end);
    }
}

/*
 * Stacks three OneProgressBar children vertically, styled as top, centre and bottom, and forwards
 * text, size and colour settings to all of them. Text attributes from the layout are read once in
 * the constructor, and setProgress scales the three values against one shared maximum so their
 * lengths stay comparable.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.elrotec.plesk.mobile.R;

public class ThreeProgressBar extends LinearLayout {
	
	private static final float VERTICAL_MARGIN = 8f;
	private static final float MIN_HEIGHT = 27f;

	private OneProgressBar progressBarTop;
	private OneProgressBar progressBarCenter;
	private OneProgressBar progressBarBottom;

	public ThreeProgressBar(Context context) {
		this(context, null);
	}

	public ThreeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		progressBarTop = new OneProgressBar(context);
		progressBarCenter = new OneProgressBar(context);
		progressBarBottom = new OneProgressBar(context);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextStyle);
		// Index 3 is read as a text size in pixels and applied only when positive; indices 2 and 1
		// are colours that fall back to black and are always applied.
		float textSize = typedArray.getDimension(3, 0);
		int textColor = typedArray.getColor(2, Color.BLACK);
		int textAuxColor = typedArray.getColor(1, Color.BLACK);
		typedArray.recycle();

		if (textSize > 0) {
			setTextSize(textSize);
		}
		setTextColor(textColor);
		setTextAuxColor(textAuxColor);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins and minimum height are given in dp and converted to pixels; at a density of 2, 8
		// dp becomes 16 px and 27 dp becomes 54 px.
		int marginVerticalInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VERTICAL_MARGIN,
				getResources().getDisplayMetrics()));
		layoutParams.setMargins(0, marginVerticalInPixels, 0, marginVerticalInPixels);

		// One LayoutParams instance is shared by all three bars, so changing it later affects each
		// of them.
		progressBarTop.setLayoutParams(layoutParams);
		progressBarCenter.setLayoutParams(layoutParams);
		progressBarBottom.setLayoutParams(layoutParams);

		int minHeightInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_HEIGHT,
				getResources().getDisplayMetrics()));
		progressBarTop.setMinimumHeight(minHeightInPixels);
		progressBarCenter.setMinimumHeight(minHeightInPixels);
		progressBarBottom.setMinimumHeight(minHeightInPixels);

		progressBarTop.setStyle(OneProgressBar.Style.TOP);
		progressBarCenter.setStyle(OneProgressBar.Style.CENTER);
		progressBarBottom.setStyle(OneProgressBar.Style.BOTTOM);

		setOrientation(LinearLayout.VERTICAL);
		addView(progressBarTop);
		addView(progressBarCenter);
		addView(progressBarBottom);
	}

	public void setProgress(float top, float center, float bottom) {
		// The shared scale is the largest of the three values but never below 100; for 50, 120 and
		// 30 it is 120, so the first bar fills about 42 percent.
		float maxValue = Math.max(Math.max(top, center), Math.max(bottom, 100));
		progressBarTop.setProgress(top, maxValue);
		progressBarCenter.setProgress(center, maxValue);
		progressBarBottom.setProgress(bottom, maxValue);
	}

	/**
	 * setText1, setText2 and setText3 set the top, centre and bottom bars.
	 */
	public void setText1(String string) {
		progressBarTop.setText(string);
	}

	public void setText2(String string) {
		progressBarCenter.setText(string);
	}

	public void setText3(String string) {
		progressBarBottom.setText(string);
	}

	public void setTextSize(float size) {
		progressBarTop.setTextSize(size);
		progressBarCenter.setTextSize(size);
		progressBarBottom.setTextSize(size);
	}

	public void setTextColor(int color) {
		progressBarTop.setTextColor(color);
		progressBarCenter.setTextColor(color);
		progressBarBottom.setTextColor(color);
	}

	public void setTextAuxColor(int color) {
		progressBarTop.setTextAuxColor(color);
		progressBarCenter.setTextAuxColor(color);
		progressBarBottom.setTextAuxColor(color);
	}
}

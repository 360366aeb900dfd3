package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;

/**
 * Represents a view that consists of three adjacent text views.
 */
public class ThreeTextView extends LinearLayout {

	private TextView text1;
	private TextView text2;
	private TextView text3;

	public ThreeTextView(Context context) {
		super(context);

		init();
	}

	public ThreeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The text views must exist before the attribute values are applied to them.
		init();

        TypedArray a=getContext().obtainStyledAttributes(attrs, R.styleable.TextStyle);
        // getDimension returns pixels, hence the PX unit below. A -1 result means unset, and a
        // white colour reads as unset too.
        float textSize = a.getDimension(3,-1);
        int textColor = a.getColor(2,-1);
        a.recycle();
        if(textColor != -1){
        	setTextColor(textColor);
        }
        if(textSize != -1){
            setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        }
	}

	private void init() {
		text1 = new TextView(getContext());
		text2 = new TextView(getContext());
		text3 = new TextView(getContext());

		// Zero width with weight 1 gives three equal columns whatever the text length.
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		addView(text1, layoutParams);
		addView(text2, layoutParams);
		addView(text3, layoutParams);

		text1.setBackgroundResource(R.drawable.three_text_view_1);
		text2.setBackgroundResource(R.drawable.three_text_view_2);
		text3.setBackgroundResource(R.drawable.three_text_view_3);
		text1.setGravity(Gravity.CENTER);
		text2.setGravity(Gravity.CENTER);
		text3.setGravity(Gravity.CENTER);
		// Each cell shows one line; newlines are displayed as spaces.
		text1.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		text2.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		text3.setTransformationMethod(SingleLineTransformationMethod.getInstance());
	}

	/**
	 * Set the text size of all the text views - in SP.
	 * 
	 * @param size
	 *            size
	 */
	public void setTextSize(float size) {
		text1.setTextSize(size);
		text2.setTextSize(size);
		text3.setTextSize(size);
	}

	/**
	 * Final, so the call from the constructor can't reach a subclass override.
	 */
	public final void setTextSize(int unit, float size) {
		text1.setTextSize(unit, size);
		text2.setTextSize(unit, size);
		text3.setTextSize(unit, size);
	}
	
	public final void setTextColor(int color) {
		text1.setTextColor(color);
		text2.setTextColor(color);
		text3.setTextColor(color);
	}

	/**
	 * Set the text on each text view.
	 * 
	 * @param text1
	 *            text for the left text view
	 * @param text2
	 *            text for the center text view
	 * @param text3
	 *            text for the right text view
	 */
	public void setText(String text1, String text2, String text3) {
		this.text1.setText(text1);
		this.text2.setText(text2);
		this.text3.setText(text3);
	}

	/**
	 * String resource IDs; each must name an existing string.
	 */
	public void setText(int text1, int text2, int text3) {
		this.text1.setText(text1);
		this.text2.setText(text2);
		this.text3.setText(text3);
	}

}

package com.elrotec.plesk.mobile.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elrotec.plesk.mobile.R;

/*
 * Custom EditText class for simple source code editing.
 * Adds line numbers and highlights the currently selected line. 
 */

public class EditorEditText extends EditText {

    /**
     * Left gutter width in pixels. It is also used to place the separator line.
     */
    private int padding;
	
	/*
	 * Values for conversion between density-independent & device pixels
	 */
	
	protected float mScale;
	/**
	 * Margin in dp. At density 2.0 this becomes 10 px.
	 */
	protected int mPaddingDP = 5;
	protected int mPadding;
	
	/*
	 * Paint objects for drawing line numbers and current line highlight.
	 */
	
	protected Paint mPaintNumbers = new Paint();
	protected Paint mPaintHighlight = new Paint();

	/*
	 * Holds the index of the currently selected (highlighted) line
	 */
	
	protected int mHighlightedLine;

	/*
	 * Rect objects used in onDraw method to enhance performance
	 */
	
	protected Rect mDrawingRect;
	protected Rect mLineBounds;

	public EditorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		/* 
		 * Get display density
		 */
		
		mScale = context.getResources().getDisplayMetrics().density;
		
		/*
		 * Calculate the padding in pixels in order to reach a visually appealing result on all display densities
		 */

		mPadding = (int)(mPaddingDP * mScale);
		
		/*
		 *  Initialize other values
		 */
		
		mHighlightedLine = 0;

		/*
		 * Initialize Rects
		 */
		
		mDrawingRect = new Rect();
		mLineBounds = new Rect();

		/*
		 * Set up Paint objects. The padding is needed so line numbers are not directly on the left screen edge, but have a small margin, which makes them more readable.
		 */

		update();

		padding = 3;
		// Left padding leaves room for three digits of line numbers plus half a character before the separator line
		padding = (int) (3 * mPaintNumbers.getTextSize() + mPadding + 0.5 * getTextSize());
		// update() has to run first because the gutter is derived from the number paint's text
		// size. For example, with text size 30 px and density 2: 3*30 + 10 + 15 = 115 px.
		setPadding(padding, mPadding, mPadding, mPadding);
	}

	/*
	 * This is where the magic happens:
	 * 
	 * For every line (identified by the index i), we first determine its bounds (so its y-position is known) and then draw a line-number right next to it.
	 * For the current line, we also draw a highlight.
     */

	@Override
	public void onDraw(Canvas canvas) {
		// Every line is visited, not only the visible ones.
		int startLine = 0;
		int endLine = getLineCount();

		/*
		 * Retrieve the drawing area (visible screen) using our reused Rect object (in order to save CPU).
		 * 
		 * We don't need to care about clipping, because the underlying EditText does that for us.
		 */
		
		this.getDrawingRect(mDrawingRect);

		/*
		 * Compute the highlighted line.
		 */
		
		computeLineHighlight();

		/*
		 * Draw line numbers.
		 * 
		 * During the draw loop, we compute the position of each line inside the EditText. By adding the drawing rect's left border to this position, we are able to draw the number inside the number area.
		 */

        int xHorizontal = (int)(mDrawingRect.left + padding - 0.5 * getTextSize());
		// The separator sits half a character left of where the text starts. With a 115 px gutter
		// and 30 px text, it lands at left + 100.
		for (int i = startLine; i < endLine; i++) {
			// The return value is the baseline used for the number, and mLineBounds gets the
			// line's top and bottom.
			int baseline = getLineBounds(i, mLineBounds);
			/* 
			 * Draw highlight
			 */
			if (i == mHighlightedLine) {
				/*
				 * HINT: mDrawingRect.right is to fill the whole line
				 */
				canvas.drawRect(0,
						mLineBounds.top,
						mDrawingRect.right,
						mLineBounds.bottom,
						mPaintHighlight);
			}
			// Numbers shown are 1-based, while mHighlightedLine is 0-based.
			canvas.drawText("" + (i + 1), mDrawingRect.left + mPadding, baseline, mPaintNumbers);
            canvas.drawLine(xHorizontal, mDrawingRect.top, xHorizontal, mDrawingRect.bottom, mPaintNumbers);
		}

		// Drawn last so the text lies over the highlight and the gutter.
		super.onDraw(canvas);
	}

	/*
	 * Compute the select (highlighted) line. This is done by retrieving the current text cursor position and then obtaining the line for this character position. mHighlightedLine is an index, starting with 0.
	 */
	
	protected void computeLineHighlight() {
		int currentCursorOffset = getSelectionStart();
		Layout layout = getLayout();
		if (layout != null) {
			// layout might be null sometimes - ignore that case (no layout == no current line)
			mHighlightedLine = layout.getLineForOffset(currentCursorOffset);
		}
	}

	/*
	 * This function is public, because it needs to be called when new text
	 * is set, for example from outside using TextView.setText();
	 */
	
	public void update() {
		// The number text size is copied from the current EditText size. The gutter width is
		// computed only in the constructor, so calling this later does not resize it.
		mPaintNumbers.setTypeface(Typeface.MONOSPACE);
		mPaintNumbers.setAntiAlias(true);
		mPaintHighlight.setColor(getResources().getColor(R.color.editor_highlight));
		mPaintNumbers.setColor(Color.GRAY);		
		mPaintNumbers.setTextSize(getTextSize());
	}
}

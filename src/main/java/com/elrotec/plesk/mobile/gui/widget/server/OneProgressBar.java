/*
 * Draws a horizontal progress bar whose filled part is a clipped shape drawable and whose progress
 * text is painted beside or over the fill. Progress comes either as an integer, labelled "N%", or
 * as a float pair rescaled onto a fixed maximum of MAX_LEVEL with a custom or one-decimal label.
 * Text bounds are measured whenever text or size changes and feed both onMeasure, which sizes the
 * view to the text, and onDraw, which places and colours the text by how much room the fill
 * leaves.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.elrotec.plesk.mobile.R;

public class OneProgressBar extends ProgressBar {

    public static enum Style{
        TOP,
        CENTER,
        BOTTOM;
    }

    private String progressText;

    private Paint textPaint = new Paint();
    private Rect textRect = new Rect();
    private Rect drawRect = new Rect();

    private float textAscent;
    private float textDescent;

    /**
     * textColor1 is used when the text sits on the unfilled part right of the fill, textColor2
     * when it overlaps the fill.
     */
    private int textColor1;
    private int textColor2;

    /**
     * Level set in onDraw from the current progress reveals only that fraction of the shape,
     * starting from the left.
     */
    private ClipDrawable clipDrawable;

    /**
     * Level of a fully revealed ClipDrawable; setProgress(float, float) also uses it as the bar
     * maximum so fractions keep a resolution of one ten-thousandth.
     */
    private static final int MAX_LEVEL = 10000;

    public OneProgressBar(Context context) {
        this(context, null);
    }

    public OneProgressBar(Context context, AttributeSet attrs){
        this(context, attrs, R.attr.progressBarStyle);
    }

    public OneProgressBar(Context context, AttributeSet attrs, int defStyle){
        this(context, attrs, defStyle, R.style.ProgressBar);
    }

    public OneProgressBar(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyle, res);
        String text = a.getString(0);
        float textSize = a.getDimension(3, textPaint.getTextSize());
        int textColor1 = a.getColor(2, textPaint.getColor());
        // The auxiliary colour defaults to the main colour, so without index 1 the text looks the
        // same beside and over the fill.
        int textColor2 = a.getColor(1, textColor1);
        a.recycle();

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);

        setTextColor(textColor1);
        setTextAuxColor(textColor2);
        // Size is applied before setText so the measured text bounds use the final size.
        setTextSize(textSize);
        if (text != null){
            setText(text);
        }
        setStyle(Style.CENTER);
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = Math.round( -textAscent + textDescent ) + getPaddingTop() + getPaddingBottom();
            // Height is the font's line height (ascent is negative, so -ascent + descent is
            // positive) plus vertical padding, never below the suggested minimum.
            result = Math.max(result, getSuggestedMinimumHeight());
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the text
            result = textRect.width() + getPaddingLeft() + getPaddingRight();
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public void setProgress(int progress) {
        // the super constructor calls this before the fields are initialised
        if (textPaint == null) {
            // progressText has no initializer, so a value stored here while the super constructor
            // runs is not overwritten when field initialisers run afterwards.
            progressText = progress +"%";
        } else {
            _setText(progress +"%");
        }
        super.setProgress(progress);
    }

    public void setProgress(float progress, float max, String newProgressText) {
        _setText(newProgressText);
        super.setMax(MAX_LEVEL);
        // Example: progress 3 of max 8 becomes 0.375 * 10000 = 3750 of 10000.
        super.setProgress(Math.round((progress / max) * MAX_LEVEL) );
    }

    public void setProgress(float progress, float max)
    {
        // Formats with the default locale, e.g. 3 of 8 gives "37.5%", with the decimal separator
        // of the device locale.
        String newProgressText = String.format("%.1f%%", (progress / max) * 100);
        setProgress(progress, max, newProgressText);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int textColor;

        getDrawingRect(drawRect);

        float scale = (float)getProgress() / getMax();

        clipDrawable.setLevel((int) (scale * MAX_LEVEL));
        clipDrawable.setBounds(drawRect);
        clipDrawable.draw(canvas);

        int progressX = Math.round(scale * drawRect.width());
        int remainingX = drawRect.width() - progressX;
        int textWidth = textRect.width() + getPaddingLeft() + getPaddingRight();
        float textX;

        // For a 200-pixel bar and 40-pixel text with padding: at 50% the fill ends at 100 and 100
        // remain, so the text follows the fill in textColor1; at 90% only 20 remain but the fill
        // is 180 wide, so the text ends at the fill's edge in textColor2; only when neither side
        // fits does it start at the left edge over the fill.
        if (remainingX >= textWidth){
            textX = drawRect.left + progressX + getPaddingLeft();
            textColor = textColor1;
        } else if (progressX >= textWidth){
            textX = drawRect.left + (progressX - textWidth) + getPaddingLeft();
            textColor = textColor2;
        } else {
            textX = drawRect.left + getPaddingLeft();
            textColor = textColor2;
        }
        float textY = drawRect.centerY();

        textPaint.setColor(textColor);
        // Subtracting textRect.left cancels the glyphs' left bearing, and subtracting the mean of
        // ascent and descent centres the text vertically, e.g. ascent -12 and descent 4 put the
        // baseline 4 pixels below centre.
        canvas.drawText(progressText, textX - textRect.left, textY - (textAscent + textDescent) / 2, textPaint);
    }

    /**
     * Updates text and bounds without requesting layout, as progress updates do; setText adds
     * relayout and redraw.
     */
    protected void _setText(String text){
        progressText = text;
        textPaint.getTextBounds(text, 0, text.length(), textRect);
    }

    public void setText(String text) {
        _setText(text);
        requestLayout();
        invalidate();
    }

    public void setStyle(Style style){
        int background = 0;
        switch (style){
            case TOP:
                background = R.drawable.three_progress_bar_top_shape;
                break;

            case CENTER:
                background = R.drawable.three_progress_bar_center_shape;
                break;

            case BOTTOM:
                background = R.drawable.three_progress_bar_bottom_shape;
                break;
        }
        // onDraw reads clipDrawable on every pass, so the new shape shows at the next draw.
        Drawable drawable = getResources().getDrawable(background);
        clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }

    public void setTextSize(float textSize){
        textPaint.setTextSize(textSize);
        // progressText must be non-null here, since its bounds are measured at once.
        textPaint.getTextBounds(progressText, 0, progressText.length(), textRect);
        textAscent = textPaint.ascent();
        textDescent = textPaint.descent();
    }

    public void setTextColor(int color)
    {
        textColor1 = color;
    }

    public void setTextAuxColor(int color){
        textColor2 = color;
    }
}

/*
 * Draws a ring chart: clockwise coloured wedges, one per value, covered by a white inner circle,
 * with a percentage label in the centre. setValuesForProgress turns raw values into sweep angles
 * and the label, and sets the full flag that makes onDraw paint a single full ring instead.
 * setProgress only replaces the label with a whole percent. Colours come from resource ids indexed
 * in step with the values. Text size and colour may come from layout attributes read once at
 * construction, and the value and progress setters invalidate so the next onDraw repaints from
 * these shared fields.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elrotec.plesk.mobile.R;

import java.util.Locale;

public class ResourcesProgressRing extends ProgressBar {
    /**
     * Last value passed to setProgress; it is only read back through getProgressF, and the drawing
     * does not use it.
     */
    private float progressF = 0;
    /**
     * Colour resource ids, not colour values, resolved through Resources.getColor in onDraw; entry
     * i colours segment i, so it needs at least as many entries as valuesForProgress.
     */
    private int[] colorsForProgress;
    /**
     * Sweep angle in degrees of each segment, filled by setValuesForProgress.
     */
    private float[] valuesForProgress;

    private Rect drawRect;
    private Rect circleRect;
    private Rect textRect;
    private RectF arc;
    private RectF circle;
    private Paint textAndArcPaint;
    private Paint circlePaint;
    /**
     * Starts as "0.0%" because the float 0 prints as 0.0; each later setter replaces it.
     */
    private String textProgress = progressF + "%";
    /**
     * Set when the values reach or exceed the maximum, which makes onDraw paint one full circle in
     * a single colour.
     */
    private boolean isFullProgress = false;

    /**
     * -1 marks a value not given by attributes; onDraw then falls back to the theme colour or the
     * paint's default text size.
     */
    private int textColor = -1;
    private float textSize = -1;


    public ResourcesProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
        // Seeds a sample of 10 and 30 out of 100 so valuesForProgress is not null before the first
        // draw.
        setValuesForProgress(new long[]{10, 30}, 100);
    }

    public ResourcesProgressRing(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    private void init(AttributeSet attributeSet) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setBackgroundResource(R.drawable.progress_ring_background);

        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.TextStyle);
        // Index 3 of the TextStyle styleable is read as a dimension and index 2 as a colour, with
        // -1 as the default so an absent attribute leaves the fields unset.
        float textSizeTemp = typedArray.getDimension(3, -1);
        int textColorTemp = typedArray.getColor(2, -1);
        typedArray.recycle();
        if (textColorTemp != -1) {
            textColor = textColorTemp;
        }
        if (textSizeTemp != -1) {
            textSize = textSizeTemp;
        }

        drawRect = new Rect();
        circleRect = new Rect();
        textRect = new Rect();

        arc = new RectF();
        circle = new RectF();

        textAndArcPaint = new Paint();
        circlePaint = new Paint();

        colorsForProgress = new int[]{R.color.ring_progress_color_1, R.color.ring_progress_color_2,
                R.color.ring_progress_color_3, R.color.ring_progress_color_4};
    }

    @Override
    public final void setProgress(int percent) {
        super.setProgress(percent);
        this.progressF = (float) percent;
        // Shows a whole percent, e.g. 42 becomes "42%"; a later setValuesForProgress call
        // overwrites it with one decimal.
        textProgress = percent + "%";
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Resources resources = getResources();
        if (textColor == -1) {
            textAndArcPaint.setColor(resources.getColor(R.color.primary_theme_color));
        } else {
            textAndArcPaint.setColor(textColor);
        }
        textAndArcPaint.setAntiAlias(true);
        textAndArcPaint.setStyle(Paint.Style.FILL);
        textAndArcPaint.setTextAlign(Paint.Align.CENTER);
        if (textSize != -1) {
            textAndArcPaint.setTextSize(textSize);
        }

        // The text is measured first so its height can centre it vertically further down.
        textAndArcPaint.getTextBounds(textProgress, 0, textProgress.length(), textRect);

        // Paint for inscribe circle
        circlePaint.setColor(resources.getColor(android.R.color.white));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        getDrawingRect(drawRect);

        // Creating of bounds for arc
        arc.set(drawRect);
        // Draw arc
        if (!isFullProgress) {
            // -90 degrees is twelve o'clock, and each wedge starts where the last ended; zero or
            // negative values are skipped. With the default 36 and 108 degrees the first spans -90
            // to -54 and the second -54 to 54.
            float startAngle = -90;
            for (int i = 0; i < valuesForProgress.length; i++) {
                if (valuesForProgress[i] > 0) {
                    textAndArcPaint.setColor(resources.getColor(colorsForProgress[i]));
                    // useCenter true draws filled pie wedges; the white circle drawn next covers
                    // their centres and leaves a ring.
                    canvas.drawArc(arc, startAngle, valuesForProgress[i], true, textAndArcPaint);
                    startAngle += valuesForProgress[i];
                }
            }
        } else {
            textAndArcPaint.setColor(resources.getColor(R.color.ring_progress_color_0));
            canvas.drawArc(arc, -90, 360, true, textAndArcPaint);
        }

        // Creating of bounds for inscribe circle
        int leftCircle = drawRect.left + 2 * (drawRect.right - drawRect.left) / 15;
        // The inner circle is inset by 2/15 of the size on every side, so for a 150 px view it
        // spans 20 to 130; integer division rounds each bound down.
        int rightCircle = drawRect.left + 13 * (drawRect.right - drawRect.left) / 15;
        int topCircle = drawRect.top + 2 * (drawRect.bottom - drawRect.top) / 15;
        int bottomCircle = drawRect.top + 13 * (drawRect.bottom - drawRect.top) / 15;
        circleRect.set(leftCircle, topCircle, rightCircle, bottomCircle);
        circle.set(circleRect);
        // Draw circle
        canvas.drawOval(circle, circlePaint);

        // Draw text
        float textX = drawRect.centerX();
        // Adding half the measured text height to the centre lowers the baseline so the glyphs sit
        // roughly centred; 30 px tall text on a centre of 75 gets baseline 90.
        float textY = (drawRect.centerY() + (textRect.bottom - textRect.top) / 2);
        textAndArcPaint.setColor(resources.getColor(R.color.primary_theme_color));

        canvas.drawText(textProgress, textX, textY, textAndArcPaint);
    }

    /**
     * Each angle is computed in long arithmetic, so fractions drop: 1 of 7 gives 51 degrees, not
     * 51.43. maxValue must be non-zero, otherwise the long division throws ArithmeticException for
     * any non-empty array.
     */
    public void setValuesForProgress(long[] longValues, long maxValue) {
        valuesForProgress = new float[longValues.length];
        float values = 0;
        for (int i = 0; i < longValues.length; i++) {
            valuesForProgress[i] = longValues[i] * 360 / maxValue;
            values += longValues[i];
        }
        // values is a float, so the label keeps its fraction: 40 of 100 gives "40.0%", and any
        // total at or above the maximum is capped at 100.
        float percent = values * 100 / maxValue;
        if (percent >= 100) {
            isFullProgress = true;
            percent = 100;
        } else {
            isFullProgress = false;
        }

        textProgress = String.format(Locale.US, "%.1f%%", percent);
        invalidate();
    }

    /**
     * Takes colour resource ids in place of the four defaults; it does not invalidate, so the new
     * colours show on the next redraw.
     */
    public void setColorsForProgress(int[] colorsForProgress) {
        this.colorsForProgress = colorsForProgress;
    }

    public float getProgressF() {
        return progressF;
    }
}

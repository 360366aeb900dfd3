/*
 * Draws a square bitmap holding a ring chart: a dark gradient disc, a filled wedge for the
 * percentage, and a black centre that leaves only the wedge's outer band visible, with the given
 * text in the middle. The size is 100dp converted for the current display and capped at the screen
 * width. Each call builds a new bitmap and new paints.
 */
package com.elrotec.plesk.mobile.gui.androidwidget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;

public class RoundProgressImage {

    public static Bitmap getImage(float percents, String text) {
        Resources resources = App.getInstance().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // At density 2.0, 100dp becomes 200px; a screen narrower than that uses its width instead.
        int diameter =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
        if (diameter > dm.widthPixels)
            diameter = dm.widthPixels;
        Bitmap bitmap = Bitmap.createBitmap(diameter,
                diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Sweep in degrees, for example 75 percent gives 270.
        float arcAngle = 360.f * percents / 100;

        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.progress_ring_bar_arc));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is in raw pixels and is not scaled by density.
        textPaint.setTextSize(20);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);


        Paint paintCircle = new Paint();
        paintCircle.setColor(resources.getColor(R.color.progress_ring_light_gray));
        paintCircle.setAntiAlias(true);
        paintCircle.setStyle(Paint.Style.FILL);

        Paint paintInnerCircle = new Paint();
        paintInnerCircle.setColor(Color.BLACK);
        paintInnerCircle.setAntiAlias(true);
        paintInnerCircle.setStyle(Paint.Style.FILL);

        Rect wholeBounds = new Rect();
        Rect circleBounds = new Rect();
        Rect innerCircleBounds = new Rect();
        Rect canvasBounds = new Rect();
        canvasBounds.set(0, 0, diameter, diameter);

        int margin = 1;
        wholeBounds.set(canvasBounds.left + margin, canvasBounds.top + margin, canvasBounds.right - margin,
                canvasBounds.bottom - margin);
        // The ring takes 2/15 of the diameter on each side
        int innerLeft = wholeBounds.left + (wholeBounds.right - wholeBounds.left) * 2 / 15;
        // For a 200px bitmap, wholeBounds spans 1..199 (width 198), so after integer division the
        // inner disc runs from 1+26=27 to 1+171=172.
        int innerRight = wholeBounds.left + (wholeBounds.right - wholeBounds.left) * 13 / 15;
        int innerTop = wholeBounds.top + (wholeBounds.bottom - wholeBounds.top) * 2 / 15;
        int innerBottom = wholeBounds.top + (wholeBounds.bottom - wholeBounds.top) * 13 / 15;

        // The inner disc grown by 1px, so the light-gray disc shows only as a thin rim around the
        // black one.
        circleBounds.set(innerLeft - margin, innerTop - margin, innerRight + margin, innerBottom + margin);
        float textX = wholeBounds.centerX();
        // Adding half the text height to the centre places the baseline so the glyphs sit about
        // centred vertically.
        float textY = wholeBounds.centerY() + (textBounds.bottom - textBounds.top) / 2;

        innerCircleBounds.set(innerLeft, innerTop, innerRight, innerBottom);

        Paint p = new Paint();
        // The gradient runs from top to bottom over the disc height.
        Shader mShader = new LinearGradient(0, 0, 0, wholeBounds.height(), Color.parseColor("#060606"),
                Color.parseColor("#2e2e2e"), Shader.TileMode.MIRROR);
        p.setShader(mShader);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        RectF oval = new RectF(wholeBounds);
        canvas.drawOval(oval, p);

        // useCenter makes this a pie wedge that starts at 12 o'clock (-90 degrees) and sweeps
        // clockwise. The two discs drawn next cover its middle.
        canvas.drawArc(new RectF(wholeBounds), -90, arcAngle, true, paint);
        canvas.drawOval(new RectF(circleBounds), paintCircle);
        canvas.drawOval(new RectF(innerCircleBounds), paintInnerCircle);

        canvas = new Canvas(bitmap);
        paintCircle.setAlpha(0);
        canvas.drawPaint(paintCircle);
        // The text is drawn last so it sits on top of the black centre.
        canvas.drawText(text, textX, textY, textPaint);

        return bitmap;
    }
}

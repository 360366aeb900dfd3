package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.elrotec.plesk.mobile.R;

public class ProgressRing extends ProgressBar {

    private static final int DEFAULT_TEXT_COLOR = R.color.primary_theme_color;
    private static final float DEFAULT_TEXT_SIZE = 16;

    private String textProgress;

    private Paint textAndArcPaint;
    private Paint circlePaint;

    private RectF circle;
    private RectF arc;

    private Rect textRect;
    private Rect circleRect;
    private Rect drawRect;

    public ProgressRing(Context context) {
        this(context, null);
    }

    public ProgressRing(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public ProgressRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = getResources();

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        setBackgroundResource(R.drawable.progress_ring_background);

        // -1 marks an absent attribute so the defaults below can replace it.
        float textSize = -1.0f;
        int textColor = -1;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextStyle);
            textSize = a.getDimension(3, -1.0f);
            textColor = a.getColor(2, -1);
            a.recycle();
        }

        if (textColor == -1) {
            textColor = res.getColor(DEFAULT_TEXT_COLOR);
        }
        if (textSize == -1.0f) {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE, res.getDisplayMetrics());
        }

        drawRect = new Rect();
        circleRect = new Rect();
        textRect = new Rect();

        arc = new RectF();
        circle = new RectF();

        circlePaint = new Paint();
        circlePaint.setColor(res.getColor(android.R.color.white));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textAndArcPaint = new Paint();
        textAndArcPaint.setAntiAlias(true);
        textAndArcPaint.setStyle(Paint.Style.FILL);
        textAndArcPaint.setTextAlign(Paint.Align.CENTER);
        textAndArcPaint.setColor(textColor);
        textAndArcPaint.setTextSize(textSize);
    }

    @Override
    public final void setProgress(int progress) {
        // Integer progress is labelled as whole percent, e.g. 7 becomes "7%", regardless of
        // getMax.
        textProgress = progress + "%";
        super.setProgress(progress);
    }

    public void setProgress(float progress) {
        // E.g. 42.37 shows as "42.4%" while the bar stores 42; formatting follows the default
        // locale.
        textProgress = String.format("%.1f%%", progress);
        super.setProgress( Math.round(progress) );
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Sweep in degrees, e.g. 25 of 100 gives 90.
        float progress = (float)getProgress()/getMax()*360;

        // 获取文本高度
        textAndArcPaint.getTextBounds(textProgress, 0, textProgress.length(), textRect);

        getDrawingRect(drawRect);

        //计算弧形
        arc.set(drawRect);

        // -90 degrees starts the sector at the top, and useCenter true fills it as a wedge to the
        // centre.
        canvas.drawArc(arc, -90, progress, true, textAndArcPaint);

        // 计算内部圆形
        int left = drawRect.left + (drawRect.right   - drawRect.left) * 2/15;
        int right= drawRect.left + (drawRect.right   - drawRect.left) * 13/15;
        int top  = drawRect.top  + (drawRect.bottom - drawRect.top ) * 2/15;
        int bottom = drawRect.top + (drawRect.bottom - drawRect.top ) * 13/15;

        // The disc spans 2/15 to 13/15 of each side, leaving a ring 2/15 of the size thick, e.g. a
        // 150-pixel view gives a disc from 20 to 130.
        circleRect.set(left, top, right, bottom);
        circle.set(circleRect);

        canvas.drawOval(circle, circlePaint);

        // 画出文字
        float textX = drawRect.centerX();
        // Half the text bounds height is added so the baseline sits about half a glyph height
        // below centre; horizontal centring comes from the paint's CENTER alignment.
        float textY = drawRect.centerY() +(textRect.bottom - textRect.top)/2;

        canvas.drawText(textProgress, textX, textY, textAndArcPaint);
    }
}

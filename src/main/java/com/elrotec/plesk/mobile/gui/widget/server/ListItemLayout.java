/*
 * List row that picks a background selector from its state and draws a status badge. The badge is
 * a left half-disc filled with a vertical gradient matched to the row's own background gradient,
 * edged by thin colored arcs, with a status icon on top. setState swaps the background and
 * redraws. onDraw recomputes all paints and geometry from resources on each pass, and draws
 * nothing while the add-server flag is set. The UNKNOWN state uses the NORMAL colors and selector
 * but draws no icon.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.elrotec.plesk.mobile.R;

public class ListItemLayout extends ItemServerListLayout {
    /**
     * At construction the state is still UNKNOWN, so the normal selector is set.
     */
    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground();
    }

    public ListItemLayout(Context context) {
        super(context);
        setBackground();
    }

    private void setBackground() {
        if (state == State.NORMAL) {
            setBackgroundResource(R.drawable.list_item_background_normal_selector);
        } else if (state == State.WARNING) {
            setBackgroundResource(R.drawable.list_item_background_warning_selector);
        } else if (state == State.ERROR) {
            setBackgroundResource(R.drawable.list_item_background_error_selector);
        } else {
            setBackgroundResource(R.drawable.list_item_background_normal_selector);
        }
    }

    /**
     * Also reached from setAddButton in the parent class, which leaves the background on the
     * normal selector.
     */
    public void setState(State state) {
        this.state = state;
        setBackground();
        invalidate();
        addServerButton = false;
    }

    protected void onDraw(Canvas canvas) {
        if (!addServerButton) {
            Paint normalPaint = new Paint();
            normalPaint.setAntiAlias(true);
            normalPaint.setStyle(Paint.Style.FILL);
            Rect selfRect = new Rect();
            getDrawingRect(selfRect);
            Resources res = getResources();
            int colorSeparator = res.getColor(R.color.list_item_dark_gray);
            Drawable statusBitmap;
            int colorGradientStartColor;
            int colorLine;
            int colorGradientEndColor;
            if (state == State.NORMAL) {
                statusBitmap = res.getDrawable(R.drawable.bitmap_ic_light_green);
                colorGradientStartColor = res.getColor(R.color.list_item_gradient_start_color);
                colorGradientEndColor = res.getColor(R.color.list_item_gradient_end_color);
                colorLine = res.getColor(R.color.list_item_light_gray);
            } else if (state == State.WARNING) {
                statusBitmap = res.getDrawable(R.drawable.bitmap_ic_light_yellow);
                colorGradientStartColor = res.getColor(R.color.list_item_warning_gradient_start_color);
                colorGradientEndColor = res.getColor(R.color.list_item_warning_gradient_end_color);
                colorLine = res.getColor(R.color.list_item_warning_light_yellow);
            } else if (state == State.ERROR) {
                statusBitmap = res.getDrawable(R.drawable.bitmap_ic_light_red);
                colorGradientStartColor = res.getColor(R.color.list_item_error_gradient_start_color);
                colorGradientEndColor = res.getColor(R.color.list_item_error_gradient_end_color);
                colorLine = res.getColor(R.color.list_item_error_light_red);
            } else {
                statusBitmap = res.getDrawable(R.drawable.bitmap_ic_light_green);
                colorGradientStartColor = res.getColor(R.color.list_item_gradient_start_color);
                colorGradientEndColor = res.getColor(R.color.list_item_gradient_end_color);
                colorLine = res.getColor(R.color.list_item_light_gray);
            }
            // A pressed, focused or selected row swaps its edge color for the selected border
            // color, which is used below for a wider ring.
            if (isPressed() || isFocused() || isSelected()) {
                colorLine = res.getColor(R.color.list_item_border_selected);
            }
            normalPaint.setColor(colorGradientStartColor);
            int statusHeight = statusBitmap.getIntrinsicHeight();
            int statusWidth = statusBitmap.getIntrinsicWidth();
            int top = res.getDimensionPixelSize(R.dimen.list_item_padding) + res.getDimensionPixelSize(R.dimen.list_item_padding_top_extra);
            int left = res.getDimensionPixelOffset(R.dimen.list_item_padding_left);
            // The icon is drawn at its intrinsic size, offset from the row's top-left by the
            // padding dimens. The disc box is 2 px wider on each side than the icon, 1 px higher,
            // and 3 px lower.
            Rect statusRect = new Rect(selfRect.left + left, selfRect.top + top, (selfRect.left + left) + statusWidth, (selfRect.top + top) + statusHeight);
            Rect discRect = new Rect(statusRect.left - 2, statusRect.top - 1, statusRect.right + 2, statusRect.bottom + 3);
            // Each color is split into its 8-bit red, green and blue channels. The alpha byte is
            // dropped here and restored when the colors are rebuilt.
            int gradientStartRedColor = (colorGradientStartColor & 0xff0000) >> 16;
            int gradientStartGreenColor = (colorGradientStartColor & 0xff00) >> 8;
            int gradientStartBlueColor = colorGradientStartColor & 0xff;
            int topShiftGradient = res.getDimensionPixelOffset(R.dimen.list_item_top_shift);
            int bottomShiftGradient = res.getDimensionPixelOffset(R.dimen.list_item_bottom_shift);
            // Height over which the row gradient runs, leaving out the top and bottom shifts. It
            // must be nonzero, because the channel values below divide by it.
            int gradientHeight = (selfRect.bottom - selfRect.top) - topShiftGradient - bottomShiftGradient;
            int redDelta = ((colorGradientEndColor & 0xff0000) >> 16) - gradientStartRedColor;
            int greenDelta = ((colorGradientEndColor & 0xff00) >> 8) - gradientStartGreenColor;
            int blueDelta = (colorGradientEndColor & 0xff) - gradientStartBlueColor;
            // Interpolate the item's background gradient at the top and bottom of the status badge
            int startOffset = (discRect.top - selfRect.top) + topShiftGradient;
            // Example: topShift 2, discRect.top 10 px below the row top, gradientHeight 100, red
            // 200→100. startOffset = 12, and startRed = 12 × -100 / 100 + 200 = 188. Integer
            // division truncates toward zero.
            int endOffset = (discRect.bottom - selfRect.top) + topShiftGradient;
            int startRed = startOffset * redDelta / gradientHeight + gradientStartRedColor;
            int startGreen = startOffset * greenDelta / gradientHeight + gradientStartGreenColor;
            int startBlue = startOffset * blueDelta / gradientHeight + gradientStartBlueColor;
            // The same interpolation at the disc's bottom edge, so the badge gradient follows the
            // row gradient across the disc's height.
            int endRed = gradientStartRedColor + endOffset * redDelta / gradientHeight;
            int endGreen = gradientStartGreenColor + endOffset * greenDelta / gradientHeight;
            int endBlue = gradientStartBlueColor + endOffset * blueDelta / gradientHeight;
            // Adding -16777216, which is 0xFF000000 as an int, makes each color fully opaque. For
            // example, red 188, green 0 and blue 0 become 0xFFBC0000.
            Shader gradient = new LinearGradient(discRect.left, discRect.top, discRect.left, discRect.bottom, (startRed << 16) - 16777216 + (startGreen << 8) + startBlue, (endRed << 16) - 16777216 + (endGreen << 8) + endBlue, Shader.TileMode.CLAMP);
            // The copies are made before the shader is set, so the edge and separator paints stay
            // solid colors.
            Paint colorPaintLine = new Paint(normalPaint);
            Paint colorPaintSeparator = new Paint(normalPaint);
            colorPaintLine.setColor(colorLine);
            colorPaintSeparator.setColor(colorSeparator);
            normalPaint.setShader(gradient);
            // Arc angles run clockwise from three o'clock, so a start of 90 with a sweep of 180
            // covers bottom through left to top. With useCenter true, that fills the left half of
            // the oval. Selected rows get one arc grown by selectedShift on every side, which
            // leaves a ring of that width around the gradient disc drawn later.
            if (isPressed() || isFocused() || isSelected()) {
                int selectedShift = res.getDimensionPixelOffset(R.dimen.list_item_selected_shift);
                Rect rectSelected = new Rect(discRect.left - selectedShift, discRect.top - selectedShift, discRect.right + selectedShift, discRect.bottom + selectedShift);
                canvas.drawArc(new RectF(rectSelected), 90.0f, 180.0f, true, colorPaintLine);
            } else {
                // Otherwise the edge color is drawn 1 px up and the separator color 1 px down. The
                // gradient disc drawn over them leaves a 1 px edge line above it and a 1 px
                // separator line below it.
                Rect rectShiftLine = new Rect(discRect.left, discRect.top - 1, discRect.right, discRect.bottom - 1);
                Rect rectShiftGradient = new Rect(discRect.left, discRect.top + 1, discRect.right, discRect.bottom + 1);
                canvas.drawArc(new RectF(rectShiftLine), 90.0f, 180.0f, true, colorPaintLine);
                canvas.drawArc(new RectF(rectShiftGradient), 90.0f, 180.0f, true, colorPaintSeparator);
            }
            statusBitmap.setBounds(statusRect.left, statusRect.top, statusRect.right, statusRect.bottom);
            // Drawn after the edge arcs so it covers their middles; the icon goes last so it sits
            // on top of the disc.
            canvas.drawArc(new RectF(discRect), 90.0f, 180.0f, true, normalPaint);
            if (state != State.UNKNOWN) {
                statusBitmap.draw(canvas);
            }
        }
    }
}

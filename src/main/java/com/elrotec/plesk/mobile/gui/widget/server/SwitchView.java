/*
 * Draws a toggle whose thumb icon, as wide as the view is high, sits at the left end when off and
 * the right end when checked, with a separate icon when disabled. Touches take two routes: a
 * single tap goes to the gesture listener, which clicks and snaps the thumb, while press, move and
 * release drag the thumb along the track and, on release, snap it to one end by a half-thumb rule,
 * clicking when that end differs from the current state. The fields x, width and move tie these
 * handlers to onDraw, and width is only known after the first draw.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.elrotec.plesk.mobile.R;

/**
 * <p>Represents a switch button that can be toggled between two given states.</p>
 */
public class SwitchView extends ToggleButton {

	private static final float HALF = 0.5f;

	/**
	 * All three icons must share one size, which init checks.
	 */
	private BitmapDrawable iconOn;
	private BitmapDrawable iconOff;
	private BitmapDrawable iconDisabled;
	/**
	 * True while the thumb is being dragged, from the touch that lands on it until release.
	 */
	private boolean move = false;
	/**
	 * Left edge of the thumb in scrolled coordinates, where onDraw places the icon.
	 */
	private int x;
	/**
	 * Offset from the thumb's left edge to the finger when the drag began, so the thumb does not
	 * jump under the finger.
	 */
	private int deltaX;
	/**
	 * Thumb width, taken from the view height on first draw and zero until then.
	 */
	private int width;
	private boolean initialised = false;
	private GestureDetector gestureDetector;

	public SwitchView(Context context) {
		super(context);
		init();
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initialise this view.
	 */
	private void init() {
		gestureDetector = new GestureDetector(getContext(), new MySimpleGestureListener());

		Resources resources = getResources();
		// Each drawable must be a bitmap, otherwise the cast throws ClassCastException.
		iconOn = (BitmapDrawable) resources.getDrawable(R.drawable.switch_on);
		iconOff = (BitmapDrawable) resources.getDrawable(R.drawable.switch_off);
		iconDisabled = (BitmapDrawable) resources.getDrawable(R.drawable.switch_disable);

		if (iconOn.getIntrinsicWidth() != iconOff.getIntrinsicWidth() || iconOff.getIntrinsicWidth() != iconDisabled.getIntrinsicWidth()
				|| iconOn.getIntrinsicHeight() != iconOff.getIntrinsicHeight()
				|| iconOff.getIntrinsicHeight() != iconDisabled.getIntrinsicHeight()) {
			throw new IllegalStateException("Drawable icons for on, off and disabled states must be equal size");
		}

		setBackgroundResource(R.drawable.switch_background_selector);
		setFocusable(true);
		setClickable(true);
		// Leaves room for two icons side by side, the thumb's two end positions.
		setMinimumWidth(iconOn.getIntrinsicWidth() * 2);
		setMinimumHeight(iconOn.getIntrinsicHeight());
	}

	/**
	 * Initialise the X offset to place the icon at the appropriate position.
	 * 
	 * 
	 * @param checked checked
	 */
	private void initX(boolean checked) {
		if (checked) {
			// Before the first draw width is still zero, so a checked thumb lands at the far edge;
			// onDraw then calls this again with the real width.
			x = getScrollX() + getWidth() - width;
		} else {
			x = getScrollX();
		}

		invalidate();
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled switch still consumes every touch so nothing beneath it reacts.
		if (!isEnabled()) {
			return true;
		}

		// A single tap is handled whole by the gesture listener, so only other events reach the
		// drag logic below.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onDown((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onMove((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onUp((int) event.getX(), (int) event.getY());
			break;
		}

		return true;
	}

	/**
	 * User pressed down.
	 * 
	 * 
	 * @param x x
	 * @param y y
	 */
	private void onDown(int x, int y) {
		setPressed(true);
		final BitmapDrawable bitmapDrawable = isEnabled() ? (isChecked() ? iconOn : iconOff) : iconDisabled;
		Rect bounds = bitmapDrawable.getBounds();
		// A drag only starts when the press lands on the current thumb icon.
		if (bounds.contains(x, y)) {
			move = true;
			deltaX = x - bounds.left;
		}
	}

	/**
	 * User moved.
	 * 
	 * 
	 * @param x x
	 * @param y y
	 */
	private void onMove(int x, int y) {
		if (!move) {
			final BitmapDrawable bitmapDrawable = isEnabled() ? (isChecked() ? iconOn : iconOff) : iconDisabled;
			Rect bounds = bitmapDrawable.getBounds();
			if (bounds.contains(x, y)) {
				move = true;
				deltaX = x - bounds.left;
			}
		}

		if (move) {
			// Clamped so the thumb stays within the track.
			this.x = trim(x - deltaX, getScrollX(), getScrollX() + getWidth() - width);
			invalidate();
		}
	}

	/**
	 * User released press.
	 * 
	 * 
	 * @param x x
	 * @param y y
	 */
	private void onUp(int x, int y) {
		setPressed(false);
		if (move) {
			int switchLeft = getScrollX();
			int switchRight = getScrollX() + getWidth() - width;

			this.x = trim(this.x, switchLeft, switchRight);
			// With a 100 px view 40 px high the right end is 60: an unchecked thumb flips on at x
			// 40 or more, a checked one flips off at 20 or less. performClick toggles the state,
			// and the resulting setChecked snaps x again.
			if (isChecked()) {
				if (this.x <= switchLeft + width * HALF) {
					this.x = switchLeft;
					performClick();
				} else {
					this.x = switchRight;
				}
			} else {
				if (this.x >= switchRight - width * HALF) {
					this.x = switchRight;
					performClick();
				} else {
					this.x = switchLeft;
				}

			}

			invalidate();
			move = false;
		}
	}

	/**
	 * Ensure the value is between min and max.
	 * 
	 * 
	 * @param value value
	 * @param min min
	 * @param max max
	 * @return value within the given range
	 */
	private static int trim(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		if (value > max) {
			return max;
		}

		return value;
	}

	@Override
	public void setChecked(boolean checked) {
		// x is recomputed for the new state before the state changes, so the next draw shows the
		// thumb at the matching end.
		initX(checked);
		super.setChecked(checked);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The sizes depend on layout, so the thumb width and position are set on the first draw
		// rather than in init.
		if (!initialised) {
			width = getHeight();
			initX(isChecked());
			initialised = true;
		}

		final BitmapDrawable bitmapDrawable = isEnabled() ? (isChecked() ? iconOn : iconOff) : iconDisabled;
		bitmapDrawable.setBounds(x, getScrollY(), x + width, getScrollY() + getHeight());
		bitmapDrawable.draw(canvas);
	}

	/**
	 * Simple gesture listener for detecting click on the switch view.
	 */
	private class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// performClick toggles the button; the reset after it clears any drag the preceding
			// press started.
			SwitchView.this.performClick();

			move = false;
			setPressed(false);

			initX(isChecked());
			invalidate();

			return true;
		}

	}
}

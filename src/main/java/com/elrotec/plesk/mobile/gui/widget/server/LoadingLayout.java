/*
 * Builds the header shown above or below a pull-to-refresh list. It inflates a layout holding a
 * main label, an optional sub label and an image, then changes the label text and image motion as
 * the caller moves it between states. pullToRefresh and releaseToRefresh only swap the label text,
 * onPullY tilts the image in step with the pull, refreshing starts an endless spin, and reset
 * returns label, rotation and animation to the resting state. The label setters only store
 * strings, which show at the next state call.
 */
package com.elrotec.plesk.mobile.gui.widget.server;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;

public class LoadingLayout extends FrameLayout {
    static final int DEFAULT_ROTATION_ANIMATION_DURATION = 600;

    private final TextView mHeaderText;
    private final TextView mSubHeaderText;
    private final ImageView mHeaderImage;

    private String mPullLabel;
    private String mRefreshingLabel;
    private String mReleaseLabel;

    private final Matrix mHeaderImageMatrix;

    /**
     * Spins the image a full turn every DEFAULT_ROTATION_ANIMATION_DURATION milliseconds at
     * constant speed around the view's own centre, restarting forever until reset clears it.
     */
    private final Animation mRotateAnimation;
    /**
     * Centre of the loading drawable in its own pixels, set by setLoadingDrawable and used as the
     * pivot for the matrix tilt in onPullY.
     */
    private float mRotationPivotX;
    private float mRotationPivotY;

    public LoadingLayout(Context context, final PullToRefreshBase.Mode mode, final TypedArray attrs) {
        super(context);
        final ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        mSubHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_sub_text);
        mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        // The image is drawn through mHeaderImageMatrix so onPullY can rotate it by replacing that
        // matrix; other scale types would ignore the matrix.
        mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
        mHeaderImageMatrix = new Matrix();
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
        final Interpolator interpolator = new LinearInterpolator();
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(interpolator);
        mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);

        // Only the pull label differs between modes; any mode other than PULL_UP_TO_REFRESH takes
        // the pull-down wording.
        switch (mode) {
            case PULL_UP_TO_REFRESH:
                mPullLabel = context.getString(R.string.LABEL_PULL_UP);
                mRefreshingLabel = context.getString(R.string.LABEL_LOADING);
                mReleaseLabel = context.getString(R.string.LABEL_RELEASE);
                break;

            default:
                mPullLabel = context.getString(R.string.LABEL_PULL_DOWN);
                mRefreshingLabel = context.getString(R.string.LABEL_LOADING);
                mReleaseLabel = context.getString(R.string.LABEL_RELEASE);
                break;
        }

        // The main colour is applied before the sub colour because setTextColor also colours the
        // sub label, so a separate colour from index 3 must come afterwards to win; an attribute
        // that is present but yields no colour list falls back to opaque black.
        if (attrs.hasValue(4)) {
            ColorStateList colors = attrs.getColorStateList(4);
            if (colors == null) {
                colors = ColorStateList.valueOf(0xFF000000);
            }
            setTextColor(colors);
        }

        if (attrs.hasValue(3)) {
            ColorStateList colors = attrs.getColorStateList(3);
            if (colors == null) {
                colors = ColorStateList.valueOf(0xFF000000);
            }
            setSubTextColor(colors);
        }

        // The background is only replaced when the attribute resolves to a drawable; otherwise the
        // inflated layout keeps its own.
        if (attrs.hasValue(2)) {
            Drawable background = attrs.getDrawable(2);
            if (background != null) {
                setBackgroundDrawable(background);
            }
        }

        // Try and get defined drawable from Attrs
        Drawable imageDrawable = null;
        if (attrs.hasValue(1)) {
            imageDrawable = attrs.getDrawable(1);
        }

        // If we don't have a user defined drawable, load the default
        if (null == imageDrawable) {
            imageDrawable = context.getResources().getDrawable(R.drawable.default_ptr_drawable);
        }

        // Set Drawable, and save width/height
        setLoadingDrawable(imageDrawable);
        // reset runs last so the labels and drawable are already in place when the pull label is
        // shown and the sub label's visibility is decided.
        reset();
    }

    public void reset() {
        mHeaderText.setText(wrapHtmlLabel(mPullLabel));
        mHeaderImage.setVisibility(View.VISIBLE);
        // clearAnimation stops the refreshing spin and resetImageRotation drops any tilt left by
        // onPullY, so the image starts upright for the next pull.
        mHeaderImage.clearAnimation();
        resetImageRotation();
        // Sub label visibility follows whatever text the view still holds, so text set earlier
        // with setSubHeaderText reappears once refreshing ends.
        if (TextUtils.isEmpty(mSubHeaderText.getText())) {
            mSubHeaderText.setVisibility(View.GONE);
        } else {
            mSubHeaderText.setVisibility(View.VISIBLE);
        }
    }

    public void releaseToRefresh() {
        mHeaderText.setText(wrapHtmlLabel(mReleaseLabel));
    }

    /**
     * Stores the label only; the visible text changes on the next reset or pullToRefresh call.
     */
    public void setPullLabel(String pullLabel) {
        mPullLabel = pullLabel;
    }

    public void refreshing() {
        mHeaderText.setText(wrapHtmlLabel(mRefreshingLabel));
        mHeaderImage.startAnimation(mRotateAnimation);
        // The sub label is hidden while refreshing whatever its text; reset decides whether it
        // comes back.
        mSubHeaderText.setVisibility(View.GONE);
    }

    public void setRefreshingLabel(String refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    public void pullToRefresh() {
        mHeaderText.setText(wrapHtmlLabel(mPullLabel));
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColor(ColorStateList color) {
        mHeaderText.setTextColor(color);
        mSubHeaderText.setTextColor(color);
    }

    public void setSubTextColor(int color) {
        setSubTextColor(ColorStateList.valueOf(color));
    }

    public void setSubTextColor(ColorStateList color) {
        mSubHeaderText.setTextColor(color);
    }

    public void setLoadingDrawable(Drawable imageDrawable) {
        mHeaderImage.setImageDrawable(imageDrawable);
        // Halving the intrinsic size puts the pivot at the drawable's centre, e.g. a 48 by 48
        // drawable pivots at (24, 24).
        mRotationPivotX = imageDrawable.getIntrinsicWidth() / 2f;
        mRotationPivotY = imageDrawable.getIntrinsicHeight() / 2f;
    }

    public void setSubHeaderText(CharSequence label) {
        // An empty or null label only hides the view; its text is not replaced.
        if (TextUtils.isEmpty(label)) {
            mSubHeaderText.setVisibility(View.GONE);
        } else {
            mSubHeaderText.setText(label);
            mSubHeaderText.setVisibility(View.VISIBLE);
        }
    }

    public void onPullY(float scaleOfLayout) {
        // Maps the pull fraction to a tilt of up to a quarter turn, e.g. a scale of 0.5 gives 45
        // degrees about the drawable centre; setRotate replaces the matrix instead of adding to
        // it, so each call sets an absolute angle.
        final float angle = scaleOfLayout * 90f;
        mHeaderImageMatrix.setRotate(angle, mRotationPivotX, mRotationPivotY);
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
    }

    private void resetImageRotation() {
        mHeaderImageMatrix.reset();
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
    }

    private CharSequence wrapHtmlLabel(String label) {
        // In a layout editor preview the raw string is shown; at run time labels are parsed as
        // HTML so markup in the string resources renders as styling.
        return isInEditMode() ? label : Html.fromHtml(label);
    }
}

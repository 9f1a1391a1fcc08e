/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads layout
 * attributes once into final fields: which side to adjust, an optional ancestor id and two ratios.
 * onMeasure takes the space inside the padding and may shrink it to a fraction of that ancestor's
 * size. It then scales both sides to fit, derives the height from the width, or derives the width
 * from the height, and hands EXACTLY specs to ImageView. With no adjustment, no drawable or no
 * usable intrinsic size, it falls back to ImageView's own measuring.
 */
package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int anchorViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit mask: 1 sets adjustWidth, 2 sets adjustHeight, 3 sets
        // both, and the default 0 leaves measuring to ImageView.
        int mask = ta.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (mask & 1) == 1;
        adjustHeight = (mask & 2) == 2;
        // -1 means no anchor, and the ancestor search in onMeasure is skipped.
        anchorViewId = ta.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();

        // Space for the image itself, excluding padding; later steps can only lower these limits.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // The anchor is consulted only when an id is set and at least one ratio differs from 1.
        if (anchorViewId != -1 &&
            (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Limit the size to a fraction of the anchor ancestor's size.
            View nextView = getParent() instanceof View ? (View) getParent() : null;
            while (nextView != null) {
                if (nextView.getId() == anchorViewId) {

                    ViewGroup.LayoutParams params = nextView.getLayoutParams();
                    if (params != null) {
                        // Uses the anchor's fixed layout size when it is positive, otherwise its
                        // last measured size, times the ratio minus this view's padding. Example:
                        // a measured width of 1000, widthRatio 0.5 and padding 20 give 480.
                        double pwm = params.width > 0 ? params.width * widthRatio - hpadding : nextView.getMeasuredWidth() * widthRatio - hpadding;
                            double phm = params.height > 0 ? params.height * heightRatio - vpadding : nextView.getMeasuredHeight() * heightRatio - vpadding;
                                // A limit is replaced only by a positive, smaller value, so the
                                // anchor can shrink the space but never enlarge it.
                                maxHeight = phm > 0 && maxHeight > phm ? phm : maxHeight;
                                    maxWidth = pwm > 0 && maxWidth > pwm ? pwm : maxWidth;

                    }
                    // Stops at the first ancestor with a matching id, even when it has no layout
                    // params.
                    break;
                }
                // The walk ends at the root, whose parent is not a View.
                nextView = nextView.getParent() instanceof View ? (View) nextView.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            double newWidth, newHeight;
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double wr = maxWidth / intrinsicWidth;
                    double hr = maxHeight / intrinsicHeight;
                    // Takes the smaller scale so the image fits both limits, ignoring a height
                    // limit that is not positive. For example, limits
                    // of 300x200 with a 100x100 drawable give ar 2 and 200x200.
                    double ar = maxHeight > 0 ? Math.min(Math.abs(wr), Math.abs(hr)) : Math.abs(wr);
                    newWidth = intrinsicWidth * ar;
                    newHeight = intrinsicHeight * ar;
                    // Padding is added back and each size is rounded to the nearest pixel; EXACTLY
                    // makes ImageView take this size whatever the parent asked for.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + hpadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + vpadding,
                                    MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    newHeight = maxWidth * intrinsicHeight / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + vpadding,
                                    MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    newWidth = maxHeight * intrinsicWidth / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (newWidth + 0.5) + hpadding,
                            MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, with no adjust bit, or when a needed intrinsic size is not
        // positive (a ColorDrawable reports -1, for example).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

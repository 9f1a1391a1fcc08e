/*
 * An ImageView that tints its drawable through a colour filter. The colour comes from a
 * ColorStateList taken either from the tintColor attribute or from the static setImageWithTint
 * helper. The colour picked matches the view's current drawable state. When the list is stateful,
 * the colour is picked again each time that state changes. Every path shown here uses the SRC_IN
 * mode.
 */
package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    /**
     * No attributes are read here, so the view stays untinted until setImageWithTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no match in the list falls back to colour 0.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        // A null context means no attributes are read and no tint is set.
        if (ctx == null) {
            return;
        }

        try {
            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(ctx, attrs, AppResources.Styleable.TintableImageView, defStyle, 0);
            int colorStateListId = attributes.getResourceId(R.styleable.TintableImageView_tintColor, 0);

            // A resource id is resolved through AppCompatResources, which lets colour state list
            // resources load on older platforms. Otherwise the attribute is read directly as a
            // ColorStateList, which can be null when tintColor is not set.
            if (colorStateListId != 0) {
                tintList = AppCompatResources.getColorStateList(ctx, colorStateListId);
            } else {
                tintList = attributes.getColorStateList(R.styleable.TintableImageView_tintColor);
            }

            attributes.recycle();
            applyTint();
       } catch (Resources.NotFoundException ignored) { }
    }

    /**
     * Sets the image and the tint together and stores the tint, so that later drawable state
     * changes apply it again.
     */
    public static void setImageWithTint(TintableImageView target, int drawableId, ColorStateList tintList) {
        if (target == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

        // A drawableId of 0 clears the image instead of loading a resource.
        if (drawableId != 0) {
            target.setImageResource(drawableId);
        } else {
            target.setImageDrawable(null);
        }

        target.tintMode = tintMode;
        target.tintList = tintList;

        // A null list removes any filter. Otherwise the colour for the current state is applied at
        // once and the view is redrawn.
        if (tintList != null) {
            target.setColorFilter(tintList.getColorForState(target.getDrawableState(), 0), tintMode);
            target.invalidate();
        } else {
            target.clearColorFilter();
        }
    }

    /**
     * When {@link TintableImageView} state changed - must calculate color
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list has a single colour, which was already applied, so there is nothing to
        // apply again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}

/*
 * Builds each custom view from a Robolectric attribute set, as layout inflation would pass its XML
 * attributes, on the application context with no activity. Each test then checks what those
 * attributes should produce: a measured size, a colour filter, or the visibility left when an
 * animation ends.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views built from XML attributes, as a layout would inflate them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioWithinItsAnchor() {
        // Both dimensions may be adjusted, sized against the view with the content id, at half of
        // that view's width.
        AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.relativeTo, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        FrameLayout anchor = new FrameLayout(context);
        // Giving the parent the content id lets relativeTo resolve to this FrameLayout.
        anchor.setId(android.R.id.content);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        anchor.addView(image);
        ShapeDrawable drawable = new ShapeDrawable();
        // The 40 by 20 intrinsic size gives the 2:1 ratio that the height follows.
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(20);
        image.setImageDrawable(drawable);

        // The 300 px AT_MOST limit is wider than the 100 px the anchor allows, so the anchor sets
        // the cap.
        int atMost = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        image.measure(atMost, atMost);
        // Half the anchor's width caps it; the height follows the drawable's 2:1.
        assertEquals(100, image.getMeasuredWidth());
        assertEquals(50, image.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsForItsState() {
        // The tint is a colour resource, so the colour applied depends on the view's state.
        TintableImageView image = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@color/abc_primary_text_material_dark")
                .build());
        // Enabled, the filter is opaque white applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        // Disabled, the filter is the same white with alpha 0x4D.
        assertEquals(new PorterDuffColorFilter(0x4DFFFFFF, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void slidingPanelHidesWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "100")
                .build());
        Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The panel's own listener is attached so that it reacts when the fade ends.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);

        Transformation frame = new Transformation();
        // With a start time of 0, getTransformation steps the animation by hand at the times
        // given, without a running clock.
        fade.setStartTime(0);
        fade.getTransformation(fade.getDuration() / 2, frame);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // At the full duration the fade is done and its alpha is 0; the panel must then be gone,
        // not merely transparent.
        fade.getTransformation(fade.getDuration(), frame);
        assertEquals(0f, frame.getAlpha(), 0f);
        assertEquals(View.GONE, panel.getVisibility());
    }
}

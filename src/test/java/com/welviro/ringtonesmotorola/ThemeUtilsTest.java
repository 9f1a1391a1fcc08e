/*
 * Checks under Robolectric that the theme helpers resolve the toolbar overlay from a started
 * MainActivity's theme and take the controls' text and dimmed colours from a context themed with
 * that overlay. It also checks that a theme without the attribute gives 0.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    /** The controls' colours, as a screen's colour method takes them from the app theme. */
    @Test
    public void toolbarThemeGivesTheControlsTheirTextColourAndItsDimmedForm() {
        Context app = Robolectric.buildActivity(MainActivity.class).setup().get();
        int overlay = ThemeUtils.resolveResourceId(app, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
        Context toolbar = ThemeUtils.themedContext(app, overlay);
        int text = ThemeUtils.getTextColor(toolbar);
        assertEquals(Color.WHITE, text);
        // The dimmed form keeps the white RGB of the text colour with alpha 0x42, so the expected
        // value is 0x42FFFFFF.
        assertEquals(0x42FFFFFF, ThemeUtils.getAccentColor(toolbar, text));
        assertEquals(0xFF1565C0, ThemeUtils.resolveColor(app, R.attr.colorPrimary));
        // A theme without the attribute gives 0, so the screens keep their default colours.
        Resources.Theme plain = app.getResources().newTheme();
        // A framework theme that lacks the app's toolbar_theme attribute; true lets the style
        // override anything already set.
        plain.applyStyle(android.R.style.Theme_Material, true);
        assertEquals(0, ThemeUtils.resolveResourceId(new ContextThemeWrapper(app, plain), R.attr.toolbar_theme));
    }
}

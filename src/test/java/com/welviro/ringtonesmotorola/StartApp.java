/*
 * Renders one screen of the app to the console and to a PNG file. After the launch, the optional
 * screen class is resolved inside the app's package and opened through the main screen. The
 * window's decor view is then measured and laid out at a fixed 480 by 800 before anything is
 * printed or drawn. Native graphics mode lets the Canvas draw real pixels into the bitmap.
 */
package com.welviro.ringtonesmotorola;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app in Robolectric as the README says. It launches the manifest's launcher
 * (so the Application runs), opens the screen named by -Dscreen through the main screen, prints the
 * texts on screen and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity shown = MainActivityTest.launch().get();
        // Without the property, or with it empty, the main screen itself is shown;
        // -Dscreen=Audio275498 opens that class from the app's package.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            shown = MainActivityTest.open(Class.forName(shown.getPackageName() + "." + screen)
                    .asSubclass(Activity.class)).get();
            host.run();
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        // The size is fixed by hand so that the printout and the picture do not depend on any
        // window size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative, so the target folder under the working directory must already
        // exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children; the tree is walked depth first,
        // in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

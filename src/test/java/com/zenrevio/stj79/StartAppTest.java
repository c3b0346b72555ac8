/*
 * Drives the first-run path through three activities, each built from the intent the one before it
 * started, and draws every screen into a fixed-size bitmap saved as a PNG. screenshot and next are
 * static so the other test classes reuse them for their own captures and screen hops.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenrevio.stj79.licence.SoftwareLicenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does (licence, Agree, splash, Start, main screen) and saves each screen
 * as a PNG under target/screens/. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 720×1280 before drawing, so every
        // view has a size and place; the bitmap is made the same size to hold the whole frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which does no harm here; a PNG of
        // the same name is overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The started intent is taken from the previous activity's record and its target class is
        // checked; that same intent then builds the next activity, so any extras it carries reach
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void licenceAgreeSplashStartMain() throws Exception {
        SoftwareLicenceActivity licence = Robolectric.buildActivity(SoftwareLicenceActivity.class).setup().get();
        screenshot(licence, "1_licence");
        licence.findViewById(R.id.btn_agree).performClick();

        SplashActivity splash = next(licence, SplashActivity.class);
        screenshot(splash, "2_splash");
        splash.findViewById(R.id.Start).performClick();

        MainActivity main = next(splash, MainActivity.class);
        screenshot(main, "3_main");
        assertTrue(new File("target/screens/3_main.png").length() > 0);
    }
}

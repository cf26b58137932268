/*
 * Opens the home page from a launcher intent, checks the first texts a new player sees, and draws
 * the page into a PNG file. NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (J1): the launcher opens the home page, which is drawn into target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test public void launcherOpensTheHomePage() throws Exception {
        // With false, the page offers to allow file access, as asserted below.
        Phone.setUp(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("dev.daltavik.android", MainActivity.class.getName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Frames, and with them the first layout, come as the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = a.getWindow().getDecorView();
        String shown = Views.text(root);
        assertTrue(shown, shown.contains("Banana Native"));
        assertTrue(shown, shown.contains("Allow file access"));
        assertTrue(shown, shown.contains("Add your game"));

        // The view's width and height are only set after the layout that idling the looper brings.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory; it is made absolute so the printed line
        // shows where the file went.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The home page: " + png);
    }
}

/*
 * Opens the graphics self-test from Settings, gives it a surface by calling its SurfaceHolder
 * callbacks by hand, and waits for the test to pass. The shown result, the one log file it writes
 * and that log's header and frame lines are then checked.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The graphics self-test screen (J29) on the stand-in game host. */
@RunWith(RobolectricTestRunner.class)
public class SelftestHostTest {
    // Activities get contexts of their own, as on Android, where a screen's getDisplay() answers.
    static { System.setProperty("robolectric.createActivityContexts", "true"); }

    @Test public void j29TheSelfTestPassesAndWritesItsLog() throws Exception {
        // The argument is true here, the same as when a game is started in the other tests.
        Phone.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(home.getWindow().getDecorView(), "Settings");
        Views.click(home.getWindow().getDecorView(), "Graphics self-test");
        SelftestActivity s = Robolectric.buildActivity(SelftestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View root = s.getWindow().getDecorView();
        assertTrue(Views.text(root).contains("Graphics self-test: waiting for the surface"));
        // Android makes the screen's surface.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        // Calling surfaceCreated on every registered callback takes the system's place; until it
        // runs the screen keeps waiting.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        // The await result is not checked; the next assert fails if PASS never came.
        Pages.await(() -> Views.text(root).contains("PASS"));
        // A pass is shown with return code 0 on the first line.
        assertTrue(Views.text(root), Views.text(root).startsWith("PASS (return code 0)\n"));
        File[] logs = LogProvider.dir(app).listFiles();
        assertEquals(1, logs.length);
        // The file name is selftest-, eight digits, a dash, six digits and .log.
        assertTrue(logs[0].getName().matches("selftest-\\d{8}-\\d{6}\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("graphics selftest: daltavik 0.1-bringup (bfc32425f3d2); device "));
        // The test draws 600 frames before it passes.
        assertTrue(log, log.contains("[selftest] 600 frames on "));
        assertTrue(log, log.contains("[selftest] PASS\n"));
    }
}

/*
 * Drives the readiness screen and a game's start-up check under Robolectric, on a phone whose
 * total memory each test sets through the ActivityManager shadow before any screen is built. The
 * first test goes from home through Settings to the check, waits for a verdict, grants all-files
 * access, runs the check again, then follows the report to the clipboard and into a share chooser.
 * The second starts a game on an 8 GiB phone and expects a blocking dialog before any log exists.
 * It then expects Try anyway to start the game and log the failed check together with the player's
 * choice.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The readiness check screen (J28) and a game's start-up check (J6) on the stand-in game host. */
@RunWith(RobolectricTestRunner.class)
public class ReadinessHostTest {
    // Activities get contexts of their own, as on Android, where a screen's getDisplay() answers.
    static { System.setProperty("robolectric.createActivityContexts", "true"); }

    /**
     * Makes the reported total memory gib gibibytes and returns the application for further use;
     * 12 gives 12 << 30 = 12,884,901,888 bytes, and the shift is done on a long, so it cannot
     * overflow an int.
     */
    private static Application memory(long gib) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.totalMem = gib << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        return app;
    }

    /** Lets frames come and the host's threads run, for up to ten seconds, until ok holds. */
    private static void until(String what, BooleanSupplier ok) {
        Pages.await(ok);
        // The wait can end without ok holding, so this assert turns a timeout into a failure that
        // names what never came.
        assertTrue("never: " + what, ok.getAsBoolean());
    }

    @Test public void j28TheCheckListsThePhoneTheGpuAndEachGame() throws Exception {
        // With false here, the first run reports all-files access as not granted, as the
        // assertions below expect.
        File storage = Phone.setUp(false);
        Application app = memory(12);
        File games = new File(storage, "Games");
        File dump = Fixtures.dump(games, Fixtures.DKB);
        // Lists the one game with its dump and a prepared pack, so the check has a game row to
        // show.
        Fixtures.listed(app, Fixtures.DKB, dump, Fixtures.readyPack(games, Fixtures.DKB, dump));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(home.getWindow().getDecorView(), "Settings");
        Views.click(home.getWindow().getDecorView(), "Readiness check");
        // Under Robolectric the click only records the intent, so the test builds the readiness
        // screen from it.
        Intent in = shadowOf(app).getNextStartedActivity();
        View root = Robolectric.buildActivity(ReadinessActivity.class, in).setup().get().getWindow().getDecorView();
        until("a verdict", () -> !Views.text(root).contains("Checking…"));
        String shown = Views.text(root);
        // Each label must sit on a line of its own, with a newline on both sides, so a label that
        // is only part of a longer line does not count.
        for (String s : new String[] {"Not ready", "This phone", "All files access", "Not granted: the app cannot read your dump.",
                "GPU", "GPU and driver", "Donkey Kong Bananza", "Game files", "0400C3F00006E000", "Status on Android"})
            assertTrue(s, shown.contains("\n" + s + "\n"));
        assertTrue(shown, shown.contains("\nStand-in GPU, Vulkan 1.3.280; driver stand-in system driver (draws nothing)"));
        // The 12 GiB phone runs Bananza with less and cannot run Mario Kart World.
        assertTrue(shown, shown.contains("Missing: this game runs without it, with less. Tested on a 16 GB phone only"));
        assertTrue(shown, shown.contains("This device lacks it; this game needs it. The game needs more than 8 GB"));

        // Grants all-files access for this app's uid and package, the change that Run again must
        // pick up.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Views.click(root, "Run again");
        // A passing row shows a check mark on the line above its label.
        until("the check again", () -> Views.text(root).contains("\u2713\nAll files access\n"));

        Views.click(root, "Copy report");
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.startsWith("daltavik readiness report: "));
        assertTrue(report, report.contains("[PASS] All files access: Granted.\n"));
        assertTrue(report, report.contains("-- game 040074A01BF12000 --\n"));
        assertTrue(report, report.contains("-- facts --\ngpu.name=Stand-in GPU\n"));
        // Copying the report also shows this toast.
        assertEquals("Readiness report copied", ShadowToast.getTextOfLatestToast());
        Views.click(root, "Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose text is exactly the report that was copied.
        assertEquals(report, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void j6APhoneShortOfMemoryIsAskedFirst() throws Exception {
        File storage = Phone.setUp(true);
        // 8 GiB is short of what the game needs, so the check stops the start and asks first.
        Application app = memory(8);
        Intent in = Fixtures.play(storage, Fixtures.DKB);
        Robolectric.buildActivity(GameActivity.class, in).setup();
        until("the check's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not ready for this game", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Missing: Memory.\n"));
        File logs = LogProvider.dir(app);
        // No log file exists yet: the game thread has not started while the dialog waits for an
        // answer.
        assertEquals(0, logs.list().length);

        Button tryAnyway = d.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Try anyway", tryAnyway.getText().toString());
        tryAnyway.performClick();
        // One log file appears once the game starts after Try anyway.
        until("the game", () -> logs.list().length == 1);
        String log = new String(Files.readAllBytes(logs.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("[host] game thread started"));
        assertTrue(log, log.contains("[readiness] " + Fixtures.DKB + ": FAIL;"));
        // The logged verdict names what is missing and records that the player overrode it.
        assertTrue(log, log.contains("; missing (required): Memory; the player chose Try anyway\n"));
    }
}

/*
 * Exercises the ⋯ sheet of a prepare job's panel. After a finished job is taken off the list,
 * deleting its working files is refused while the save folder contains them, and allowed once the
 * save folder points back at the app's own. A job paused at its first tool loses only its working
 * files. A dump whose folder carries the work folder's name is refused deletion and can only be
 * forgotten. The save-folder preference and the dump's files are checked so that nothing outside
 * the job is touched.
 */
package dev.daltavik.android;

import static dev.daltavik.android.PrepareTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Manage a prepare job (J12) from the panel's ⋯: forget it, delete its working files and the
 *  pack it made; a delete that would reach into the dump or the save folder is refused. */
@RunWith(RobolectricTestRunner.class)
public class PrepareManageTest {
    @Test public void forgetAndDeleteKeepTheDumpAndTheSaves() throws Exception {
        File dir = PrepareTest.phone();
        File dump = Fixtures.dump(dir, Fixtures.DKB);
        // The extras start the job at once, with no Prepare question.
        ActivityController<MainActivity> c = PrepareTest.home(start(dump));
        MainActivity a = c.get();
        // The game prepared, then taken off the list: the panel shows its job again.
        until("the game on the list", () -> PrepareTest.listed(a));
        Pages.click(a, "Manage Donkey Kong Bananza");
        Pages.click(a, "Remove from list");
        Pages.click(a, "Remove");
        until(a, "Ready to play.");

        File work = new File(DumpCheck.workOf(dump, Fixtures.DKB), "ondevice");
        File pack = AppStorage.pack(a, Fixtures.DKB);
        // Saves picked into the folder that holds the dump and its working files.
        Prefs.folder(a, "save_" + Fixtures.DKB, dir.getPath());
        manage(a, "Delete working files…");
        until(a, "Not deleted: " + work + " holds or is inside your save folder.");
        Pages.click(a, "OK");
        // Setting the save folder back to the app's own one lets the delete go through.
        Prefs.folder(a, "save_" + Fixtures.DKB, AppStorage.save(a, Fixtures.DKB).getPath());
        manage(a, "Delete the prepared pack too…");
        Pages.click(a, "Delete");
        // The panel closes once the deletion has finished.
        until("the deletion", () -> !Ondevice.showing());
        // "pack too" removes both the working files and the prepared pack.
        assertFalse(work.exists() || pack.exists());

        // Prepared anew and stopped early: only its working files go.
        PackEngine.setenv("NXPACK_STANDIN_MS", "300");
        pausedEarly(c, dump);
        manage(a, "Delete working files…");
        Pages.click(a, "Delete");
        until("the deletion", () -> !Ondevice.showing());
        assertFalse(work.exists());
        // The dump's own files survive the delete.
        assertTrue(new File(dump, "base/exefs/main.npdm").isFile());

        // A dump folder named like the work folder beside it: the job works inside the dump.
        File odd = Fixtures.dump(new File(dir, "odd"), Fixtures.DKB);
        // The renamed dump has the name the work folder would have beside it, so the job's
        // "ondevice" folder ends up inside the dump and the delete is refused.
        File inDump = new File(odd.getParentFile(), Fixtures.DKB + "-work");
        assertTrue(odd.renameTo(inDump));
        pausedEarly(c, inDump);
        manage(a, "Delete working files…");
        until(a, "Not deleted: " + inDump + "/ondevice holds or is inside your dump.");
        Pages.click(a, "OK");
        manage(a, "Forget this job…");
        Pages.click(a, "Forget");
        // Forgetting closes the panel at once, with no wait.
        assertFalse(Ondevice.showing());
        // The job's file on disk is still there after Forget, and so is the dump.
        assertTrue(Job.fileOf(inDump).isFile());
        assertTrue(new File(inDump, "base/exefs/main.npdm").isFile());
    }

    private static Intent start(File dump) {
        return new Intent().putExtra("ondevice_dump", dump.getPath()).putExtra("ondevice_start", true);
    }

    /** Prepare started from the dump, paused at its first tool. */
    private static void pausedEarly(ActivityController<MainActivity> c, File dump) throws Exception {
        // Hands the start to the same activity, which is already open.
        c.newIntent(start(dump));
        until(c.get(), "Rewriting the game code");
        Pages.click(c.get(), "Pause");
        // Waits until the pause shows both on the panel and in the notification.
        PrepareTest.paused(c.get());
    }

    /** Taps an action of the job's ⋯ sheet. */
    private static void manage(MainActivity a, String action) {
        Pages.click(a, "Manage the preparing job");
        Pages.click(a, action);
    }
}

/*
 * Covers the rules Prepare follows before and during a job. The first test hands over dumps that
 * Prepare must turn down and checks each answer dialog. The second calls Job.adopt and
 * resetChainSteps directly and reads the step states. The third corrupts the split's shader list
 * during a pause, so the shaders step fails and Retry runs the split again.
 */
package dev.daltavik.android;

import static dev.daltavik.android.PrepareTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The rules Prepare rests on: which dumps it starts from, which steps an adopted or reset job
 *  runs again, and the split's check against the app's shader list. */
@RunWith(RobolectricTestRunner.class)
public class PrepareRulesTest {
    @Test public void dumpsPrepareCannotStartFromGetDumpChecksMessages() throws Exception {
        File dir = PrepareTest.phone();
        ActivityController<MainActivity> c = PrepareTest.home(new Intent());
        File other = Fixtures.dump(new File(dir, "other"), Fixtures.DKB);
        // A profile id written into both the base and the update, so the dump is readable but has
        // no game profile in the app.
        byte[] npdm = Fixtures.npdm("0100000000000001");
        Fixtures.write(new File(other, "base/exefs/main.npdm"), npdm);
        Fixtures.write(new File(other, "updates/458752/exefs/main.npdm"), npdm);
        picked(c, other, "This dump (0100000000000001) has no game profile in this app");

        File build = Fixtures.dump(new File(dir, "build"), Fixtures.DKB);
        // Only the update's main differs from the fixture, which is why the answer names the
        // update's build as unsupported.
        Fixtures.write(new File(build, "updates/458752/exefs/main"), Fixtures.nso("c0ffee"));
        picked(c, build, Fixtures.DKB + " holds Donkey Kong Bananza the base (main b000000000000000…)"
                + " and update 458752 (main c0ffee0000000000…), not a build this app supports.");

        File full = Fixtures.dump(new File(dir, "full"), Fixtures.DKB);
        // Far fewer available blocks than 2.0 GB needs, so the free space rounds to 0.00 GB in the
        // answer.
        ShadowStatFs.registerStats(full.getParentFile(), 1000, 100, 100);
        picked(c, full, "Preparing needs 2.0 GB free beside the dump; " + full.getParent()
                + " has 0.00 GB free.");
    }

    /** The home page's answer to a dump handed over with ondevice_dump. */
    private static void picked(ActivityController<MainActivity> c, File dump, String answer) throws Exception {
        // Without this, the previous answer dialog could satisfy the wait for the next answer.
        ShadowDialog.reset();
        // With no ondevice_start, the dump is only checked and answered; no job starts.
        c.newIntent(new Intent().putExtra("ondevice_dump", dump.getPath()));
        until(c.get(), answer);
        Pages.click(c.get(), "OK");
    }

    @Test public void adoptedAndResetJobsRunOnlyWhatMustBeMadeAgain() throws Exception {
        File dir = PrepareTest.phone();
        File dump = Fixtures.dump(dir, Fixtures.DKB);
        File pack = Fixtures.readyPack(dir, Fixtures.DKB, dump);
        DumpCheck.Result r = DumpCheck.check(dump, true);
        // With neither new code nor new shaders asked for (the last two arguments), nothing needs
        // running and the job is done at once.
        assertEquals("done", Job.adopt(r, pack, false, false).state());
        // New code: the rewrite and the pack again, from the pack's own shaders.
        Job code = Job.adopt(r, pack, true, false);
        assertEquals("[pending, done, done, pending]", states(code));
        // New code alone reuses the shaders already in the pack.
        assertEquals(new File(pack, "shaders"), code.shaderCache());
        // New shaders: the split, the shaders and the pack again, into the job's own library.
        Job shaders = Job.adopt(r, pack, false, true);
        assertEquals("[done, pending, pending, pending]", states(shaders));
        // New shaders build into the job's own lib folder instead of the pack's.
        assertEquals(new File(shaders.dir(), "lib"), shaders.shaderCache());
        assertFalse(shaders.ownsPack());

        // Other shader tools: a complete split is kept, the shaders and the pack are made again.
        for (String s : Job.STEPS) code.stepState(s, "done");
        code.state("done", null, null);
        // Begin followed by finish leaves the split folder as a complete output, which the reset
        // keeps.
        Outputs.begin(new File(code.dir(), "split"));
        Outputs.finish(new File(code.dir(), "split"));
        code.resetChainSteps();
        assertEquals("[done, done, pending, pending]", states(code));
        // The reset leaves the job paused rather than done.
        assertEquals("paused", code.state());
        Outputs.delete(new File(code.dir(), "split"));
        // Once the split's output is gone, the reset makes the split pending too.
        code.resetChainSteps();
        assertEquals("[done, pending, pending, pending]", states(code));
    }

    /** The states of the steps after identify. */
    private static String states(Job j) {
        StringBuilder b = new StringBuilder();
        // Starts at index 1 to skip identify, so four later steps give, for example, "[done,
        // pending, pending, pending]".
        for (int i = 1; i < Job.STEPS.length; i++) b.append(i > 1 ? ", " : "[").append(j.stepState(Job.STEPS[i]));
        return b.append(']').toString();
    }

    /** A split whose shader list is not the app's for the game fails the shaders; Retry splits
     *  the dump again and goes on. */
    @Test public void aSplitUnlikeTheAppsShaderListIsMadeAgainOnRetry() throws Exception {
        File dump = Fixtures.dump(PrepareTest.phone(), Fixtures.DKB);
        // Slow enough that the wait below catches the shaders step while it runs.
        PackEngine.setenv("NXPACK_STANDIN_MS", "300");
        MainActivity a = PrepareTest.home(new Intent().putExtra("ondevice_dump", dump.getPath())
                .putExtra("ondevice_start", true)).get();
        until(a, "Translating shaders: ");
        Pages.click(a, "Pause");
        PrepareTest.paused(a);
        File work = new File(DumpCheck.workOf(dump, Fixtures.DKB), "ondevice");
        // One extra line is enough to make shader_map.tsv differ from the app's list.
        Files.write(new File(work, "split/shader_map.tsv").toPath(),
                "dkb_0006\tvertex\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Pages.click(a, "Resume");
        until(a, "Retry\n");
        assertTrue(Pages.shown(a), Pages.shown(a).contains("Could not prepare Donkey Kong Bananza\n"
                + "Update 458752\nManage the preparing job\nStopped at finding the shaders: the dump's"
                + " shaders are not the ones this app knows for Donkey Kong Bananza (update 458752,"
                + " shader_map.tsv differs)."));
        // The failed check removes the split folder, so Retry has to split again.
        assertFalse(new File(work, "split").exists());
        // The wait lets the service leave the foreground before Retry starts it again.
        until("the job's end", Phone::ended);
        Pages.click(a, "Retry");
        until("the game on the list", () -> PrepareTest.listed(a));
        // Two runs of the split: the first one and the one after Retry.
        assertEquals(2, PrepareTest.runs(new File(work, "logs/split.log")));
    }
}

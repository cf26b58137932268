/*
 * Checks Prepare again on a game that is already Ready. The first pass finds that the pack fits
 * and changes nothing. The test then overwrites the pack's main.android.key, asks again, confirms
 * the remake, waits for Ready, and reads the step logs in the work folder to prove that only the
 * rewrite and the pack step ran.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Prepare again (J11): a ready pack that fits is kept as it is; one whose game code this app's
 *  tools did not make is remade only after asking, and only its code: the shaders stay. */
@RunWith(RobolectricTestRunner.class)
public class PrepareAgainTest {
    @Test public void prepareAgainAsksBeforeItRemakesWhatDoesNotFit() throws Exception {
        // A fresh folder on a phone that reports room for Prepare.
        File dir = PrepareTest.phone();
        File dump = Fixtures.dump(dir, Fixtures.DKB);
        // The game starts on the list with a ready pack made from this dump, which is why the
        // first Prepare again finds that it fits.
        File pack = Fixtures.readyPack(dir, Fixtures.DKB, dump);
        Fixtures.listed(RuntimeEnvironment.getApplication(), Fixtures.DKB, dump, pack);
        MainActivity a = PrepareTest.home(new Intent()).get();
        again(a);
        until(a, "Its pack fits: nothing needs preparing.");
        // Dismissing this answer leaves the card free for the second Prepare again.
        Pages.click(a, "OK");

        // The game code from other tools: its key is not the one this app's rewrite gives.
        Files.write(new File(pack, "main.android.key").toPath(),
                ("0".repeat(64) + " target=android\n").getBytes(StandardCharsets.UTF_8));
        again(a);
        until(a, "Update the pack?");
        assertTrue(Pages.shown(a), Pages.shown(a).contains("Rewrites the game code from your dump (a few"
                + " minutes, in the background). The shaders are kept.\n\nThe pack's game code was made"
                + " by other tools than this app's."));
        Pages.click(a, "Prepare again");
        until(a, "Preparing Donkey Kong Bananza");
        // From here on, the wait moves the clock and gives the tools real time, for up to 2
        // minutes.
        until("the game ready", () -> PrepareTest.listed(a));

        // Once remade, the card no longer marks the pack as coming from other tools.
        assertFalse(Pages.shown(a).contains("Pack from other tools"));
        File logs = new File(DumpCheck.workOf(dump, Fixtures.DKB), "ondevice/logs");
        String rewrite = new String(Files.readAllBytes(new File(logs, "rewrite.log").toPath()),
                StandardCharsets.UTF_8);
        // The rewrite log must show main remade and sdk kept.
        assertTrue(rewrite, rewrite.contains("rewrote main") && rewrite.contains("kept sdk"));
        // No log for the split or the shaders means those steps never started.
        assertFalse(new File(logs, "split.log").exists() || new File(logs, "shaders.log").exists());
        // The pack step was started exactly once.
        assertEquals(1, PrepareTest.runs(new File(logs, "pack.log")));
    }

    /** ⋯ › Prepare again on the game's card. */
    private static void again(MainActivity a) throws Exception {
        // The card must read Ready before its ⋯ menu offers Prepare again.
        until(a, "● Ready\n");
        Pages.click(a, "Manage Donkey Kong Bananza");
        Pages.click(a, "Prepare again");
    }
}

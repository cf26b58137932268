package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Prepare a game from its dump on the phone (J10), with the stand-in packer of stubs/packer. */
@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    /** Add game offers Prepare; the job runs every step with its progress on the panel and in
     *  the notification, and ends with the game on the list, Ready, and Play starts it. */
    @Test public void addGameOffersPrepareWhichEndsReadyToPlay() throws Exception {
        File dump = Fixtures.dump(phone(), Fixtures.DKB);
        // Each unit of the stand-in's work long enough for every step to be seen.
        PackEngine.setenv("NXPACK_STANDIN_MS", "200");
        MainActivity a = home(new Intent()).get();
        Pages.add(a, "A folder", dump);
        until(a, "Prepare Donkey Kong Bananza?");
        Pages.click(a, "Prepare");

        // Sorted sets collect every step number seen across polls, since each step shows only
        // briefly.
        Set<String> panel = new TreeSet<>(), bar = new TreeSet<>();
        until("the game on the list", () -> {
            String shown = Pages.shown(a);
            // The panel writes its place as "(step s of 5)." with s from 1 to 5.
            for (int s = 1; s <= 5; s++) if (shown.contains("(step " + s + " of 5).")) panel.add("" + s);
            Notification n = note();
            // Only a notification with a determinate bar counts, and its first 9 characters, as in
            // "Step 3 of", are kept; a shorter sub text would throw here.
            if (n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0)
                bar.add(n.extras.getString(Notification.EXTRA_SUB_TEXT).substring(0, 9));
            return listed(a);
        });
        // The first step is over before it shows; the tools' steps each show while they run.
        assertTrue(panel.toString(), panel.containsAll(Set.of("2", "3", "4", "5")));
        assertTrue(bar.toString(), bar.containsAll(Set.of("Step 3 of", "Step 4 of")));
        assertEquals("Donkey Kong Bananza is ready to play", note().extras.getString(Notification.EXTRA_TITLE));
        // The tools' progress lines in both forms, "progress 1 2 rewrite" and "progress: 1/5".
        Job job = Job.read(Job.fileOf(DumpCheck.workOf(dump, Fixtures.DKB)));
        assertEquals(2, job.stepTotal(1));
        assertEquals(5, job.stepTotal(2));
        assertEquals(5, job.shadersTotal());
        Pages.click(a, "Play");
        // Play must start GameActivity, the next activity the app starts.
        assertEquals(GameActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    /** Pause and Resume from the panel, the notification and the intent extras: each run goes on
     *  from the step that was stopped, and the tool keeps the shaders it had translated. */
    @Test public void pauseAndResumeGoOnFromTheStoppedStep() throws Exception {
        // Starts from a .nup file rather than a dump folder.
        File nup = Fixtures.nup(phone(), Fixtures.DKB);
        // Slow enough units that a pause catches the shaders part way.
        PackEngine.setenv("NXPACK_STANDIN_MS", "300");
        Intent start = new Intent().putExtra("ondevice_dump", nup.getPath()).putExtra("ondevice_start", true);
        ActivityController<MainActivity> c = home(start);
        MainActivity a = c.get();
        // Matches 1 or 2 of 5 shaders, so the pause lands part way through the step.
        until("shaders", () -> Pages.shown(a).matches("(?s).*Translating shaders: [12] of 5 \\(step 4 of 5\\)\\..*"));
        Pages.click(a, "Pause");
        paused(a);
        assertEquals("Paused: Donkey Kong Bananza", note().extras.getString(Notification.EXTRA_TITLE));
        // Resume and then Pause from the notification's action, which reaches PackService through
        // Phone's start shadow.
        action("Resume");
        action("Pause");
        paused(a);
        // The start extras again resume the paused job; the Pause button shows it running.
        c.newIntent(start);
        until(a, "Pause\n");
        // The ondevice_pause extra pauses it without a click.
        c.newIntent(new Intent().putExtra("ondevice_pause", true));
        paused(a);
        // A failed shader whose reason lies past the body's first 4096 bytes is translated again.
        byte[] body = ("{\"st\":\"failed\",\"key\":\"dkb_0005\",\"pad\":\"" + "x".repeat(5000)
                + "\",\"err\":\"out of memory\"}").getBytes(StandardCharsets.UTF_8);
        // 12 header bytes go ahead of the body: the magic and the 4-byte little-endian length.
        Fixtures.write(new File(DumpCheck.workOf(nup, Fixtures.DKB), "ondevice/xlate/dkb_0005.r"),
                ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                        .put(ShaderResults.MAGIC).putInt(body.length).put(body).array());
        Pages.click(a, "Resume");
        until("the game on the list", () -> listed(a));

        File logs = new File(DumpCheck.workOf(nup, Fixtures.DKB), "ondevice/logs");
        // Rewrite and split had finished before the first pause, so each was started only once.
        assertEquals(1, runs(new File(logs, "rewrite.log")));
        assertEquals(1, runs(new File(logs, "split.log")));
        String shaders = new String(Files.readAllBytes(new File(logs, "shaders.log").toPath()),
                StandardCharsets.UTF_8);
        // The shaders step goes on from the 1 or 2 results it had before the pause.
        assertTrue(shaders, shaders.matches("(?s).*resuming: [12] of 5 shaders have results.*"));
        assertTrue(shaders, shaders.contains("[retry] translating again, it failed before:"
                + " dkb_0005: failed: out of memory\n"));
    }

    /** Taps the notification's action, once the notification offers it. */
    private static void action(String title) throws Exception {
        // The notification and its action may not have been posted yet, so this polls.
        until(title + " in the notification", () -> note().actions != null
                && title.contentEquals(note().actions[0].title));
        // Sends the action's PendingIntent as a tap would.
        note().actions[0].actionIntent.send();
    }

    /** The phone with room for Prepare on its storage; returns a folder of its own there. */
    static File phone() {
        File dir = Pages.storage(true);
        // 4<<20 = 4194304 blocks total, free and available: plenty for the 2.0 GB that Prepare
        // asks for.
        ShadowStatFs.registerStats(dir.getParentFile(), 4 << 20, 4 << 20, 4 << 20);
        return dir;
    }

    /** The home page, opened with these extras. */
    static ActivityController<MainActivity> home(Intent extras) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                extras.setClassName("dev.daltavik.android", MainActivity.class.getName())).setup();
        Pages.idle();
        return c;
    }

    /** Runs the app until cond holds: a job's tools run as long as they take, at most 2 minutes. */
    static void until(String what, BooleanSupplier cond) throws InterruptedException {
        // 120_000_000_000 ns is 120 s of real time; unlike Pages.await, running out fails the test
        // with "no " and what.
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; ) {
            Pages.idle();
            if (cond.getAsBoolean()) return;
            // A real sleep between checks so the tools' threads can run.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + what);
    }

    static void until(MainActivity a, String text) throws InterruptedException {
        until(text, () -> Pages.shown(a).contains(text));
    }

    /** The job's panel is gone and the game's card reads Ready. */
    static boolean listed(MainActivity a) {
        // Both must hold: the panel is gone and the card reads Ready.
        return !Ondevice.showing() && Pages.shown(a).contains("● Ready\n");
    }

    /** The job paused by the user, on the panel and in the notification. */
    static void paused(MainActivity a) throws InterruptedException {
        until("paused", () -> Pages.shown(a).contains("Paused: by you.") && Pages.shown(a).contains("Resume\n")
                && note().extras.getString(Notification.EXTRA_TITLE).startsWith("Paused"));
    }

    /** How many times a step's tool was started, from the stamps in its log. */
    static long runs(File log) throws Exception {
        // Each run of a tool writes one line starting with "== ", so counting those lines counts
        // the runs.
        return Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("== ")).count();
    }

    /** The notification of the preparing job. */
    static Notification note() {
        // Notification id 1 is the preparing job's; the result is null before any is posted.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(1);
    }
}

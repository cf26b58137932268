/*
 * Checks that Play and the game screen hand the host the right environment, settings, input and
 * lifecycle, reading the host's own log to see what arrived. play() prepares the phone (memory,
 * prefs, a GPU driver, env lines), taps Home's Play through Fixtures.play, opens GameActivity with
 * the started intent and waits for the frame rate. files and played are static, so the external
 * folder and the intent carry from test to test in name order, and later tests reopen the screen
 * with played. Helpers wait on the host with until and logged, and tap by text or by position.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Play and the game screen (J6-J9) on the stand-in game host. A process starts its game once,
 *  as on a phone: J6's Play starts it and the later tests reopen the screen on it (each starts
 *  it when run alone). */
@RunWith(RobolectricTestRunner.class)
// A phone held the way the games are played.
@Config(qualifiers = "w800dp-h400dp-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameHostTest {
    // Activities get contexts of their own, as on Android, where a screen's getDisplay() answers.
    static { System.setProperty("robolectric.createActivityContexts", "true"); }

    private static final String ID = Fixtures.DKB;
    /** The app's files stay put across the tests, as on a phone: the running game keeps the log
     *  and the command file it was started with. */
    private static Path files;
    /**
     * The intent Home's Play started in the latest play(); j8 and j9 open the screen again with
     * it.
     */
    private static Intent played;

    /** A 16 GiB phone with the game's card, the player's settings and env lines, and Play tapped:
     *  the game screen once it shows the game's frame rate. */
    private static ActivityController<GameActivity> play() throws Exception {
        File storage = Phone.setUp(true);
        // Made once per run and never replaced, so every test's play() points the public external
        // folder at the same place.
        if (files == null) files = Files.createTempDirectory("phone");
        ShadowEnvironment.setExternalStoragePublicDirectory(files);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 16L << 30 is 17,179,869,184 bytes, 16 GiB, so the readiness report's Memory line passes
        // in j6.
        mem.totalMem = 16L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        File ext = app.getExternalFilesDir(null);
        // These per-title values come back in j6 as DM_FPS_TARGET=30 and DM_WINDOW_SIZE=1280x720.
        Prefs.fpsCap(app, ID, 30);
        Prefs.gameWindow(app, ID, "1280x720");
        // Frame generation, with a Lossless.dll in the app's files, and FSR switched on.
        Prefs.of(app).edit().putBoolean("lsfg", true).putBoolean("fsr", true).commit();
        // A 100,000-byte file, zero except for its first two bytes.
        byte[] dll = new byte[100_000];
        dll[0] = 'M';
        dll[1] = 'Z';
        Fixtures.write(new File(ext, "Lossless.dll"), dll);
        // The driver's meta.json names a library file that exists, one byte long; selecting the
        // first installed driver makes its folder DM_VK_DRIVER.
        File driver = new File(GpuDriver.root(app), "turnip");
        Fixtures.write(new File(driver, "meta.json"), ("{\"name\":\"Turnip\",\"libraryName\":\"vulkan.ad07.so\"}")
                .getBytes(StandardCharsets.UTF_8));
        Fixtures.write(new File(driver, "vulkan.ad07.so"), new byte[1]);
        GpuDriver.select(app, GpuDriver.installed(app).get(0));
        // CRLF line ends, a comment, two path keys, a plain key, a line without '=' and one with
        // no key: theLauncherAloneSetsTheGamesPaths checks which of these survive.
        Fixtures.write(new File(ext, "env.txt"), ("# switches\r\nDM_ROMFS=/sdcard/other\r\nDM_SAVE=/sdcard/mine\r\n"
                + "DM_LOG_GPU=1\r\nnot a line\r\n=1\r\n").getBytes(StandardCharsets.UTF_8));
        // Per-game lines: DM_TEMP is refused like the env.txt paths, while DM_GAME_SWITCH is kept
        // and comes last.
        Prefs.gameEnv(app, ID, "DM_TEMP=/sdcard/tmp\nDM_GAME_SWITCH=2");
        // The status log stays over the game, so its tail shows.
        Prefs.open(app, "touch_controls").edit().putBoolean("log", true).commit();
        played = Fixtures.play(storage, ID);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, played).setup();
        View root = c.get().getWindow().getDecorView();
        until("the game's frame rate on the screen", () -> Pattern.compile("\\d+ fps").matcher(Views.text(root)).find());
        return c;
    }

    /** The host's log of the game, without the lines its game thread writes as it draws. */
    private static String log() {
        try {
            File[] l = LogProvider.dir(RuntimeEnvironment.getApplication()).listFiles();
            // One log file is expected; the frame lines are cut because they interleave with the
            // rest, and j9 checks lines that must follow each other directly.
            assertEquals(1, l.length);
            return new String(Files.readAllBytes(l[0].toPath()), StandardCharsets.UTF_8)
                    .replaceAll("\\[nvn\\] frame \\d+\n|window frame rate .*\n", "");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets frames come and the host's threads run, for up to ten seconds, until ok holds. */
    private static void until(String what, BooleanSupplier ok) {
        Pages.await(ok);
        // The check runs once more after the wait, so a timeout fails with the log attached.
        if (!ok.getAsBoolean()) throw new AssertionError("never: " + what + "\n" + log());
    }

    /** Lets the screen draw frames for ms milliseconds: the panel slides in or out. */
    private static void frames(int ms) {
        // Advances 16 ms per step until ms is reached: frames(300) runs 19 steps, 304 ms of looper
        // time.
        for (int i = 0; i < ms; i += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void logged(String line) throws InterruptedException {
        until("the host's log: " + line, () -> log().contains(line));
    }

    /** Taps the view that shows this text (check boxes and radio buttons included). */
    private static void tap(View root, String text) {
        View v = Views.find(root, text);
        assertNotNull("no \"" + text + "\" in:\n" + Views.text(root), v);
        v.performClick();
    }

    private static void touch(GameActivity g, int action, float x, float y) {
        // One pointer, with down time equal to event time; the event goes back to the pool after
        // dispatch.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        g.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tapAt(GameActivity g, float x, float y) {
        touch(g, MotionEvent.ACTION_DOWN, x, y);
        touch(g, MotionEvent.ACTION_UP, x, y);
    }

    @Test public void j6PlayStartsTheGameWithItsEnvironment() throws Exception {
        GameActivity g = play().get();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(GameActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(ID, played.getStringExtra("title_id"));
        String log = log();
        // The readiness hold passed: the phone has what the game needs.
        assertTrue(log, log.contains("[readiness] " + ID + ": PASS; Stand-in GPU"));
        assertTrue(new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "readiness-" + ID + ".txt")
                .toPath()), StandardCharsets.UTF_8).contains("[PASS] Memory"));
        File driver = GpuDriver.installed(app).get(0).dir;
        assertTrue(log, log.contains("[host] readiness: 1 driver lines, " + driver));
        // Each value must appear as its own numbered env line, so a value that only appears inside
        // another line does not count.
        for (String env : new String[] {"DM_SAVE=" + AppStorage.save(app, ID), "DM_FPS_TARGET=30",
                "DM_WINDOW_SIZE=1280x720", "DM_LSFG=1", "DM_VK_FSR=1", "DM_VK_DRIVER=" + driver})
            assertTrue(env, Pattern.compile("env\\[\\d+\\] " + Pattern.quote(env) + "\n").matcher(log).find());
        // The game's RomFS comes from the dump's update folder, not from the DM_ROMFS line in
        // env.txt.
        assertTrue(log, Pattern.compile("DM_ROMFS=\\S+/" + ID + "/updates/458752/romfs\n").matcher(log).find());
        assertTrue(log, log.contains("[host] game thread started, cap 30"));
        // The screen is resumed when the game starts, so motion starts with it.
        assertTrue(log, log.substring(log.indexOf("game thread started")).contains("[host] motionStart"));
        // The log's tail, and the frame rate with its generated frames.
        String shown = Views.text(g.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[nvn] frame "));
        // The frame rate shows as game frames → shown frames, then the frame time and the frame
        // generation label.
        assertTrue(shown, Pattern.compile("\\d+\u2192\\d+ fps\n[\\d.]+ ms\nLSFG\n").matcher(shown).find());
    }

    @Test public void j6PlayOnAnUnfitPackSaysWhy() throws Exception {
        File storage = Phone.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        File games = new File(storage, "Games");
        File dump = Fixtures.dump(games, ID);
        File pack = Fixtures.readyPack(games, ID, dump);
        Fixtures.listed(app, ID, dump, pack);
        // The card was found ready; the pack lost its shaders since.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (File f : new File(pack, "shaders/v-" + BuildConfig.NX_DMSH_VK_CHAIN).listFiles()) f.delete();
        Views.click(home.getWindow().getDecorView(), "Play");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shaders missing", shadowOf(d).getTitle().toString());
        assertEquals("Prepare", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // With a key gone too, the dialog reports the pack problem instead of the shaders, and
        // neither click starts anything.
        new File(pack, "main.android.key").delete();
        Views.click(home.getWindow().getDecorView(), "Play");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The pack cannot start this game", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("main.android.key is missing"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void j7ThePanelSetsTheRunningGame() throws Exception {
        GameActivity g = play().get();
        View root = g.getWindow().getDecorView();
        Views.click(root, "Open the in-game panel");
        until("the panel", () -> Views.text(root).contains("Frame rate cap"));
        // The host offers every cap.
        for (String cap : new String[] {"The game's own", "60 fps", "30 fps", "20 fps", "15 fps"})
            assertTrue(cap, Views.find(root, cap).isEnabled());
        // Each choice is checked twice: the host's log receives it and the panel's text shows the
        // new state.
        tap(root, "20 fps");
        logged("[host] fpsCapSet 20");
        until("the new cap", () -> Views.text(root).contains("capped at 20."));
        tap(root, "Frame generation (LSFG)");
        // The frame generation switch, on from play(), turns off; the host gets the whole setting
        // with it.
        logged("[host] frameGenSet off 2x, target 0, flow 75");
        until("frame generation off", () -> Views.text(root).contains("Now: off"));
        // The upscaling box was on from play(), so this tap turns it off; Soft then sets sharpness
        // 0.5, and both reach the log.
        tap(root, "FSR 1 (sharper when the picture is scaled up to the screen)");
        tap(root, "Soft");
        logged("[host] FSR sharpness 0.5");
        assertTrue(log().contains("[host] FSR off"));
        tap(root, "Frame rate and frame time");
        // Hiding the overlay removes the frame time line from the screen.
        until("no frame time over the game", () -> !Pattern.compile("\\d ms\n").matcher(Views.text(root)).find());

        Views.click(root, "Pause the game");
        logged("[host] lifecycle 4 (pause)");
        Views.click(root, "Paused\n\nTap to continue  (A or Start on a gamepad)");
        logged("[host] lifecycle 5 (continue)");
        // Back opens the panel too; Stop asks first.
        g.onBackPressed();
        until("the panel", () -> Views.text(root).contains("Stop the game"));
        Views.click(root, "Stop the game");
        // Stop needs the confirm button; after it the process is marked killed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        logged("stopped by the user");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void j8TouchControlsAndTheirEditorReachTheHost() throws Exception {
        GameActivity g = play().get();
        View root = g.getWindow().getDecorView();
        // The host has the layout's controls by the time the frame rate shows.
        assertTrue(log().contains("[host] touchControlsSet 15 controls"));
        // A unit of the controls' layout is the screen's dpi / 135; their toggle sits at the top centre.
        float u = (g.getResources().getDisplayMetrics().xdpi + g.getResources().getDisplayMetrics().ydpi) / 270f;
        // x 400 is the middle of the 800-wide landscape screen.
        tapAt(g, 400, 26 * u);
        logged("on-screen controls hidden by the user");
        tapAt(g, 400, 26 * u);
        logged("on-screen controls shown by the user");
        // Touches over the controls come back from the host as pressed buttons and sticks.
        for (int y = 64; y < 400; y += 16)
            for (int x = 8; x < 800; x += 16) tapAt(g, x, y);
        String log = log();
        assertTrue(log.contains("[host] touchControlsState: bits 0x1, "));
        assertTrue(Pattern.compile("touchControlsState: bits 0x0, sticks -?0\\.[1-9]").matcher(log).find());

        Views.click(root, "Open the in-game panel");
        // The panel needs time to slide in before its item can be clicked, and the editor needs
        // time before it can be drawn.
        frames(300);
        Views.click(root, "Edit the controls layout\u2026");
        frames(300);
        // A frame draws the editor's tools, centred across the top: Top, Centre, Bottom, Reset and
        // Done, 74 units wide and 8 apart.
        root.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
        // Five 74-unit tools with 8-unit gaps span 402 units; centred, the first one's centre is
        // 201 − 37 = 164 units left of the middle and the last one's is 164 right, so these tap
        // Top, then Done.
        tapAt(g, 400 - 164 * u, 31 * u);
        tapAt(g, 400 + 164 * u, 31 * u);
        logged("on-screen controls: layout kept for screen 17x8");
        // Top moved the picture to the top centre.
        assertTrue(log().contains("[host] picturePlace x 0.50 y 0.00"));
        // Opened again, the screen hands the host the kept layout.
        int before = log().split("picturePlace x 0.50 y 0.00", -1).length;
        Robolectric.buildActivity(GameActivity.class, played).setup();
        until("the kept layout", () -> log().split("picturePlace x 0.50 y 0.00", -1).length > before);
    }

    @Test public void j9InputAndTheSessionReachTheHost() throws Exception {
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Device 7 is added before play() so the host reports it at start; its X and Y axes run
        // from -1 to 1.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        shadowOf(im).addInputDevice(pad);
        ActivityController<GameActivity> c = play();
        GameActivity g = c.get();
        View root = g.getWindow().getDecorView();
        assertTrue(log().contains("[host] deviceAdded 7 \"Pad\""));
        long t = SystemClock.uptimeMillis();
        // A gamepad A press from device 7; KEYCODE_BUTTON_A is 96, the code the log shows.
        KeyEvent a = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        shadowOf(a).setDevice(pad);
        assertTrue(g.dispatchKeyEvent(a));
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        at.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
        // One pointer on the joystick source with X 0.5 and Y -0.25; AXIS_X and AXIS_Y are 0 and
        // 1, the numbers in the log line.
        MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(pad);
        assertTrue(g.dispatchGenericMotionEvent(stick));
        String log = log();
        assertTrue(log.contains("[host] key device 7 code 96 down: taken"));
        assertTrue(log.contains("[host] axes device 7: 0=0.50 1=-0.25"));

        // Away and back: the game pauses on its return and continues on a tap.
        int from = log.length();
        // The log must show onPause, onStop, then the game paused, then onStart, with no line
        // between them.
        c.pause().stop().start().resume();
        assertTrue(log().substring(from).contains("lifecycle 0 (onPause)\n[host] lifecycle 1 (onStop)\n"
                + "[host] lifecycle 4 (pause)\n[host] lifecycle 2 (onStart)\n"));
        Views.click(root, "Paused\n\nTap to continue  (A or Start on a gamepad)");
        // The tap continues the game, and motion starts again right after.
        assertTrue(log().substring(from).contains("[host] lifecycle 5 (continue)\n[host] motionStart\n"));
        // Android reports the pad gone.
        g.onInputDeviceRemoved(7);
        assertTrue(log().contains("[host] deviceRemoved 7"));
        // The screen opened again finds the game running.
        from = log().length();
        Robolectric.buildActivity(GameActivity.class, played).setup();
        assertTrue(log().substring(from).startsWith("the game's screen opened again; the running game carries on\n"));
    }

    @Test public void theLauncherAloneSetsTheGamesPaths() throws Exception {
        play();
        String log = log();
        // Path keys from env.txt and the game's settings are refused and listed with where they
        // came from.
        assertTrue(log, log.contains("[RED] env: not taken: DM_ROMFS (env.txt), DM_SAVE (env.txt), "
                + "DM_TEMP (the game's settings): "));
        // None of the refused values reached the log.
        assertFalse(log, log.contains("/sdcard/"));
        // The player's lines come last, so they can override the app's; lines without a key go.
        Matcher m = Pattern.compile("env\\[(\\d+)\\] (\\S*)").matcher(log);
        StringBuilder env = new StringBuilder();
        while (m.find()) env.append(m.group(2).replaceAll("=.*", "")).append(' ');
        assertTrue(env.toString(), env.toString().endsWith(" DM_VK_DRIVER DM_LOG_GPU DM_GAME_SWITCH "));
    }
}

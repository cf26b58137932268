/*
 * Runs one game session on a native host: onCreate loads the title's host library, builds a
 * surface, status texts, touch controls and a side panel, then either attaches to a host already
 * running in this process or calls start(). start() waits once for a GPU readiness check and its
 * dialog, resolves and locks the save folder, builds the host's environment from launcher values
 * and user env lines, and starts the host. Static fields (hostRunning, hostInBackground, the save
 * lock, overlayEnv) outlive the activity, so a recreated screen rejoins the running game rather
 * than starting another. After start, lifecycle callbacks, surface changes, audio focus and
 * routes, gamepad keys and joystick axes are forwarded through Native calls.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// The game screen: holds the surface the native host draws to, the touch
// controls and the in-game panel, and passes input, lifecycle and audio
// events on to the host.
public final class GameActivity extends Activity
        implements SurfaceHolder.Callback, InputManager.InputDeviceListener {

    /**
     * pruneLogs deletes down to one fewer than this many logs for a title, leaving room for the
     * log of the new session.
     */
    private static final int KEEP_LOGS = 10;
    /**
     * Text size in sp for each overlay text made by overlayText.
     */
    static final int OVERLAY_SP = 8;
    /**
     * The longest wait for the GPU probe; its timeout message quotes the same 8 s.
     */
    private static final long READINESS_WAIT_MS = 8000L;

    // The paths the launcher sets for the game; user env lines naming them
    // are refused.
    static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(
            "DM_SAVE", "DM_ROMFS", "DM_TEMP", "DM_ROOT", "DM_AOC_DIR", "HOME"));

    /**
     * Bottom-left status text: start messages, then the log tail until the game draws.
     */
    private TextView overlay;
    private TouchControls controls;
    private SidePanel panel;
    private TextView pausedView;
    /**
     * stopped is set in onStop and cleared in onStart; paused tracks the game's own paused state
     * and whether pausedView shows.
     */
    private boolean stopped, paused;
    /**
     * Static so it survives recreation: set when the screen stops without a configuration change,
     * read by attach() to decide whether to pause.
     */
    private static boolean hostInBackground;
    /**
     * Set only after Native.start succeeds; while true, onCreate attaches instead of starting, and
     * only the process ending (see end()) clears it.
     */
    private static boolean hostRunning;
    // The gamepad axes passed on to the host.
    private static final int[] AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_RX, MotionEvent.AXIS_RY, MotionEvent.AXIS_HAT_X,
            MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE,
    };
    /**
     * Main-thread handler for all delayed work; onDestroy removes everything still pending on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView fps, tag;
    private Overlay stats;
    private File log;
    /**
     * input mirrors Native.hasInput and stays false until start() or attach() runs, which gates
     * key and axis forwarding; drawing and failed latch from the log tail; started gates every
     * lifecycle forward; resumedNow tracks onResume/onPause.
     */
    private boolean input, drawing, failed, started, resumedNow;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private AudioDeviceCallback route;
    /**
     * False until the first main-thread turn after registering the route callback, so the initial
     * device reports are ignored.
     */
    private boolean routeReady;
    private InputManager inputManager;
    /**
     * Device ids known to be pads; the touch controls are told a gamepad is present while this set
     * is non-empty.
     */
    private final HashSet<Integer> pads = new HashSet<>();
    /**
     * Per-device list of supported AXES, cleared when a device is added, changed or removed.
     */
    private final HashMap<Integer, int[]> deviceAxes = new HashMap<>();
    /**
     * Reused buffer for axis values; only the first entries, as many as the device's axes, are
     * filled per event.
     */
    private final float[] axisValues = new float[AXES.length];

    // DM_SAVE from a test app's env-<title ID>.txt, if it names one.
    private String testSave;
    /**
     * saveNote is an extra remark for the log; saveHow names how saveDir chose the folder, "new"
     * when no branch says otherwise.
     */
    private String saveNote, saveHow = "new";
    /**
     * Entries like "HOME (env.txt)" for each protected key dropped by guard.
     */
    private final List<String> refused = new ArrayList<>();

    // DM_OVERLAY from the launch environment (0 off, anything else on);
    // null leaves it to the in-game setting.
    private static Boolean overlayEnv;

    @Override
    protected void onCreate(Bundle b) {
        // If Native.load throws, an empty layout is shown under the failure dialog and panel stays
        // null, which dispatchKeyEvent and onBackPressed check.
        super.onCreate(b);
        String id = String.valueOf(getIntent().getStringExtra("title_id"));
        try {
            Native.load(id);
        } catch (IllegalStateException e) {
            setContentView(new FrameLayout(this));
            fail(e.getMessage());
            return;
        }

        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);

        // Status text with a full-width layout pinned bottom-left.
        overlay = overlayText(Gravity.START | Gravity.BOTTOM, 1f);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));

        // The touch controls get whether the host takes input.
        controls = new TouchControls(this, Native.hasInput());
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        tag = overlayText(Gravity.START | Gravity.TOP, 1f);
        tag.setText(Prefs.buildTag(this));
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(tag, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
        // The status log opens right under the build tag.
        tag.addOnLayoutChangeListener((v, l, t, r, btm, ol, ot, orr, ob) -> {
            // Keeps the status text's top margin at the tag's bottom edge; the layout request is
            // posted because it changes layout params from inside a layout callback.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
            if (lp.topMargin != btm) { lp.topMargin = btm; overlay.post(overlay::requestLayout); }
        });

        // Stats text top-right, a little fainter than the others.
        fps = overlayText(Gravity.END | Gravity.TOP, 0.85f);
        root.addView(fps, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP));
        stats = new Overlay(this);
        // The panel builds its rows from the touch controls' control rows.
        panel = new SidePanel(this, box -> controls.controlRows(this, box));
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // While the controls are being edited, the panel closes and the paused cover hides so the
        // edit is visible; it returns afterwards only if the game is still paused.
        controls.openSettings = panel::open;
        controls.onEditStart = () -> { panel.close(); pausedView.setVisibility(View.GONE); };
        controls.onEditEnd = () -> { if (paused) pausedView.setVisibility(View.VISIBLE); };
        // A slim right-edge tab that opens the panel: faint over the game,
        // solid while touched.
        TextView handle = new TextView(this);
        handle.setText("\u2039");
        handle.setTextColor(Color.WHITE); handle.setTextSize(22);
        handle.setGravity(Gravity.CENTER);
        GradientDrawable tab = new GradientDrawable();
        // Pixels per dp, for the tab's size and corners.
        float dp = getResources().getDisplayMetrics().density;
        tab.setColor(0x99000000);
        // Rounds only the top-left and bottom-left corners, so the tab sits flush against the
        // right edge.
        tab.setCornerRadii(new float[]{12*dp,12*dp, 0,0, 0,0, 12*dp,12*dp});
        handle.setBackground(tab);
        handle.setAlpha(0.4f);
        // Returns false so the click listener still receives the tap after the alpha change.
        handle.setOnTouchListener((v, ev) -> {
            int m = ev.getActionMasked();
            if (m == MotionEvent.ACTION_DOWN) v.setAlpha(1f);
            else if (m == MotionEvent.ACTION_UP || m == MotionEvent.ACTION_CANCEL) v.setAlpha(0.4f);
            return false; });
        handle.setContentDescription("Open the in-game panel");
        handle.setOnClickListener(v -> panel.open());
        // Inserted at the panel's index so the open panel covers the tab.
        root.addView(handle, root.indexOfChild(panel),
                new FrameLayout.LayoutParams(Math.round(22*dp), Math.round(56*dp),
                        Gravity.END | Gravity.TOP));
        // Centres the 56 dp tab a quarter of the way down: with a 1000 px root and a density of 2,
        // the offset is 250 - 56 = 194 px, so the tab spans 194 to 306 px.
        root.addOnLayoutChangeListener((v, l, t, r, btm, ol, ot, orr, ob) ->
                handle.setTranslationY((btm - t) * 0.25f - 28 * dp));

        pausedView = new TextView(this);
        pausedView.setText("Paused\n\nTap to continue  (A or Start on a gamepad)");
        pausedView.setTextColor(Color.WHITE);
        pausedView.setTextSize(22);
        pausedView.setGravity(Gravity.CENTER);
        pausedView.setBackgroundColor(0x99000000);
        pausedView.setVisibility(View.GONE);
        pausedView.setOnClickListener(v -> unpause());
        // Inserted below the handle, so the tab stays tappable over the paused cover while the
        // panel still lies above both.
        root.addView(pausedView, root.indexOfChild(handle),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The host already runs in this process: show it again instead of
        // starting a second one.
        if (hostRunning) {
            attach();
        } else if (b == null) {
            start();
        } else {
            // Recreated from saved state in a new process: the game that ran
            // before is gone.
            fail("The game was stopped while it was in the background (Android ended its process)."
                    + " Unsaved progress is lost; start it again from the launcher.");
        }
    }

    private TextView overlayText(int gravity, float alpha) {
        // Builds a non-interactive white text with a shadow on a half-transparent rounded
        // background, so taps pass through to the controls beneath.
        TextView t = new TextView(this);
        float dp = getResources().getDisplayMetrics().density;
        t.setTextColor(Color.WHITE);
        t.setShadowLayer(2f, 0, 0, Color.BLACK);
        t.setTextSize(OVERLAY_SP);
        t.setGravity(gravity);
        t.setAlpha(alpha);
        t.setPadding(Math.round(3*dp), Math.round(1*dp), Math.round(3*dp), Math.round(1*dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x80000000);
        bg.setCornerRadius(3*dp);
        t.setBackground(bg);
        t.setClickable(false);
        t.setFocusable(false);
        return t;
    }

    // DM_OVERLAY per launch, else the in-game setting (Prefs.overlay).
    private boolean overlayOn() {
        // The env value wins whenever start() found a DM_OVERLAY line, including one from an
        // earlier launch in this process, since overlayEnv is static.
        return overlayEnv != null ? overlayEnv : Prefs.overlay(this);
    }

    // The stats line (Overlay), on its own ticker; slower while stopped or paused.
    private void fpsTick() {
        // Reschedules itself forever: every 2 s without updating while stopped or paused, else
        // every 500 ms; a null line from stats.tick also hides the text.
        if (stopped || paused) { ui.postDelayed(this::fpsTick, 2000); return; }
        CharSequence s = overlayOn() ? stats.tick() : null;
        fps.setVisibility(s != null ? View.VISIBLE : View.GONE);
        if (s != null) fps.setText(s);
        ui.postDelayed(this::fpsTick, 500);
    }

    // The save folder for this launch: a test app's DM_SAVE, else the folder
    // chosen for the game, else the default one. An empty folder is filled
    // from the app's private save/<id> or from save-seed/<id> beside the
    // game; if the folder cannot be used, the private folder is used instead.
    private File saveDir(File files, File game, String id) throws IOException {
        // The app's private save folder; used as the migration source and as the fallback.
        File given = new File(files, "save/" + id);
        String chosen = Prefs.folder(this, "save_" + id);
        File save = testSave != null ? new File(testSave)
                : chosen != null ? new File(chosen) : defaultSave(game, id);
        // The lock is taken before anything reads or writes the folder; holdLock throws if a
        // backup or restore holds it.
        holdLock(save);
        // Finish a restore or swap that was interrupted before anything reads the folder.
        try {
            // Recovery runs before the test-app branch too, so a test folder is also repaired
            // first.
            if (SaveStore.recoverLocked(save)) {
                saveNote = "a save restore or swap that was stopped was finished first";
            }
        } catch (IOException broken) {
            throw new IOException("The save folder has an unfinished restore that cannot"
                    + " be finished: " + broken.getMessage());
        }
        // A test app's folder is used as given, created if needed, with none of the copying below.
        if (testSave != null) {
            if (!save.isDirectory() && !save.mkdirs())
                throw new IOException("cannot create the test save folder " + save);
            saveHow = "DM_SAVE from env-" + id + ".txt (test app)"; return save;
        }
        try {
            // The folder holding the game, which may hold a save-seed folder for the title.
            File emu = game.getAbsoluteFile().getParentFile();
            // Leftover files from a swap: the folder is used as it is.
            for (String t : new String[] {".old", ".pend1", ".pend2"})
                if (new File(save.getPath() + t).exists()) {
                    saveHow = "recovering"; return save;
                }
            // Reads as (not a directory and cannot be made) or not writable.
            if (!save.isDirectory() && !save.mkdirs() || !save.canWrite())
                throw new IOException("cannot create " + save);
            // A folder the player chose is never filled from elsewhere.
            if (chosen != null) {
                saveHow = isEmpty(save) ? "chosen, new" : "chosen"; return save;
            }
            // Fill order for the default folder: keep existing content, else copy the private
            // folder, else the seed beside the game, else start empty.
            if (!isEmpty(save)) { saveHow = "existing"; return save; }
            if (!isEmpty(given)) { copyTree(given, save); saveHow = "migrated"; return save; }
            File seed = new File(emu, "save-seed/" + id);
            if (!isEmpty(seed)) { copyTree(seed, save); saveHow = "seeded"; return save; }
            return save;
        } catch (IOException | RuntimeException e) {
            saveNote = "save folder " + save + " unusable (" + e.getMessage()
                    + "), using the app's private folder";
            saveHow = isEmpty(given) ? "new" : "existing";
            return mkdirs(given);
        }
    }

    // The default save folder in the app's storage. Until a migration is
    // recorded, the old default folder is copied into it once; if the copy
    // fails, this start plays the old folder and the next start tries again.
    private File defaultSave(File game, String id) {
        // Returns the new app-storage folder unless this start has to fall back to the old one.
        File app = AppStorage.save(this, id);
        File old = Prefs.oldSaveDefault(game, id);
        // Once a migration is recorded, the old folder is never read again.
        if (Prefs.migratedFrom(this, id) != null) return app;
        // Only COPIED records the migration; FAILED and any other state leave it unrecorded, so
        // the next start calls migrate again.
        SaveMigrate.Result r = SaveMigrate.migrate(old, app);
        switch (r.state) {
            case COPIED:
                Prefs.migratedFrom(this, id, old.getPath());
                saveNote = "copied once from " + old + " (" + r.copied.files
                        + " files, " + SaveStore.size(r.copied.bytes)
                        + ", checked); that folder is kept as it was";
                Toast.makeText(this, "Your save was copied into the app's"
                        + " storage (" + app + "). The old folder " + old
                        + " is kept as it was.", Toast.LENGTH_LONG).show();
                return app;
            case FAILED:
                saveNote = "not copied into the app's storage (" + r.message
                        + "): this start plays the save in " + old
                        + "; the next start tries again";
                Toast.makeText(this, "Your save could not be copied into"
                        + " the app's storage (" + r.message + "). This start"
                        + " plays it where it is, " + old + ".",
                        Toast.LENGTH_LONG).show();
                // The old folder is played for this start only.
                return old;
            default:
                return app;
        }
    }

    /**
     * True for a missing folder, a plain file or an unreadable one as well, since list() then
     * gives null.
     */
    private static boolean isEmpty(File d) {
        String[] l = d.list();
        return l == null || l.length == 0;
    }

    /**
     * Recursive copy that overwrites same-named files in the target and skips a directory whose
     * listing fails.
     */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("cannot create " + to);
            File[] l = from.listFiles();
            if (l != null) for (File f : l) copyTree(f, new File(to, f.getName()));
        } else Files.copy(from.toPath(), to.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private String readinessLine;   // the status line for the log
    private boolean readinessDone, triedAnyway;
    private volatile boolean probeDone;
    private volatile String probeFacts;
    private List<Readiness.Check> rChecks;
    private Map<String, String> rFacts;

    // Runs the GPU readiness probe once, on a worker thread with the GPU
    // driver's environment, and decides when it answers or after
    // READINESS_WAIT_MS, whichever comes first. Returns true while the
    // start waits for that decision.
    private boolean readinessHold(String id) {
        // Once readinessDecide has run, start() passes straight through this check.
        if (readinessDone) return false;
        File files = getExternalFilesDir(null);
        // Builds the same env layers start() uses (driver env, env.txt, the game's settings,
        // env-<id>.txt) but without guard, so the probe sees the driver the game would get.
        List<String> env = new ArrayList<>(); GpuDriver.env(this, id, env);
        env.addAll(quietEnv(new File(files, "env.txt")));
        env.addAll(envLines(Prefs.gameEnv(this, id)));
        env.addAll(quietEnv(new File(files, "env-" + id + ".txt")));
        String[] driverEnv = Readiness.driverEnv(env);
        overlay.setText(getIntent().getStringExtra("name")
                + ": checking this phone's GPU…");
        // Both the worker's answer and the timeout call decide; this flag lets only the first
        // reach readinessDecide, and isFinishing stops a late post after the screen closes.
        boolean[] answered = { false };
        Runnable decide = () -> {
            if (answered[0] || isFinishing()) return;
            answered[0] = true;
            readinessDecide(id, probeFacts);
        };
        // The probe runs off the main thread; its result goes through volatile fields and reaches
        // the UI via ui.post.
        new Thread(() -> {
            probeFacts = Native.readiness(driverEnv);
            probeDone = true;
            ui.post(decide);
        }, "nxreadiness").start();
        ui.postDelayed(() -> {
            // On timeout the facts are replaced by an unchecked note and a late probe answer is
            // dropped by the answered flag.
            if (!probeDone) probeFacts = "unchecked=the GPU check did not answer in 8 s";
            decide.run();
        }, READINESS_WAIT_MS);
        // True makes start() return; it is re-entered from readinessDecide or the dialog's start
        // button.
        return true;
    }

    // An env file's lines, with read errors ignored.
    private List<String> quietEnv(File f) {
        // Like userEnv but records no problem, since the probe runs again as part of start().
        try { return f.isFile() ? envLines(new String(
                Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new ArrayList<>(); }
        catch (IOException | SecurityException e) { return new ArrayList<>(); }
    }

    // Checks the probe's facts against the game's profile, writes the
    // report, and either starts or asks the player first.
    private void readinessDecide(String id, String vulkan) {
        // Profile may be null for an unknown title; its status and requirements then count as
        // absent.
        Profile p = Profile.of(id);
        Map<String, String> f = Readiness.merge(
                vulkan, ReadinessActivity.ramGib(this), Build.VERSION.SDK_INT);
        List<Readiness.Check> l = new ArrayList<>();
        Readiness.Check st = Readiness.status(p != null ? p.status : null);
        if (st != null) l.add(st);
        l.addAll(Readiness.evaluate(f, Readiness.parseReqs(p != null ? p.reqs : null)));
        // Kept for the dialog's "Don't show this again" key, computed when the button is pressed.
        rFacts = f; rChecks = l;
        readinessLine = Readiness.summary(id, f, l);
        String report = Readiness.report(ReadinessActivity.header(this,
                (p != null ? p.name + " " : "") + id + " (start-up check)"), f, l);
        // The report is written to readiness-<id>.txt; a write error does not stop the start.
        try { Files.write(new File(getExternalFilesDir(null), "readiness-"
                + id + ".txt").toPath(), report.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) {}
        // Set before any dialog so the next call to start() skips the hold.
        readinessDone = true;
        List<Readiness.Check> fails = Readiness.of(l, Readiness.Status.FAIL);
        List<Readiness.Check> warns = Readiness.of(l, Readiness.Status.WARNING);
        String gpu = "GPU: " + Readiness.gpu(f) + "\nMemory: "
                + f.get("ram_gib") + " GiB as Android reports it.";
        // Failures always show a dialog; warnings show one only when the stored key for this title
        // differs from the current warnKey; with neither, the game starts at once.
        if (!fails.isEmpty()) {
            StringBuilder m = new StringBuilder("Missing: ");
            for (Readiness.Check c : fails) m.append(c.title).append(", ");
            // Drops the trailing ", " added after the last title.
            m.setLength(m.length() - 2);
            // Without placed memory maps nothing is drawn.
            boolean placed = false;
            // Any failed check about placed memory maps switches the message to the black-screen
            // one.
            for (Readiness.Check c : fails)
                placed |= "ext.VK_KHR_map_memory2".equals(c.fact)
                        || "ext.VK_EXT_map_memory_placed".equals(c.fact)
                        || "feature.memoryMapPlaced".equals(c.fact);
            GpuDriver.Info drv = GpuDriver.selected(this, id);
            // The advice points the other way from the current driver: the system driver gets told
            // to pick a custom one, a custom driver to pick System.
            if (placed) m.append(".\n\nWith this GPU driver (")
                    .append(drv == null ? "System" : drv.label())
                    .append(") nothing is drawn: the screen stays black"
                            + " while the game runs. ")
                    .append(drv == null
                        ? "Pick a custom driver that has placed memory"
                            + " maps" : "Pick System (the phone's own driver)")
                    .append(" in Settings › GPU driver, or in this game's"
                            + " Game settings.");
            else m.append(".\n\nThe game may stop or draw wrongly. A custom"
                    + " GPU driver (Settings › GPU driver) may help.");
            readinessDialog("Not ready for this game", m.toString(),
                    details(fails, warns, gpu), report,
                    placed ? "Start anyway (black screen)" : "Try anyway", true);
        } else if (!warns.isEmpty() && !Prefs.of(this).getString(
                Prefs.gameKey("readiness_seen", id), "")
                .equals(warnKey(f, warns))) {
            StringBuilder m = new StringBuilder("Runs with less: ");
            for (Readiness.Check c : warns) m.append(c.title).append(", ");
            m.setLength(m.length() - 2);
            m.append('.');
            readinessDialog("Ready, with limits", m.toString(),
                    details(fails, warns, gpu), report, "Continue", false);
        } else start();
    }

    // Each failed and warned check with its message, then the GPU line.
    private static String details(List<Readiness.Check> fails,
            List<Readiness.Check> warns, String gpu) {
        // Builds one paragraph per check, failures marked with ✕ before warnings marked with !,
        // ending with the GPU and memory line.
        StringBuilder m = new StringBuilder();
        for (Readiness.Check c : fails) m.append("✕ ").append(c.title)
                .append(": ").append(c.message).append("\n\n");
        for (Readiness.Check c : warns) m.append("! ").append(c.title)
                .append(": ").append(c.message).append("\n\n");
        return m.append(gpu).toString();
    }

    // A dismissed warning is keyed to the GPU and the warnings as they were:
    // a change shows it again.
    private static String warnKey(Map<String, String> f, List<Readiness.Check> warns) {
        // Joins the GPU text and each warning title with '|' and hashes that; a different GPU or
        // warning set gives a different key, so the dialog returns.
        StringBuilder s = new StringBuilder(Readiness.gpu(f));
        for (Readiness.Check c : warns) s.append('|').append(c.title);
        return Integer.toHexString(s.toString().hashCode());
    }

    /**
     * Shows the readiness result; required marks a failure, which sets triedAnyway when the player
     * starts anyway and offers no "Don't show this again".
     */
    private void readinessDialog(String title, String msg, String details,
            String report, String go, boolean required) {
        String id = titleId();
        // Only a warning can be switched off; a failure is always shown.
        CheckBox box = required ? null : new CheckBox(this);
        // Not cancelable, so the only ways out are starting or Back, which ends the process.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(title).setCancelable(false)
                .setNeutralButton("Details", null);
        if (box == null) b.setMessage(msg);
        else {
            int pad = Math.round(20 * getResources().getDisplayMetrics().density);
            LinearLayout v = new LinearLayout(this);
            v.setOrientation(LinearLayout.VERTICAL);
            v.setPadding(pad, pad / 2, pad, 0);
            TextView tv = new TextView(this);
            tv.setText(msg + "\n\nDetails are also in Settings › Readiness"
                    + " check.");
            tv.setTextSize(15);
            v.addView(tv);
            box.setText("Don't show this again");
            v.addView(box);
            ScrollView sv = new ScrollView(this);
            sv.addView(v);
            b.setView(sv);
        }
        // The stored key is computed from the warnings at press time, matching what
        // readinessDecide compares next launch.
        b.setPositiveButton(go, (d, w) -> {
            if (box != null && box.isChecked()) Prefs.of(GameActivity.this).edit()
                    .putString(Prefs.gameKey("readiness_seen", id),
                            warnKey(rFacts, Readiness.of(rChecks,
                                    Readiness.Status.WARNING))).apply();
            triedAnyway = required;
            start();
        });
        b.setNegativeButton("Back", (d, w) -> end());
        AlertDialog d = b.create();
        // The neutral button's listener is replaced after showing so that Details opens a second
        // dialog without closing this one.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(v -> {
            AlertDialog dd = new AlertDialog.Builder(this)
                    .setTitle("Readiness check").setMessage(details)
                    .setPositiveButton("Close", null)
                    .setNeutralButton("Copy report", null).create();
            // The same replacement keeps the details dialog open after Copy report.
            dd.setOnShowListener(y -> dd.getButton(
                    AlertDialog.BUTTON_NEUTRAL).setOnClickListener(u ->
                    ReadinessActivity.copy(this, report)));
            dd.show();
        }));
        d.show();
    }

    // Called 30 s after the start: records from the host's fps cap status
    // whether the game keeps its own frame rate (Prefs.ownRate).
    private void noteOwnRate() {
        // Splits the status on spaces and reads fields 0 to 2; the setting is written only when
        // field 0 is at least 0 and field 2 is above 0, and any parse or index error leaves it
        // unchanged.
        try {
            String[] s = Native.fpsCapStatus().split(" ");
            if (Integer.parseInt(s[0]) >= 0 && Integer.parseInt(s[2]) > 0)
                Prefs.ownRate(this, titleId(), Integer.parseInt(s[1]) == 0);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Runs twice when a readiness hold happens: the first pass stops at readinessHold, the second
     * comes back from readinessDecide or the dialog.
     */
    private void start() {
        String id = getIntent().getStringExtra("title_id");
        String name = getIntent().getStringExtra("name");
        File game = new File(getIntent().getStringExtra("game"));
        File packDir = new File(getIntent().getStringExtra("pack"));
        File files = getExternalFilesDir(null);
        try {
            Pack pack = Pack.read(packDir);
            // Checked before the readiness hold, so a game without a RomFS fails without probing.
            String romfs = pack.romfsPath(game);
            if (romfs == null) throw new IOException(Nup.isNup(game)
                    ? game.getName() + " has no " + pack.romfsSelector() + " with a RomFS"
                    : "no RomFS in " + game);
            if (readinessHold(id)) return;
            // User lines in order: env.txt, the game's settings, then env-<id>.txt, which alone
            // may set DM_SAVE in a test app.
            List<String> user = new ArrayList<>(guard(
                    userEnv(new File(files, "env.txt")), "env.txt", false));
            // The game's own settings, then the title's env file on top.
            user.addAll(guard(envLines(Prefs.gameEnv(this, id)), "the game's settings", false));
            user.addAll(guard(userEnv(new File(files, "env-" + id + ".txt")), "env-" + id + ".txt",
                    testApp()));
            // Resolved only now, after guard, because guard may have set testSave from
            // env-<id>.txt.
            File save = saveDir(files, game, id);
            File temp = mkdirs(new File(files, "temp/" + id));
            File root = mkdirs(new File(files, "root"));
            // The add-on folder is emptied and relinked on each start.
            File aoc = aocLinks(mkdirs(new File(files, "aoc/" + id)), game, pack);
            String sessionName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            // Timestamped log name, for example <id>-20240101-120000.log; pruneLogs runs before
            // the host creates this file.
            log = new File(LogProvider.dir(this), id + "-" + sessionName + ".log");
            pruneLogs(id);
            List<String> env = new ArrayList<>(List.of(
                    "DM_ROMFS=" + romfs,
                    "DM_SAVE=" + save,
                    "DM_TEMP=" + temp,
                    "DM_ROOT=" + root,
                    "DM_AOC_DIR=" + aoc,
                    "HOME=" + files,
                    "TMPDIR=" + getCacheDir(),
                    "DM_BUILD_COMMIT=" + BuildConfig.NX_COMMIT,
                    // The file the host reads commands from.
                    "DM_CTL=" + new File(files, "ctl.txt")));
            // Put first, so every later line follows it.
            env.add(0, "NX_BUILD_TAG=" + Prefs.buildTag(this) + " · signer " + Prefs.signerId(this));
            Profile prof = Profile.of(id);
            if (prof != null) env.addAll(prof.resolutionEnv(Prefs.gameWindow(this, id)));
            Lsfg.env(this, env);
            Fsr.env(this, env);
            int cap = Prefs.fpsCap(this, id);
            // A negative cap adds no target line.
            if (cap >= 0) env.add("DM_FPS_TARGET=" + cap);
            // Adds the driver's lines and returns a note for the log.
            String gpuNote = GpuDriver.env(this, id, env);
            String ts = Prefs.gpuTs(this, id);
            if (ts != null) env.add("DM_NVN_GPU_TS=" + ts);
            // User lines last, so they can override anything above.
            env.addAll(user);
            // Every DM_OVERLAY line is applied in order, so the last one wins; 11 is the length of
            // "DM_OVERLAY=", so "DM_OVERLAY=0" turns the overlay off and "DM_OVERLAY=1" on.
            for (String l : env)
                if (l.startsWith("DM_OVERLAY="))
                    overlayEnv = !l.substring(11).trim().equals("0");

            String[] args = { "nxhost", packDir.getPath() };
            // A nonzero result goes to fail; -1 gets the extra note that a start was already tried
            // in this process.
            int rc = Native.start(args, env.toArray(new String[0]), log.getPath(), files.getPath());
            if (rc != 0) throw new IOException("the host did not start (" + rc
                    + (rc == -1 ? ": a start was already tried in this process" : "") + ")");
            ui.postDelayed(this::noteOwnRate, 30_000L);
            hostRunning = true;
            // The log notes below reach the host only after it has started.
            if (readinessLine != null) Native.note(readinessLine
                    + (triedAnyway ? "; the player chose Try anyway" : ""));
            Native.note("[nxlaunch] game: " + game
                    + (Nup.isNup(game) ? " (.nup)" : " (folder)")
                    + ", DM_ROMFS " + romfs + ", pack " + packDir);
            Native.note("[nxlaunch] save: " + save + " (" + saveHow + ")"
                    + (saveNote != null ? "; " + saveNote : ""));
            Native.note("daltavik 0.1-bringup (bfc32425f3d2), host libnxhost_" + id + ".so; "
                    + name + " " + id + " version " + pack.version);
            Native.note("device " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + " (SDK "
                    + Build.VERSION.SDK_INT + "), " + Build.SUPPORTED_ABIS[0]
                    + "; game " + game + "; pack " + packDir);
            // Read problems with either user env file are noted here in red.
            if (envProblem != null) Native.note("[RED] env.txt: " + envProblem);
            if (!refused.isEmpty()) {
                String msg = "not taken: " + String.join(", ", refused)
                        + ": the launcher sets the game's paths (DM_SAVE,"
                        + " DM_ROMFS, DM_TEMP, DM_ROOT, DM_AOC_DIR, HOME)"
                        + (testApp() ? "; DM_SAVE is taken from"
                            + " env-<title ID>.txt only" : "");
                Native.note("[RED] env: " + msg);
                Toast.makeText(this, "Environment lines " + msg,
                        Toast.LENGTH_LONG).show();
            }
            if (testSave != null) Native.note("[nxlaunch] test app: DM_SAVE"
                    + " from env-" + id + ".txt: " + testSave);
            Native.note("frame generation: "
                    + (Lsfg.on(this) ? "on" : "off")
                    + "; " + Lsfg.note);
            Native.note(gpuNote + " (picked in the launcher; a DM_VK_DRIVER"
                    + " line in env.txt wins, the host's [vk] driver line says"
                    + " which ran)");
            input = Native.hasInput();
            // From here lifecycle callbacks are forwarded to the host.
            started = true;
            hostSetup();
            // After the readiness hold the screen is already resumed, and its onResume started no
            // motion.
            if (resumedNow) Native.motionStart();
            overlay.setText(name + ": starting. Log: " + log);
            // Both tickers start after half a second and keep rescheduling themselves.
            ui.postDelayed(this::tail, 500);
            ui.postDelayed(this::fpsTick, 500);
        } catch (IOException | RuntimeException e) { fail(String.valueOf(e.getMessage())); }
    }

    // The screen came back while the host still runs: show the running game
    // and restore its paused state.
    private void attach() {
        // No pack read, save lookup or env build: the running host keeps what it was started with.
        Native.note("the game's screen opened again; the running game carries on");
        log = null;            // the log belongs to the first start
        // The status text stays hidden, and with log null tail() is never scheduled.
        overlay.setVisibility(View.GONE);
        input = Native.hasInput();
        started = true;
        hostSetup();
        // A negative answer gets lifecycle 5, the code unpause() sends, before the pause decision
        // below.
        int pv = Native.paused();
        if (pv < 0) Native.lifecycle(5);
        // Pauses when the host says 1, or when the game went to the background and this title
        // pauses on return.
        boolean pause = pv == 1
                || hostInBackground && Prefs.pauseOnReturn(this, titleId());
        if (pause) {
            paused = true;
            Native.lifecycle(4);
            pausedView.setVisibility(View.VISIBLE);
        }
        ui.postDelayed(this::fpsTick, 500);
    }

    private void fail(String why) {
        // Not cancelable; OK goes through end(), so the process is killed after a failure.
        new AlertDialog.Builder(this)
                .setTitle("Cannot start " + getIntent().getStringExtra("name"))
                .setMessage(why).setPositiveButton("OK", (d, w) -> end())
                .setCancelable(false).show();
    }

    private void end() {
        // Moves back to the frontend first when the launch came from one, then finishes.
        backToFrontend();
        finish();
        // The process ends shortly after, so the next launch starts fresh.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> android.os.Process.killProcess(
                        android.os.Process.myPid()), 300);
    }

    // Moves the task back when the launch came from a frontend.
    void backToFrontend() {
        // A launch without the "frontend" extra leaves the task where it is.
        if (getIntent().getBooleanExtra("frontend", false)) moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending ticks, the readiness timeout and noteOwnRate; the probe thread may still
        // post decide, which checks isFinishing.
        ui.removeCallbacksAndMessages(null);
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        if (audio != null) {
            // Only what hostSetup registered is released; audio stays null when the host never
            // started here.
            if (focus != null) audio.abandonAudioFocusRequest(focus);
            if (route != null) audio.unregisterAudioDeviceCallback(route);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another game cannot start while this one runs.
        String want = intent.getStringExtra("title_id"), have = getIntent().getStringExtra("title_id");
        if (want != null && !want.equals(have)) {
            new AlertDialog.Builder(this)
                    .setTitle(getIntent().getStringExtra("name") + " is running")
                    .setMessage("Stop it first (the in-game panel › Stop the game),"
                            + " then start " + intent.getStringExtra("name") + ". One"
                            + " game runs at a time.")
                    .setPositiveButton("OK", null).show();
            return;
        }
    }

    // The lock on the running game's save folder, kept for the whole process.
    private static SaveStore.Lock saveLock;
    /**
     * The folder saveLock covers; compared with SaveStore.same so one folder reached by another
     * path keeps the lock.
     */
    private static File saveLocked;

    // Keeps the lock already held on the same folder, else takes a new one
    // and gives the old one back; fails while a backup or restore holds it.
    private static synchronized void holdLock(File save) throws IOException {
        // Synchronized since the lock is static and shared by every instance in the process.
        if (saveLock != null && SaveStore.same(saveLocked, save)) return;
        SaveStore.Lock held = SaveStore.tryLock(save);
        if (held == null) throw new IOException("The save " + save + " is in use: a"
                + " backup or restore of it is working. Try again when it is done.");
        // The old lock is released only after the new one is held, so a failed try keeps the
        // previous lock.
        if (saveLock != null) saveLock.close();
        saveLock = held;
        saveLocked = save;
    }

    // Drops protected keys from user env lines, noting each refusal. DM_SAVE
    // is taken as the test save folder where allowSave is set.
    private List<String> guard(List<String> lines, String from,
            boolean allowSave) {
        // Each line is expected to hold '=' past its first character, as envLines guarantees; a
        // DM_SAVE taken as testSave is not passed on, and a later one overwrites an earlier.
        List<String> out = new ArrayList<>();
        for (String e : lines) {
            String k = e.substring(0, e.indexOf('=')).trim();
            if (k.equals("DM_SAVE") && allowSave) testSave = e.substring(
                    e.indexOf('=') + 1).trim();
            else if (PROTECTED.contains(k)) refused.add(k + " (" + from + ")");
            else out.add(e);
        }
        return out;
    }

    /**
     * Returns true, so env-<id>.txt may set DM_SAVE and the refusal message mentions it.
     */
    static boolean testApp() { return true; }

    /**
     * Returns the folder, creating it with parents; throws if it is neither a directory nor
     * creatable.
     */
    private static File mkdirs(File d) throws IOException {
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("cannot create " + d);
        return d;
    }

    // Rebuilds the add-on content folder as symlinks from the pack
    // (Pack.aocLinks) on each launch.
    private static File aocLinks(File dir, File game, Pack pack) {
        // Removes the previous launch's entries so removed add-ons do not linger; a non-empty
        // subfolder would fail to delete.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        for (Map.Entry<String, String> e : pack.aocLinks(game).entrySet()) {
            // Each link points from the key's name inside the folder to the pack's target; a
            // failed symlink only drops that add-on.
            try { Os.symlink(e.getValue(), new File(dir, e.getKey()).getPath()); }
            catch (ErrnoException ignored) {}
        }
        return dir;
    }

    // Why a user env file could not be read, for the log.
    private String envProblem;

    /**
     * A missing file gives no lines and no problem; an unreadable one gives none and records why
     * for the log.
     */
    private List<String> userEnv(File f) {
        if (!f.exists()) return new ArrayList<>();
        try {
            return envLines(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | SecurityException e) {
            envProblem = f + " exists but cannot be read (" + e
                    + "): no switches from it this run; after writing it with"
                    + " adb, chmod 666 it";
            return new ArrayList<>();
        }
    }

    // KEY=VALUE lines, skipping blanks and # comments.
    static List<String> envLines(String text) {
        // Example: "  A=1 ", "# x=2", "=3" and "B" give only "A=1"; a line ending in '=' is kept,
        // and trimming also drops a '\r' from CRLF files.
        List<String> out = new ArrayList<>();
        for (String l : text.split("\n")) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#") || l.indexOf('=') <= 0) continue;
            out.add(l);
        }
        return out;
    }

    /**
     * Example with KEEP_LOGS 10: twelve old logs for the title are sorted oldest first and indices
     * 0 to 2 deleted, leaving nine plus the log this start writes.
     */
    private void pruneLogs(String id) {
        File[] logs = LogProvider.dir(this).listFiles(
                (d, name) -> name.startsWith(id + "-") && name.endsWith(".log"));
        // Fewer than KEEP_LOGS logs, or an unreadable directory, deletes nothing.
        if (logs == null || logs.length < KEEP_LOGS) return;
        Arrays.sort(logs,
                Comparator.comparingLong(f -> f.lastModified()));
        for (int i = 0; i <= logs.length - KEEP_LOGS; i++) logs[i].delete();
    }

    // Shows the log's last lines until the game draws; hides them then
    // unless it failed or the setting keeps them.
    private void tail() {
        if (log == null) return;     // attached to a running game: no log of ours
        if (stopped || paused) { ui.postDelayed(this::tail, 2000); return; }
        // Reads at most the last 2048 bytes: a 5000-byte log is read from byte 2952.
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            long len = f.length(), start = Math.max(0, len - 2048);
            byte[] buf = new byte[(int) (len - start)];
            f.seek(start);
            f.readFully(buf);
            String tail = new String(buf, StandardCharsets.UTF_8);
            // drawing and failed are never reset, so once the game draws without failing the text
            // stays hidden unless the setting shows the log.
            if (tail.contains("[nvn] frame ") || tail.contains("[longframe]") || tail.contains("window frame rate")) drawing = true;
            if (tail.contains("CRASH sig=") || tail.contains("FATAL")) failed = true;
            overlay.setVisibility(drawing && !failed
                    && !TouchControls.showLog(this) ? View.GONE : View.VISIBLE);
            // The last 8 lines, skipping a first line cut by the read window.
            String[] lines = tail.split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(start <= 0 ? 0 : 1, lines.length - 8); i < lines.length; i++)
                sb.append(lines[i]).append('\n');
            overlay.setText(sb.toString().trim());
        } catch (IOException e) { /* still writing */ }
        // Keeps running every second while the screen lives.
        ui.postDelayed(this::tail, 1000);
    }

    // Input devices, display rotation, audio focus and audio routes for a
    // running session; used by start() and attach().
    private void hostSetup() {
        // Listener reports come on the main thread; devices already connected are announced at
        // once through the same add handler.
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        inputManager.registerInputDeviceListener(this, ui);
        for (int id : inputManager.getInputDeviceIds()) onInputDeviceAdded(id);
        Native.motionRotation(getDisplay().getRotation());
        // Focus loss of any kind tells the host audio is interrupted; any other change, such as
        // regaining focus, clears it.
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
        focus = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(aa)
                .setOnAudioFocusChangeListener(c ->
                        Native.audioInterrupt(c == AudioManager.AUDIOFOCUS_LOSS
                                || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK), ui)
                .build();
        // A refused request leaves the host's interrupt state as it was and only notes the
        // refusal.
        if (audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Native.audioInterrupt(false);
        else Native.note("audio focus not granted at start");
        // Any added or removed audio device tells the host the route changed once routeReady is
        // set.
        route = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] i) {
                if (routeReady) Native.audioRouteChanged();
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] i) {
                if (routeReady) Native.audioRouteChanged();
            }
        };
        audio.registerAudioDeviceCallback(route, ui);
        ui.post(() -> routeReady = true);  // the reports right after registering are ignored
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so Prefs keys always get a
     * string.
     */
    private String titleId() { return String.valueOf(getIntent().getStringExtra("title_id")); }

    /**
     * Ignored before the host starts or when already paused; sends lifecycle 4 and stops motion.
     */
    void pause() {
        if (!started || paused) return;
        paused = true;
        Native.lifecycle(4); Native.motionStop();
        pausedView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends lifecycle 5; motion restarts only while the screen is resumed, otherwise onResume
     * restarts it.
     */
    private void unpause() {
        if (!paused) return;
        paused = false;
        pausedView.setVisibility(View.GONE);
        Native.lifecycle(5);
        if (resumedNow) Native.motionStart();
    }

    /**
     * Before the host starts nothing is forwarded, so lifecycle calls during the readiness hold go
     * nowhere.
     */
    @Override protected void onStart() {
        super.onStart();
        if (!started) return;
        // Back from the background: pause first where the game is set to.
        if (stopped && !paused && Prefs.pauseOnReturn(this, titleId())) {
            paused = true;
            Native.lifecycle(4);
            if (!controls.editing()) pausedView.setVisibility(View.VISIBLE);
        }
        stopped = false;
        // Sent after any pause above, so the host sees the pause before lifecycle 2.
        hostInBackground = false;
        Native.lifecycle(2);
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before the started check, so start() after a readiness hold knows the screen is
        // already resumed and starts motion itself.
        resumedNow = true;
        if (!started) return;
        Native.lifecycle(3);
        Native.motionRotation(getDisplay().getRotation());
        // A paused game gets no motion input.
        if (!paused) Native.motionStart();
    }

    @Override protected void onPause() {
        resumedNow = false;
        // Motion and lifecycle 0 are sent before super.onPause.
        if (started) { Native.motionStop(); Native.lifecycle(0); }
        super.onPause();
    }

    @Override protected void onStop() {
        // A configuration change such as rotation recreates the screen without marking the host as
        // in the background, so attach() will not pause for it.
        if (started) { stopped = true; if (!isChangingConfigurations()) hostInBackground = true;
        Native.lifecycle(1); }
        super.onStop();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Forwards the new rotation to the host's motion input.
        if (started) Native.motionRotation(getDisplay().getRotation());
    }

    /**
     * Each surface event hands the host the current surface; surfaceDestroyed passes null so the
     * host stops using it.
     */
    @Override public void surfaceCreated(SurfaceHolder h) { Native.setSurface(h.getSurface()); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
        Native.setSurface(h.getSurface());
    }
    @Override public void surfaceDestroyed(SurfaceHolder h) { Native.setSurface(null); }

    // Gamepad, joystick or d-pad sources.
    private static boolean gamepad(int src) {
        // Each test needs all bits of the source constant, so a source sharing only its class bit
        // does not match.
        return (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (src & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    /**
     * Only real gamepad or joystick devices are announced, as non-virtual; the axis cache is
     * cleared for every added id.
     */
    @Override public void onInputDeviceAdded(int id) {
        InputDevice d = InputDevice.getDevice(id);
        if (d != null && !d.isVirtual()
                && (d.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || d.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
            Native.deviceAdded(id, d.getName(), false);
            padConnected(id);
        }
        deviceAxes.remove(id);
    }
    @Override public void onInputDeviceRemoved(int id) {
        // Forwarded for any id, including devices never announced as added.
        Native.deviceRemoved(id);
        deviceAxes.remove(id);
        // The controls drop the gamepad state only when the last known pad leaves.
        if (pads.remove(id)) controls.setGamepad(!pads.isEmpty());
    }
    private void padConnected(int id) {
        // Only the first sighting of a device id changes the controls.
        if (pads.add(id)) controls.setGamepad(true);
    }
    @Override public void onInputDeviceChanged(int id) { deviceAxes.remove(id); }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Without a panel, only the failure dialog is on screen and keys are handled normally.
        if (panel == null) return super.dispatchKeyEvent(e);
        // The mode button toggles the panel.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE) {
            // The panel toggles on release; both press and release are consumed.
            if (e.getAction() == KeyEvent.ACTION_UP) panel.toggle();
            return true;
        }
        // Pad keys go to the open panel first; the game gets none of them while it is open.
        if (panel.isOpen() && gamepad(e.getSource()))
            return panel.padKey(e) || super.dispatchKeyEvent(e);
        // Paused: A or Start continues; other pad keys are swallowed.
        if (paused && gamepad(e.getSource())) {
            if (e.getAction() == KeyEvent.ACTION_UP && (e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A
                    || e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START)) unpause();
            return true;
        }
        // Presses and releases from real pads go to the game.
        if (input && gamepad(e.getSource()) && e.getDevice() != null
                && !e.getDevice().isVirtual()
                && (e.getAction() == KeyEvent.ACTION_DOWN || e.getAction() == KeyEvent.ACTION_UP)) {
            if (Native.key(e.getDeviceId(), e.getKeyCode(),
                    e.getAction() == KeyEvent.ACTION_DOWN)) {
                padConnected(e.getDeviceId());
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // The AXES a device has, found once per device.
    private int[] axesOf(InputDevice d, int src) {
        // The first event from a device probes each AXES entry for a range on that source and
        // caches the compacted list.
        int[] known = deviceAxes.get(d.getId());
        if (known != null) return known;
        int[] axes = new int[AXES.length];
        int n = 0;
        for (int a : AXES) if (d.getMotionRange(a, src) != null) axes[n++] = a;
        axes = Arrays.copyOf(axes, n);
        deviceAxes.put(d.getId(), axes);
        return axes;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // Joystick motion goes to the game while the panel is closed and the
        // game is not paused.
        if (input && (!panel.isOpen() && !paused) && (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && e.getAction() == MotionEvent.ACTION_MOVE && e.getDevice() != null) {
            int[] axes = axesOf(e.getDevice(), e.getSource());
            for (int j = 0; j < axes.length; j++)
                axisValues[j] = e.getAxisValue(axes[j]);
            // A false answer from the host lets the event go on to the default handling.
            if (Native.axes(e.getDeviceId(), axes, axisValues))
                return true;
        }
        return super.onGenericMotionEvent(e);
    }

    // Back toggles the panel; without one it ends.
    @Override public void onBackPressed() {
        // Without a panel, only the failure dialog is showing, and back ends the process.
        if (panel != null) panel.toggle();
        else end();
    }
}

package dev.daltavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the pack job step by step. The job lives in a file, so a stopped service can be started
 * again where it left off.
 */
public final class PackService extends Service {

    private static final String TAG = "nxpack";
    private static final String CHANNEL = "pack";
    private static final int NOTE = 1;

    static final String ACTION_START = "dev.daltavik.android.pack.START";
    static final String ACTION_PAUSE = "dev.daltavik.android.pack.PAUSE";
    static final String EXTRA_JOB = "job";
    static final String EXTRA_FROM = "from";

    static final int MSG_REGISTER = 1;
    static final int MSG_UNREGISTER = 2;
    static final int MSG_STATE = 3;

    /**
     * Matches "progress 3 10", "progress: 3/10" or "progress: 3/10 name"; the last gives done 3,
     * total 10 and label "name". Because of ^, only the start of the trimmed line counts.
     */
    private static final Pattern PROGRESS =
            Pattern.compile("^progress:? (\\d+)(?: |/)(\\d+)(?: (\\S+))?");

    /** A step started more than this many times without finishing fails the job. */
    private static final int MAX_STARTS = 2;

    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private final Handler main = new Handler(Looper.getMainLooper());
    private NotificationManager nm;
    private PackEngine engine;

    private volatile Job job;
    private volatile Thread worker;
    private volatile String stopReason;
    private volatile String autoReason;
    private volatile boolean inTool;

    private int batteryPct = 100;
    private boolean charging = true;

    private long lastSave;
    private long lastSend;
    private long lastNote;

    private PowerManager pm;
    private PowerManager.WakeLock wake;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = getSystemService(NotificationManager.class);
        pm = getSystemService(PowerManager.class);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Preparing a game", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Progress while the app prepares a game from your dump");
        nm.createNotificationChannel(ch);
        // A partial wake lock: keeps the worker running when the screen goes off.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltavik:pack");
        // Not reference counted: one release() frees the lock however many times acquire() ran.
        // work() and waitWhileAuto acquire it more than once.
        wake.setReferenceCounted(false);

        engine = PackEngine.create(this);

        // What decides when to pause: battery below 20 % not charging, or too hot.
        Intent sticky = registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        // The sticky battery broadcast gives the current level right away, so policy() below has
        // real values. A null intent leaves the defaults of 100 % and charging.
        battery(sticky);
        // Read before the listener is added, so policy() below already has a value.
        thermal = pm.getCurrentThermalStatus();
        pm.addThermalStatusListener(getMainExecutor(), thermalListener);
        policy();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        pm.removeThermalStatusListener(thermalListener);
        if (wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        if (ACTION_PAUSE.equals(action)) {
            // Pause asked for, from the notification or from the screen. The intent says
            // where it came from, and that goes into the log.
            String from = intent.getStringExtra(EXTRA_FROM);
            logPause(job, (from != null ? from : "an intent without \"from\"")
                    + (worker != null && worker.isAlive() ? "" : ", nothing running"));
            // A worker that is set but no longer alive has ended, and its finished() is still
            // queued on the main thread; that call stops the service, so nothing is done here.
            if (worker != null && worker.isAlive()) {
                requestStop("user");
            } else if (worker == null) {
                stopSelf(startId);
            }
            return START_STICKY;
        }

        String path = intent == null ? null : intent.getStringExtra(EXTRA_JOB);
        File file = path != null ? new File(path) : Job.remembered(this);
        Job loaded = null;
        if (file != null) {
            try {
                loaded = Job.read(file);
            } catch (IOException e) {
                Log.w(TAG, "job: " + e.getMessage());
            }
        }
        // The system restarts the service with a null intent: that goes on only with a job
        // left running. A START goes on with a job that is not done, or that another app
        // version finished.
        boolean revive = loaded != null
                && (intent == null ? "running".equals(loaded.state())
                                   : !"done".equals(loaded.state()) || loaded.apkChanged());
        if (!revive && (worker == null || !worker.isAlive())) {
            // Idle and refused: show the notification the system requires, then leave.
            if (intent != null) startForeground(loaded);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A worker is already running: its own job stays, and the loaded one is ignored.
        if (worker != null && worker.isAlive()) {
            startForeground(job);
            return START_STICKY;
        }

        job = loaded;
        if (!startForeground(loaded)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Cleared before the new worker starts. A "user" or "timeout" reason left from an earlier
        // run would otherwise make waitWhileAuto return false and end the new worker at once.
        stopReason = null;
        if (intent != null) {
            // A start that was asked for resets the start counters; a system restart keeps
            // them, which is how a step that keeps getting killed is found.
            loaded.endedAll();
        }
        // A later system restart with a null intent, or a START without a path, finds this job
        // file.
        Job.remember(this, loaded.file);

        worker = new Thread(this::work, "nxpack-job");
        worker.start();
        return START_STICKY;
    }

    /** The foreground service time limit is reached: pauses the job and stops. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "onTimeout: the daily dataSync limit is reached; pausing");
        Job j = job;
        if (j != null) {
            j.state("paused", "timeout", null);
            save(j, true);
        }
        requestStop("timeout");
        // DETACH keeps the notification after the service stops; the notify below updates it to
        // the paused state.
        stopForeground(STOP_FOREGROUND_DETACH);
        if (j != null) nm.notify(NOTE, note(j));
        stopSelf();
    }

    /**
     * Starts the foreground service. When the system refuses, a job that is not done is
     * paused and false is returned.
     */
    private boolean startForeground(Job j) {
        try {
            startForeground(NOTE, note(j), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground refused: " + e);
            if (j != null && !"done".equals(j.state())) {
                j.state("paused", "refused", null);
                save(j, true);
            }
            return false;
        }
    }

    /**
     * Notes an asked pause in the app log and, when a step is current, in its step log.
     */
    private void logPause(Job j, String from) {
        String line = "[pack] "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                + " pause asked (from " + from + ")";
        Log.i(TAG, line);
        if (j == null) return;
        int i = j.current();
        if (i < 0) return;
        File d = new File(j.dir(), "logs");
        try {
            d.mkdirs();
            Files.write(new File(d, Job.STEPS[i] + ".log").toPath(),
                    (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.w(TAG, "pause log: " + e);
        }
    }

    /** Asks the tool to stop, and ends the process if it has not stopped within 20 s. */
    private void requestStop(String reason) {
        stopReason = reason;
        engine.interrupt();
        synchronized (lock) {
            lock.notifyAll();
        }
        Thread stuck = worker;
        // A deadline for a worker that does not stop.
        main.postDelayed(() -> {
            // The worker == stuck check keeps the deadline from killing a worker started later.
            // finished() sets worker to null, so a worker that stopped in time also turns this
            // into a no-op.
            if (stuck != null && stuck.isAlive() && worker == stuck) {
                Log.w(TAG, "the tool did not stop within 20 s: ending the process");
                Job j = job;
                if (j != null) {
                    // The state is saved before the process is killed, so the next start finds the
                    // job paused with this reason.
                    j.state("paused", reason, null);
                    save(j, true);
                    stopForeground(STOP_FOREGROUND_DETACH);
                    nm.notify(NOTE, note(j));
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 20_000);
    }

    /** Wakes the worker while it waits for an automatic pause to end. */
    private final Object lock = new Object();

    private int thermal;

    private final PowerManager.OnThermalStatusChangedListener thermalListener = status -> {
        thermal = status;
        policy();
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            battery(intent);
            policy();
        }
    };

    private void battery(Intent i) {
        if (i == null) return;
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 39 with scale 200 gives 19 %. A missing level (-1) keeps the last value,
        // and scale > 0 avoids dividing by zero.
        if (level >= 0 && scale > 0) batteryPct = level * 100 / scale;
        charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Decides whether the job may go on. Pauses when the battery is below 20 % without being
     * charged, or when the thermal status is severe or worse, and wakes the worker when
     * neither holds any more.
     */
    private void policy() {
        // Thermal pausing has two thresholds: a pause starts at SEVERE, but once paused for
        // "thermal" it lasts until the status drops to MODERATE or lower. Battery is checked
        // first, so it wins as the reason when both hold.
        String why = batteryPct < 20 && !charging ? "battery"
                   : thermal >= PowerManager.THERMAL_STATUS_SEVERE
                         || ("thermal".equals(autoReason)
                                 && thermal > PowerManager.THERMAL_STATUS_MODERATE)
                   ? "thermal" : null;
        String was = autoReason;
        autoReason = why;
        if (why != null && was == null) {
            Log.i(TAG, "pausing: " + why + " (battery " + batteryPct + " %"
                    + (charging ? ", charging" : "") + ", thermal " + thermal + ")");
            // A pause that starts while no tool runs does not interrupt anything. The worker sees
            // it at the next waitWhileAuto call or at the checks before engine.run.
            if (inTool) engine.interrupt();
        }
        if (why == null && was != null) {
            Log.i(TAG, "going on: battery " + batteryPct + " %"
                    + (charging ? ", charging" : "") + ", thermal " + thermal);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /** Deletes kept split results of other games. */
    private void dropOtherSplitScans(Job j) {
        String keep = j.titleId();
        // An empty title id would match no folder name, and every game's split results would be
        // deleted.
        if (keep.isEmpty()) return;
        File[] games = j.splitScan(this).getParentFile().listFiles();
        if (games == null) return;
        for (File g : games) {
            if (!g.getName().equals(keep)) {
                Log.i(TAG, "deleting the kept split results of another game: " + g);
                Job.deleteTree(g);
            }
        }
    }

    /** Runs the job's steps on the worker thread. */
    private void work() {
        Job j = job;
        // With a timeout, so the lock is never held for good.
        wake.acquire(25_200_000L);
        try {
            dropOtherSplitScans(j);

            // Shaders translated for another app version are translated again.
            if (j.apkChanged()) {
                Log.i(TAG, "the job's shaders are from another app version: translating them again");
                j.resetChainSteps();
                Job.deleteTree(new File(j.dir(), "xlate"));
                Job.deleteTree(new File(j.dir(), "lib"));
            }

            j.state("running", null, null);
            save(j, true);

            int i;
            while ((i = j.next()) >= 0) {
                if (!waitWhileAuto(j)) break; // a stop was asked for
                String name = Job.STEPS[i];
                j.stepState(name, "running");
                // Counted and saved before the step runs, so a process that dies still
                // leaves its count.
                int starts = j.start(name);
                save(j, true);
                // With MAX_STARTS 2, the third start fails the job; the message then says the step
                // was stopped 2 times (starts - 1).
                if (starts > MAX_STARTS) {
                    // Android stopped this step too often: the job fails instead of
                    // starting it over.
                    j.ended(name);
                    j.stepState(name, "pending");
                    j.state("failed", null, Job.STEP_TEXT[i].toLowerCase(Locale.ROOT)
                            + " was stopped by Android " + (starts - 1)
                            + " times before it finished, most likely for memory"
                            + " (it needs up to " + (name.equals("rewrite") ? "2.7" : "1.5")
                            + " GB). Close other apps, then tap Retry");
                    save(j, true);
                    break;
                }
                String error = step(j, i);
                j.ended(name);
                // A stop asked for leaves the step pending, not failed.
                if (stopReason != null) {
                    j.stepState(name, "pending");
                    break;
                }
                // The step is left pending, so j.next() picks a pending step again. This may be a
                // step set back to pending meanwhile, as the shaders step does with split.
                if (error != null
                        && (autoReason != null || error.equals("interrupted"))) {
                    // An automatic pause or an interruption: the step runs again.
                    j.stepState(name, "pending");
                    continue;
                }
                if (error == null) {
                    j.stepState(name, "done");
                    save(j, true);
                    // The scan is not needed once the split is done.
                    if (name.equals("split")) Job.deleteTree(j.splitScan(this));
                } else {
                    j.stepState(name, "pending");
                    j.state("failed", null, error);
                    save(j, true);
                    break;
                }
            }
            // Checked again after the loop, which can also end through break. A job that failed
            // keeps its failed state here.
            if (j.next() < 0) {
                j.state("done", null, null);
                // The job is done: drop the intermediate results.
                try { Outputs.delete(new File(j.dir(), "split")); } catch (IOException e) {
                    Log.w(TAG, "split: " + e.getMessage());
                }
                Job.deleteTree(j.splitScan(this));
                Job.deleteTree(new File(j.dir(), "xlate"));
                Job.deleteTree(new File(j.dir(), "lib"));
            } else if (stopReason != null) {
                j.state("paused", stopReason, null);
            }
            save(j, true);
        } catch (Exception e) {
            Log.e(TAG, "job", e);
            j.state("failed", null, String.valueOf(e));
            save(j, true);
        } finally {
            if (wake.isHeld()) wake.release();
            // Posted to the main thread, so worker becomes null on the same thread that reads it
            // in onStartCommand and publish.
            main.post(this::finished);
        }
    }

    private void finished() {
        Job j = job;
        worker = null;
        // Forced, so the final state reaches the screen.
        publish(j, true);
        stopForeground(STOP_FOREGROUND_DETACH);
        if (j != null) nm.notify(NOTE, note(j));
        stopSelf();
    }

    /**
     * Runs with the worker. Waits while an automatic pause lasts; returns false when a stop
     * was asked for.
     */
    private boolean waitWhileAuto(Job j) throws InterruptedException {
        if (autoReason == null) return stopReason == null;
        j.state("paused", autoReason, null);
        save(j, true);
        // The wake lock is not held during the wait, so the device may sleep. The 30 s timeout
        // makes the loop check the flags again even without a notifyAll.
        if (wake.isHeld()) wake.release();
        synchronized (lock) {
            while (autoReason != null && stopReason == null) lock.wait(30_000);
        }
        if (stopReason != null) return false;
        wake.acquire(25_200_000L);
        j.state("running", null, null);
        save(j, true);
        return true;
    }

    /** Runs one step and returns its error, or null. */
    private String step(Job j, int index) throws IOException {
        String name = Job.STEPS[index];
        if (name.equals("identify")) {
            DumpCheck.Result r = DumpCheck.check(j.dump(), false);
            if (!r.ok()) return r.error;
            if (!r.titleId.equals(j.titleId()) || r.version != j.version()) {
                return "the dump changed: it is now " + r.titleId + " " + r.version;
            }
            j.stepProgress(name, 1, 1, "identify");
            return null;
        }

        File work = j.dir();
        File dump = j.dump();
        File pkg = j.pack();
        String ver = String.valueOf(j.version());
        String romfs = DumpCheck.versionPath(dump, j.version(), "romfs");
        String exefs = DumpCheck.versionPath(dump, j.version(), "exefs/main");
        File split = new File(work, "split");
        File splitTmp = new File(work, "split.tmp");
        File scan = j.splitScan(this);
        File xlate = new File(work, "xlate");
        File lib = new File(work, "lib");

        String script;
        String[] argv;
        switch (name) {
            case "rewrite":
                script = "scripts/pack_android.py";
                argv = new String[]{dump.getPath(), "--version", ver, "--out", pkg.getPath(),
                        "--code-only", "-j", "1", "--in-process"};
                break;
            case "split":
                // Paired with Outputs.finish after exit 0. The shaders step checks
                // Outputs.complete to find a split that did not finish.
                Outputs.begin(split);
                Job.deleteTree(splitTmp);
                script = "dm/gfx/tools/shader_split.py";
                argv = new String[]{romfs, exefs, new File(split, "pkg").getPath(),
                        new File(split, "shader_map.tsv").getPath(),
                        new File(split, "shader_facts.tsv").getPath(),
                        new File(split, "shader_pairs.tsv").getPath(),
                        new File(split, "pso_pairs.tsv").getPath()};
                break;
            case "shaders": {
                // Returns "interrupted", so work() sets this step back to pending instead of
                // failing the job.
                if (!Outputs.complete(split)) {
                    // The split was interrupted: run it again first.
                    j.stepState("split", "pending");
                    return "interrupted";
                }
                // The split has to match the app's list for this game.
                String mismatch = splitMatchesProfile(j, split);
                if (mismatch != null) {
                    return mismatch;
                }
                script = "dm/gfx/tools/vk_android_build.py";
                argv = new String[]{"--target", "vulkan",
                        new File(split, "pkg").getPath(), lib.getPath()};
                break;
            }
            case "pack":
                script = "scripts/pack_android.py";
                argv = new String[]{dump.getPath(), "--version", ver, "--out", pkg.getPath(),
                        "--shader-cache", j.shaderCache().getPath(), "--keep-code",
                        "-j", "1", "--in-process"};
                break;
            default:
                return "unknown step " + name;
        }

        File logs = new File(work, "logs");
        logs.mkdirs();
        File log = new File(logs, name + ".log");
        String stamp = "== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                + " " + Prefs.buildTag(this) + ", engine native: "
                + script + " " + String.join(" ", argv) + "\n";
        Files.write(log.toPath(),
                stamp.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        // Shaders that failed before are translated again; the log says which.
        if (name.equals("shaders")) {
            List<ShaderResults.Failed> again = ShaderResults.dropFailed(xlate);
            StringBuilder note = new StringBuilder();
            for (ShaderResults.Failed f : again) {
                note.append("[retry] translating again, it failed before: ").append(f).append('\n');
            }
            if (note.length() > 0) {
                Files.write(log.toPath(),
                        note.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
            }
        }

        // The tools' settings, passed through the environment.
        int jobs = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        // This job's game.
        PackEngine.setenv("DM_GAME", j.titleId());
        PackEngine.setenv("DM_REWRITE_J", "1");
        PackEngine.setenv("NX_PACK_JOBS", String.valueOf(jobs));
        // The split runs with one worker.
        PackEngine.setenv("J", name.equals("split") ? "1" : String.valueOf(jobs));
        // Keep what splitting already produced, if it was interrupted.
        PackEngine.setenv("DM_SPLIT_RESUME", scan.getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "bfc32425f3d2");
        PackEngine.setenv("NX_PACK_WORK", work.getPath());
        PackEngine.setenv("NX_PACK_VERSION", ver);
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DMSH_VK_RESULTS", xlate.getPath());
        PackEngine.setenv("DMSH_VK_DELTA_FROM", new File(pkg, "shaders").getPath());
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_REQUIRE_ALL", "1");
        PackEngine.setenv("DMSH_VK_XLATE_J", "1");

        // Last: it can override these defaults.
        File envFile = new File(work, "env.txt");
        if (envFile.isFile()) {
            for (String l : Files.readAllLines(envFile.toPath(),
                    StandardCharsets.UTF_8)) {
                int eq = l.indexOf('=');
                // Skips lines without '=', with an empty key, or starting with '#'. "J = 4" sets J
                // to "4".
                if (eq <= 0 || l.startsWith("#")) continue;
                PackEngine.setenv(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                Files.write(log.toPath(),
                        ("[env.txt] " + l.trim() + "\n")
                                .getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
            }
        }

        Tail tail = new Tail(j, name, log);
        tail.start();
        // Set before the checks below. A pause decided from here on interrupts the tool through
        // policy(); one decided before is caught by the checks.
        inTool = true;
        int code;
        try {
            // A pause decided in the meantime: the tool is not started.
            if (autoReason != null) return "interrupted";
            if (stopReason != null) return "interrupted";
            code = engine.run(script, argv, log.getPath());
        } finally {
            inTool = false;
            tail.finish();
        }
        Log.i(TAG, name + ": exit " + code);
        // Exit code 130 counts as an interruption, so the step runs again instead of failing.
        if (code == PackEngine.INTERRUPTED) return "interrupted";
        if (code != 0) {
            return name + " stopped with code " + code
                    + (tail.lastRed != null ? ": " + tail.lastRed : "")
                    + " (log: " + log + ")";
        }
        // The split's outputs are complete.
        if (name.equals("split")) Outputs.finish(split);
        // One that produced no progress lines still shows a bar that reaches 100 %.
        long total = j.stepTotal(index);
        // A total of 0 becomes 1 of 1.
        j.stepProgress(name, total > 0 ? total : 1, total > 0 ? total : 1, "");
        return null;
    }

    /**
     * Compares the split's shader map with the app's list for this game. Returns an error,
     * or null when they match or the engine is simulated.
     */
    private String splitMatchesProfile(Job j, File split) {
        if (engine.simulated()) return null;
        File got = new File(split, "shader_map.tsv");
        boolean match;
        try {
            File app = new File(PackNative.repo(),
                    "dm/games/" + j.titleId() + "/shader_map.tsv");
            // The bytes have to be equal; a difference in line endings or order is a mismatch.
            match = Arrays.equals(Files.readAllBytes(app.toPath()),
                    Files.readAllBytes(got.toPath()));
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            return "cannot compare the dump's shaders with the app's list: " + e.getMessage();
        }
        if (match) return null;
        // Drop the split, so it runs again.
        try { Outputs.delete(split); } catch (IOException e) {
            Log.w(TAG, "split: " + e.getMessage());
        }
        Job.deleteTree(j.splitScan(this));
        j.stepState("split", "pending");
        return "the dump's shaders are not the ones this app knows for " + j.name()
                + " (" + Profile.versionName(j.version()) + ", " + got.getName()
                + " differs). The dump may be incomplete or modified: dump the game again, then Retry";
    }

    private void save(Job j, boolean now) {
        long t = SystemClock.elapsedRealtime();
        // Called from the worker and from Tail threads. The lock guards lastSave and keeps two
        // saves from overlapping. Unless forced, the file is written at most every 2 s.
        synchronized (this) {
            if (now || t - lastSave >= 2000) {
                lastSave = t;
                try {
                    j.save();
                } catch (IOException e) {
                    Log.e(TAG, "job.json: " + e);
                }
            }
        }
        // Always posted; publish() does its own throttling.
        main.post(() -> publish(j, now));
    }

    /** On the main thread: sends the state to the screen and updates the notification. */
    private void publish(Job j, boolean now) {
        if (j == null) return;
        long t = SystemClock.elapsedRealtime();
        // Clients get at most one update per 250 ms, and the notification one per 1000 ms, unless
        // forced.
        if (now || t - lastSend >= 250) {
            lastSend = t;
            Message m = Message.obtain(null, MSG_STATE);
            Bundle b = new Bundle();
            b.putString("job", j.json());
            b.putString("file", j.file.getPath());
            b.putBoolean("alive", worker != null);
            m.setData(b);
            for (Messenger c : clients) {
                // Each client gets its own copy, because a Message can be sent only once. The list
                // is copy-on-write, so removing a client while iterating is allowed.
                try { c.send(Message.obtain(m)); } catch (RemoteException e) { clients.remove(c); }
            }
        }
        // With no worker, the notification is left alone; finished() posts the final one.
        if (worker != null && (now || t - lastNote >= 1000)) {
            lastNote = t;
            nm.notify(NOTE, note(j));
        }
    }

    private boolean handle(Message m) {
        switch (m.what) {
            case MSG_REGISTER:
                if (m.replyTo != null) {
                    clients.add(m.replyTo);
                    // A new client gets the current state at once, without waiting for the next
                    // change.
                    if (job != null) publish(job, true);
                }
                return true;
            case MSG_UNREGISTER:
                clients.remove(m.replyTo);
                return true;
            default:
                return false;
        }
    }

    private Notification note(Job j) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_banana_mono)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        String name = j == null ? "a game" : j.name();
        String tag = engine.simulated() ? " (simulated)" : "";
        if (j == null) {
            return b.setContentTitle("Preparing " + name + tag)
                    .setContentText("Starting…")
                    .build();
        }
        String state = j.state();
        int pct = (int) Math.round(j.overall() * 100);
        int step = j.current();

        if (state.equals("done")) {
            return b.setContentTitle(name + " is ready to play" + tag)
                    .setContentText("Open Banana Native and tap Play.")
                    .setAutoCancel(true)
                    .build();
        }
        // A paused job with a live worker waits for an automatic pause to end.
        boolean running = state.equals("running") && worker != null;
        boolean paused = state.equals("paused") && worker != null;
        b.setContentTitle((running ? "Preparing " : paused ? "Waiting: " : state.equals("failed") ? "Could not prepare " : "Paused: ") + name + tag);

        Intent pause = new Intent(this, PackService.class)
                .setAction(ACTION_PAUSE).putExtra(EXTRA_FROM, "notification");
        // Request codes 0, 1 and 2 keep the three PendingIntents separate; with equal codes and
        // intents they would replace one another.
        Notification.Action stop = new Notification.Action.Builder(null, "Pause",
                PendingIntent.getService(this, 1, pause,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();

        if (paused) {
            // Says what it waits for.
            return b.setContentText(Job.reasonText(j.reason()))
                    .setStyle(new Notification.BigTextStyle().bigText(
                            j.stepText() + " · " + pct + " %\n" + Job.reasonText(j.reason())))
                    .setSubText("Step " + (step + 1) + " of " + Job.STEPS.length + " · " + pct + " %")
                    .setOngoing(true)
                    .addAction(stop)
                    .build();
        }
        if (running) {
            long done = j.stepDone(step), total = j.stepTotal(step);
            // With counts, the bar shows them, e.g. 12 of 40, capped to the int range. With a
            // total of 0 or 1, it shows the overall percent.
            if (total > 1) b.setProgress((int) Math.min(total, Integer.MAX_VALUE),
                    (int) Math.min(done, total), false);
            else b.setProgress(100, pct, false);
            b.setContentText(j.stepText())
                    .setSubText("Step " + (step + 1) + " of " + Job.STEPS.length + " · " + pct + " %")
                    .setOngoing(true)
                    .addAction(stop);
        } else {
            b.setContentText(j.stepText() + " · " + pct + " %")
                    .setStyle(new Notification.BigTextStyle().bigText(
                            j.stepText() + " · " + pct + " %\n"
                            + (state.equals("failed") ? j.error() : Job.reasonText(j.reason()))))
                    .setOngoing(false);
            // A foreground-service PendingIntent, because a START leads to startForeground.
            PendingIntent resume = PendingIntent.getForegroundService(this, 2,
                    new Intent(this, PackService.class).setAction(ACTION_START)
                            .putExtra(EXTRA_JOB, j.file.getPath()),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null,
                    state.equals("failed") ? "Retry" : "Resume", resume).build());
        }
        return b.build();
    }

    /** Reads the step's log and turns some lines into progress. */
    private final class Tail extends Thread {

        private final Job j;
        private final String step;
        private final File log;
        private final StringBuilder partial = new StringBuilder();
        private long pos;
        private volatile boolean done;
        volatile String lastRed;

        Tail(Job j, String step, File log) {
            super("nxpack-tail");
            this.j = j;
            this.step = step;
            this.log = log;
            // Starts at the log's current length, after the stamp and env lines, so only the
            // tool's output is parsed.
            this.pos = log.length();
        }

        @Override public void run() {
            while (!done) {
                read();
                SystemClock.sleep(300);
            }
            // One last read after finish(), so progress or a [RED] line written just before exit
            // is not lost.
            read(); // what the tool wrote last
        }

        void finish() {
            done = true;
            // Waits at most 2 s, so a slow read cannot hold up the worker.
            try { join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        private void read() {
            try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
                long len = f.length();
                if (len <= pos) return;
                f.seek(pos);
                // At most 1 MiB per pass; the rest is read on the next pass.
                byte[] buf = new byte[(int) Math.min(len - pos, 1 << 20)];
                f.readFully(buf);
                // Only whole lines are decoded, so a character cut by the pass is read whole on
                // the next; a line without its newline yet waits until the rest arrives (a full
                // pass without any newline is taken as it is).
                int end = buf.length;
                while (end > 0 && buf[end - 1] != '\n') end--;
                if (end == 0 && buf.length == 1 << 20) end = buf.length;
                pos += end;
                partial.append(new String(buf, 0, end, StandardCharsets.UTF_8));
            } catch (IOException e) {
                return;
            }
            int nl;
            boolean changed = false;
            while ((nl = partial.indexOf("\n")) >= 0) {
                String line = partial.substring(0, nl).trim();
                partial.delete(0, nl + 1);
                Matcher m = PROGRESS.matcher(line);
                if (m.find()) {
                    j.stepProgress(step, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
                            m.group(3));
                    changed = true;
                } else if (line.startsWith("[RED] ")) {
                    // 6 is the length of "[RED] ".
                    lastRed = line.substring(6);
                }
            }
            if (changed) save(j, false);
        }
    }
}

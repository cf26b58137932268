/*
 * Drives the on-device preparation of a game pack from a dump through one static Panel. attach
 * builds the panel, and resume/pause, folder-pick results, intents and dump cards feed it
 * afterwards. Each pick is checked on a worker thread: the dump itself, any job record for it and
 * any pack already in place. The result returns to the main thread in checked, which resumes a
 * found job, adopts a fitting pack, asks before rewriting code or shaders, or creates a new job.
 * Jobs run in PackService as a foreground service; the panel binds to it, registers for MSG_STATE
 * progress, and reads the remembered job record once a second when no live stream arrives. A done,
 * ready job's game is added to the library once, and the panel then hides.
 */
package dev.daltavik.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * On-device preparation: pick the dump folder, the app makes the game's pack in
 * {@link PackService}, and a panel in the library shows and controls the job.
 */
final class Ondevice {

    /**
     * Request code for the dump folder picker; activityResult consumes only results carrying this
     * code.
     */
    static final int PICK_DUMP = 100;
    /**
     * Request code sent with the notification permission request that startService makes before
     * starting the service.
     */
    static final int ASK_NOTIFY = 101;

    /**
     * No instances: all state lives in the static panel and autoTried fields.
     */
    private Ondevice() {
    }

    /** Creates the panel (dropping an older one) and adds it to the root at the given index. */
    static void attach(MainActivity activity, LinearLayout root, int insertAt) {
        // Detaching the old panel unsubscribes it from the service, unbinds it and stops its tick
        // loop, so only one panel listens for progress.
        if (panel != null) {
            panel.detach();
        }
        // The constructor loads the remembered job and runs show, so the new panel can start out
        // hidden.
        panel = new Panel(activity);
        root.addView(panel.view, insertAt);
    }

    /**
     * Runs the checks for a dump picked from its card; with again, an existing pack may be
     * offered for preparing anew. No-op when no panel is up.
     */
    static void prepare(MainActivity activity, File dir, boolean again) {
        // The activity check keeps a panel built for an older activity instance from acting for a
        // newer one; again becomes the full flag, and start stays false so the user is always
        // asked.
        if (panel != null && panel.activity == activity) {
            panel.picked(dir, false, null, again, false);
        }
    }

    /** The number of shaders that changed for this pack, or a negative value when unknown. */
    static int deltaShaders(File pack, String titleId) {
        return Pack.deltaShaders(pack, titleId);
    }

    /**
     * Builds the sentence shown before a shader job. With a known delta and a profile it names the
     * changed count against the total, e.g. 1200 of 40000 reads "1,200 of the 40,000" with the
     * default locale's grouping. Otherwise it quotes minutes for the full total, or a fixed range
     * when the title has no profile.
     */
    static String shadersText(File pack, String titleId) {
        int delta = deltaShaders(pack, titleId);
        Profile p = Profile.of(titleId);
        // A delta of zero still takes this branch; only a negative delta or a missing profile
        // falls through.
        if (delta >= 0 && p != null) {
            return String.format(Locale.getDefault(),
                    "Updates the shaders from your dump: %,d of the %,d changed in this app "
                            + "version (%s, in the background).",
                    delta, p.shaderTotal, ShaderLibs.minutesText(delta));
        }
        return "Makes the shaders from your dump ("
                + (p != null ? ShaderLibs.minutesText(p.shaderTotal) : "about 20-35 minutes")
                + ", in the background).";
    }

    /**
     * Silently re-checks a dump and starts the shader update without asking, once per dump per
     * process. A busy panel is left alone.
     */
    static void autoUpdate(MainActivity activity, File dir, File pack, String titleId) {
        // Nothing happens without this activity's panel, or while a job is alive (streaming, or
        // just started within the grace window).
        if (panel == null || panel.activity != activity || panel.alive()) return;
        // A negative count means the changed shaders are unknown, so no silent update is tried.
        if (deltaShaders(pack, titleId) < 0) return;
        // HashSet.add returns false for a path already present, so each dump is tried at most once
        // per process, even when checked later stops without starting anything.
        if (!autoTried.add(dir.getPath())) return;
        // start and shadersOnly are both true: no dialogs, no error reports, and the job goes on
        // only with the given pack when it has no blocking problem.
        panel.picked(dir, true, pack, false, true);
    }

    /**
     * Dump paths already given a silent attempt; being static, the set outlives the activity and
     * lasts as long as the process.
     */
    private static final Set<String> autoTried = new HashSet<>();

    /** Whether a folder holds a dump. */
    static boolean isDump(File dir) {
        return Pack.isDump(dir);
    }

    /** Coming to the foreground: bind to the service and refresh the panel. */
    static void resume(MainActivity activity) {
        // Calls from an activity other than the panel's owner are ignored, as in pause below.
        if (panel != null && panel.activity == activity) {
            panel.resume();
        }
    }

    /** Leaving the foreground: the work goes on in the service, only the UI unbinds. */
    static void pause(MainActivity activity) {
        if (panel != null && panel.activity == activity) {
            panel.pause();
        }
    }

    /** Whether the panel is visible. */
    static boolean showing() {
        // show sets the visibility: GONE means no job, or a ready job whose game the library
        // already lists.
        return panel != null && panel.view.getVisibility() == View.VISIBLE;
    }

    /** The panel in the library. */
    private static Panel panel;

    /** Returns true when this was an on-device pick (consumed) — false lets other browsers try. */
    static boolean activityResult(MainActivity activity, int req, int res, Intent data) {
        // Other request codes return false so other pickers can handle them.
        if (req != PICK_DUMP) return false;
        // A cancelled pick, a missing uri or a panel of another activity is still consumed below,
        // without any action.
        if (res == android.app.Activity.RESULT_OK && data != null && data.getData() != null
                && panel != null && panel.activity == activity) {
            // treeToPath turns the picked tree uri into a file path; null means no such path, and
            // the user is told.
            String path = PathUtil.treeToPath(data.getData());
            if (path == null) {
                activity.error("That folder is not on this phone's storage (" + data.getData() + ").");
            } else {
                // Picked with start false and no pack chosen ahead, so the checks end in a dialog.
                panel.picked(new File(path), false, null);
            }
        }
        // Every PICK_DUMP result is reported as consumed, whether or not it was used.
        return true;
    }

    /**
     * Requests carried by an intent: a dump to pick (optionally started at once, optionally
     * into a given pack), a pause, and showing over the lock screen when flagged.
     */
    static void fromIntent(MainActivity activity, Intent intent) {
        // An intent for another activity's panel is dropped; with no panel at all, only the
        // lock-screen flags below still apply.
        if (panel != null && panel.activity != activity) return;
        // The flag lets this window show over the lock screen, turn the screen on and keep it on.
        if (intent.getBooleanExtra("show_when_locked", false)) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        String dir = intent.getStringExtra("ondevice_dump");
        String pack = intent.getStringExtra("ondevice_pack");
        // A dump path needs a panel; ondevice_start skips the confirm dialogs, and ondevice_pack
        // makes that folder the job's target.
        if (dir != null && panel != null) {
            panel.picked(new File(dir), intent.getBooleanExtra("ondevice_start", false),
                    pack == null ? null : new File(pack));
        }
        // The pause request goes straight to the service, with "adb" passed as the source label.
        if (intent.getBooleanExtra("ondevice_pause", false) && panel != null) panel.pauseJob("adb");
    }

    /**
     * The library card for the current job, and the panel's ServiceConnection to PackService.
     * Fields are used on the main thread: service messages arrive through a main-looper Handler,
     * ticks run on h, and worker results are posted back through h.
     */
    private static final class Panel implements ServiceConnection {
        final MainActivity activity;
        /**
         * Carries the one-second tick and the worker threads' results; pause clears every callback
         * queued on it.
         */
        final Handler h = new Handler(Looper.getMainLooper());
        /**
         * Reply Messenger sent with MSG_REGISTER and MSG_UNREGISTER; its Handler callback is
         * onMessage, so progress is handled on the main thread.
         */
        final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), this::onMessage));
        final LinearLayout view;
        final LinearLayout card;
        final TextView head;
        final TextView title;
        final View more;
        final TextView status;
        final ProgressBar bar;
        final TextView detail;
        final Button go;
        final Ui.Action play;
        /**
         * The job shown: from the remembered record, a live MSG_STATE, or a pick. Null hides the
         * panel.
         */
        Job job;
        /**
         * Set only after MSG_REGISTER was sent without error; null means progress must be read
         * from disk.
         */
        Messenger service;
        /**
         * True from a successful bindService until unbindService, which keeps the panel from
         * unbinding twice.
         */
        boolean bound;
        /**
         * Last alive flag streamed by the service; cleared whenever the connection is lost or
         * dropped.
         */
        boolean jobAlive;
        /**
         * elapsedRealtime of the last resume or service start; alive() counts a running record as
         * alive for 2.5 s after it while the binding comes up.
         */
        long resumedAt;
        /**
         * True between resume and pause; tick stops and a died binding is not rebound while it is
         * false.
         */
        boolean resumed;

        Panel(MainActivity activity) {
            this.activity = activity;
            view = Ui.card(activity);
            card = view;

            LinearLayout top = Ui.row(activity);
            top.setGravity(Gravity.TOP);
            head = Ui.heading(activity, "Preparing");
            head.setAccessibilityHeading(true);
            title = Ui.small(activity, "");
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(head);
            texts.addView(title);
            top.addView(texts, Ui.weight());
            // The more button opens the manage sheet with the job's paths and delete options.
            more = Ui.more(activity, "Manage the preparing job", v -> manage());
            LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) more.getLayoutParams();
            mp.leftMargin = dp(8);
            top.addView(more, mp);
            card.addView(top);

            status = Ui.body(activity, "");
            Ui.add(card, status, 10);
            bar = Ui.progress(activity);
            // With a maximum of 1000, the overall fraction maps to tenths of a percent, e.g.
            // 0.4567 becomes 457.
            bar.setMax(1000);
            Ui.add(card, bar, 10);
            detail = Ui.small(activity, "");
            detail.setTextSize(12);
            Ui.add(card, detail, 8);

            // show sets this label, and goOrPause reads the label back to choose between pausing
            // and starting.
            go = Ui.button(activity, "", Ui.Kind.TONAL, v -> goOrPause());
            go.setPadding(dp(12), 0, dp(12), 0);
            go.setMinHeight(dp(56));
            go.setMinimumHeight(dp(56));
            play = Ui.action(activity, R.drawable.ic_play, "Play", Ui.Kind.PRIMARY, v -> play());
            Ui.add(card, Ui.pair(activity, go, play), 16);

            // The panel starts with the remembered job, hidden when there is none.
            load();
            show();
        }

        int dp(int v) {
            // Converts dp to pixels, e.g. 8 dp at density 2.75 gives round(22.0) = 22 px.
            return Math.round(v * activity.getResources().getDisplayMetrics().density);
        }

        void detach() {
            // Detaching is a pause: unsubscribe, unbind, and stop ticking.
            pause();
        }

        void resume() {
            resumed = true;
            resumedAt = SystemClock.elapsedRealtime();
            if (!bound) {
                Intent i = new Intent(activity, PackService.class);
                // Flags 0 binds without BIND_AUTO_CREATE, so the binding does not create the
                // service; the connection comes once the service has been started.
                bound = activity.bindService(i, this, 0);
            }
            // Starts the one-second loop, which shows the job at once.
            tick();
        }

        void pause() {
            resumed = false;
            // Removing every callback stops the tick loop and also drops any posted check result
            // not yet run.
            h.removeCallbacksAndMessages(null);
            if (bound) {
                // Unsubscribe only when the subscription went through; the unbind follows either
                // way.
                if (service != null) {
                    // unsubscribe from the progress messages
                    Message m = Message.obtain(null, PackService.MSG_UNREGISTER);
                    m.replyTo = client;
                    try {
                        service.send(m);
                    } catch (RemoteException e) {
                        // already gone — nothing to clean up
                    }
                }
                activity.unbindService(this);
                bound = false;
                service = null;
                // With jobAlive cleared, alive() falls back to the record and the grace window
                // until the next connection.
                jobAlive = false;
            }
        }

        void tick() {
            // Not re-posting here ends the loop once paused.
            if (!resumed) return;
            // While the service streams, MSG_STATE keeps job current, so the disk record is
            // skipped; show still runs each second.
            if (service != null && jobAlive) {
                // live progress arrives through the messages
            } else {
                load();
            }
            show();
            h.postDelayed(this::tick, 1000);
        }

        void load() {
            // The remembered record's path, as stored by Job.remember; null when nothing is
            // remembered.
            File path = Job.remembered(activity);
            // A missing path or file clears the job; a record that fails to read keeps the
            // previous job instead.
            if (path != null && path.isFile()) {
                try {
                    job = Job.read(path);
                } catch (IOException e) {
                    // an unreadable record keeps the last known job
                }
                return;
            }
            job = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reply Messenger is registered so the service sends MSG_STATE; if sending fails,
            // service stays null and tick keeps reading the record.
            service = new Messenger(binder);
            // subscribe to the progress messages
            Message m = Message.obtain(null, PackService.MSG_REGISTER);
            m.replyTo = client;
            try {
                service.send(m);
            } catch (RemoteException e) {
                service = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself is kept, as bound stays true; the panel is redrawn from the last
            // job with alive false.
            service = null;
            jobAlive = false;
            show();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A died binding cannot come back, so it is unbound and, while still in the
            // foreground, bound anew for a restarted service.
            service = null;
            jobAlive = false;
            if (bound) {
                activity.unbindService(this);
                bound = false;
            }
            if (resumed) {
                bound = activity.bindService(new Intent(activity, PackService.class), this, 0);
            }
        }

        /**
         * Other message kinds return false and are left unhandled.
         */
        boolean onMessage(Message msg) {
            // A progress update from the service
            if (msg.what != PackService.MSG_STATE) return false;
            Bundle d = msg.getData();
            // When Job.of returns null for the data, the previous job is kept.
            Job live = Job.of(new File(d.getString("file", "")), d.getString("job", "{}"));
            if (live != null) job = live;
            // A missing "alive" key reads as false.
            jobAlive = d.getBoolean("alive");
            show();
            return true;
        }

        /** Alive = the service is streaming, or we started it and it is grace-spinning. */
        boolean alive() {
            // Without a connection, a running record counts as alive for 2.5 s after resumedAt,
            // e.g. resumed at 10000 ms and checked at 11800 ms: 1800 < 2500 gives alive; at 12600
            // ms it does not.
            return jobAlive || (service == null
                    && SystemClock.elapsedRealtime() - resumedAt < 2500
                    && job != null && "running".equals(job.state()));
        }

        void show() {
            // A job needs alive(); a ready one with no live service is added below once, because
            // the "added" pref holds the key of the job last added.
            boolean alive = job != null && alive();
            boolean ok = job != null && ready(job);
            if (ok && !alive && !addedKey(job).equals(Prefs.open(activity, "ondevice").getString("added", ""))) {
                addGame(job);
            }
            boolean wasShown = view.getVisibility() == View.VISIBLE;
            // the panel leaves once the job's game is listed in the library
            if (job == null || (ok && listed(job))) {
                view.setVisibility(View.GONE);
                if (wasShown) activity.refresh();
                return;
            }
            view.setVisibility(View.VISIBLE);
            if (!wasShown) {
                activity.refresh();
            }

            String state = job.state();
            // A done job shows just its name; any state other than the three named reads
            // "Preparing".
            String prefix = ("done".equals(state)) ? ""
                    : "pending".equals(state) ? "Ready to prepare: "
                    : "failed".equals(state) ? "Could not prepare "
                    : "Preparing ";
            head.setText(prefix + job.name());
            title.setText("Update " + job.version()
                    + ("fake".equals(BuildConfig.NX_PACK_ENGINE) ? "  (simulated engine)" : ""));
            status.setText(job.statusText(alive));
            // e.g. overall 0.4567 sets 457 on the bar and 46 % in the detail line.
            bar.setProgress((int) Math.round(job.overall() * 1000));
            detail.setText(String.format(Locale.getDefault(),
                    "%d %%  ·  shaders %,d of %,d",
                    Math.round(job.overall() * 100), job.shadersDone(), job.shadersTotal()));

            // A pause whose reason is neither "user" nor "timeout" still counts as running while
            // alive, so the button offers Pause for it.
            boolean running = alive && ("running".equals(state)
                    || ("paused".equals(state) && !"user".equals(job.reason())
                    && !"timeout".equals(job.reason())));
            // Running wins first; after done with a changed app, failed and pending, every other
            // case (including done with the same app) reads Resume.
            go.setText(running ? "Pause"
                    : "done".equals(state) && job.apkChanged() ? "Prepare again"
                    : "failed".equals(state) ? "Retry"
                    : "pending".equals(state) ? "Start" : "Resume");
            // a finished job can only be prepared again when the app changed since
            go.setEnabled(!"done".equals(state) || job.apkChanged());
            // Play needs a ready pack and no running job.
            play.setEnabled(ok && !running);
        }

        /** Marks a job as added to the library, so it is added at most once. */
        static String addedKey(Job j) {
            // Record path plus creation stamp, so a new job written to the same record path gets a
            // new key.
            return j.file.getPath() + "@" + j.created();
        }

        /** Whether the library already carries this job's (dump, pack). */
        boolean listed(Job j) {
            // Both the dump and the pack must match one library entry under samePath.
            for (Game g : Game.load(activity)) {
                if (GameList.samePath(g.gameDir, j.dump().getPath())
                        && GameList.samePath(g.packDir, j.pack().getPath())) {
                    return true;
                }
            }
            return false;
        }

        /** Adds a finished job's game to the library, unless it is listed already. */
        void addGame(Job j) {
            // The marker is written before any check, so a listed game or an unreadable pack is
            // not retried on each tick.
            Prefs.open(activity, "ondevice").edit().putString("added", addedKey(j)).apply();
            if (listed(j)) return;
            Pack pk;
            try {
                pk = Pack.read(j.pack());
            } catch (IOException e) {
                return; // the added-marker keeps it from retrying forever
            }
            // Simulated packs are never added to the library.
            if (pk.simulated) return;
            // The pack's own name is preferred; an empty one falls back to the job's name.
            Game g = new Game(j.titleId(), pk.name.isEmpty() ? j.name() : pk.name,
                    j.dump().getPath(), j.pack().getPath());
            Game.put(activity, g);
            // a game that had another pack picked switches to the new one
            String picked = Folders.pickedPack(activity, g.titleId);
            // Only a game that had another folder picked is switched; a game with no pick keeps
            // none.
            if (picked != null && !picked.equals(g.packDir)) Folders.pickedPack(activity, g.titleId, g.packDir);
            activity.refresh();
            Toast.makeText(activity, g.name + " is ready to play.", Toast.LENGTH_LONG).show();
        }

        /** Ready means done for this app version, with a complete pack of the same game. */
        boolean ready(Job j) {
            // A done job of another app version is not ready; otherwise all three pack checks must
            // pass, and a read failure means not ready.
            if (!"done".equals(j.state()) || j.apkChanged()) return false;
            try {
                Pack pk = Pack.read(j.pack());
                return Pack.libraryProblem(j.pack(), j.titleId()) == null
                        && pk.unfinishedModule() == null
                        && pk.titleId.equals(j.titleId());
            } catch (IOException e) {
                return false;
            }
        }

        void picked(File dir, boolean start, File pack) {
            // Defaults to full false; the next overload adds shadersOnly false.
            picked(dir, start, pack, false);
        }

        /**
         * @param pack a pack chosen ahead (import / "use existing"), or null for the default
         *             location
         */
        void picked(File dir, boolean start, File pack, boolean full) {
            picked(dir, start, pack, full, false);
        }

        /**
         * @param full        prepare again: an existing pack whose code is not known to be this
         *                    app's is offered for re-making
         * @param shadersOnly the silent update shortcut: only goes on with the given ready pack
         *                    and reports no errors
         */
        void picked(File dir, boolean start, File pack, boolean full, boolean shadersOnly) {
            // The pick is dropped whenever needAccess() returns true.
            if (activity.needAccess()) return;
            Toast.makeText(activity, "Checking " + dir + "…", Toast.LENGTH_SHORT).show();
            // File reads happen off the main thread; results go into Found and reach checked
            // through h, so no panel field is written here.
            Thread t = new Thread(() -> {
                final Found c = new Found();
                try {
                    // The title id comes from titleIdOf for Nup dumps and from main.npdm
                    // otherwise; it locates the job record in the dump's work folder.
                    String tid = Nup.isNup(dir) ? Pack.titleIdOf(dir)
                            : Pack.programId(new File(dir, "base/exefs/main.npdm"));
                    File existingJob = Job.fileOf(DumpCheck.workOf(dir, tid));
                    // Only a record file that exists is kept.
                    if (existingJob.isFile()) c.existing = existingJob;
                } catch (IOException e) {
                    // let DumpCheck name the real refusal
                }
                // The second argument is true only when no job record was found.
                c.r = DumpCheck.check(dir, c.existing == null);
                // A pack is looked up only when none was chosen ahead, or in silent mode, where
                // the given pack is the one checked.
                if (c.r.ok() && (pack == null || shadersOnly)) {
                    c.packDir = shadersOnly ? pack : Folders.packFor(activity, c.r.dump, c.r.titleId);
                    try {
                        Pack existing = c.packDir == null ? null : Pack.read(c.packDir);
                        // A simulated pack or one of another title leaves c.pack null, and a new
                        // job is offered instead.
                        if (existing != null && !existing.simulated
                                && existing.titleId.equals(c.r.titleId)) {
                            c.pack = existing;
                            // a blocking build problem comes first; the code is checked only
                            // without one
                            c.build = PackCheck.blocking(activity, existing, c.r.dump);
                            if (c.build == null) c.code = PackCheck.code(activity, existing, c.r.dump);
                        }
                    } catch (IOException e) {
                        // no readable pack there: a fresh one is offered in its place
                    }
                }
                // Hands the results to the main thread; a pause before this runs removes the
                // posted call.
                h.post(() -> checked(c, start, pack, full, shadersOnly));
            }, "nxpack-check");
            t.start();
        }

        /**
         * Worker results: r is always set, existing is the job record if found, packDir and pack
         * the candidate pack, build a blocking problem, and code the code check, null when not
         * run.
         */
        static final class Found {
            DumpCheck.Result r;
            File existing;
            File packDir;
            Pack pack;
            String build;
            Boolean code;
        }

        void checked(Found c, boolean start, File pack, boolean full, boolean shadersOnly) {
            DumpCheck.Result r = c.r;
            // A refused dump is reported only outside silent mode.
            if (!r.ok()) {
                if (!shadersOnly) {
                    activity.error(r.error);
                    show();
                }
                return;
            }

            if (c.existing != null) {
                Job read;
                try {
                    read = Job.read(c.existing);
                } catch (IOException e) {
                    read = null;
                }
                Job j = read;
                // The record belongs to this pick when dump path and version match and no other
                // pack was chosen ahead.
                boolean mine = j != null && j.dump().getPath().equals(r.dump.getPath())
                        && j.version() == r.version
                        && (pack == null || pack.equals(j.pack()));
                String st = j == null ? "" : j.state();
                // Only these four states resume; a done record falls through to the pack checks.
                if (j != null && mine && (st.equals("running") || st.equals("paused")
                        || st.equals("failed") || st.equals("pending"))) {
                    // a forgotten job is found again by picking the same dump
                    Job.remember(activity, c.existing);
                    job = j;
                    show();
                    // With start the job resumes at once; otherwise the user confirms first.
                    if (start) startService(j);
                    else confirm("Resume preparing?", j.statusText(false)
                            + "\n\nIt goes on from where it stopped.", "Resume", () -> startService(j));
                    return;
                }
                // Any other unfinished record, such as one for another version or pack, blocks a
                // new job and is shown on the panel.
                if (j != null && !st.equals("done") && !st.equals("")) {
                    // an unfinished job of this dump blocks a second one
                    if (shadersOnly) return;
                    activity.error("An unfinished job for this dump writes to " + j.pack()
                            + ": " + j.statusText(false) + "\n\nResume it from the card, or delete "
                            + "its working files (⋯ › Delete working files) before preparing into "
                            + "another folder.");
                    Job.remember(activity, c.existing);
                    job = j;
                    show();
                    return;
                }
            }

            // A job that is still alive and not done blocks a new start; matching records have
            // already returned above.
            if (alive() && job != null && !"done".equals(job.state())) {
                activity.error(job.name() + " is being prepared now (" + job.statusText(true)
                        + "). Pause it first, then try again.");
                return;
            }

            // the silent shortcut only goes on with a ready pack
            if (shadersOnly && (c.pack == null || c.build != null)) {
                return;
            }

            if (c.pack != null) {
                File packDir = c.packDir;
                String shaderProblem = PackCheck.shaders(packDir, r.titleId);
                // Code is rewritten for a build problem, or in prepare-again mode unless the code
                // check said TRUE, e.g. full true with code null gives true.
                boolean codeProbable = c.build != null || (full && !Boolean.TRUE.equals(c.code));
                // Shaders are remade whenever PackCheck.shaders names a problem.
                boolean shaderSure = shaderProblem != null;
                if (!codeProbable && !shaderSure) {
                    // the pack fits as it is
                    adopt(r, packDir, false, false);
                    return;
                }
                // The flags decided here travel into adopt and the job it creates.
                Runnable doIt = () -> adopt(r, packDir, codeProbable, shaderSure);
                if (start) {
                    doIt.run();
                    return;
                }
                // The changed count is asked for only when shaders will be remade.
                int delta = shaderSure ? deltaShaders(packDir, r.titleId) : -1;
                String what;
                if (codeProbable && shaderSure) {
                    // With a known count, the shaders sentence comes from shadersText; otherwise
                    // the full remake time is quoted.
                    what = delta >= 0
                            ? "Rewrites the game code (a few minutes). "
                                    + Ondevice.shadersText(packDir, r.titleId)
                            : "Makes the game code and the shaders again from your dump ("
                                    + ShaderLibs.jobMinutesText(Profile.of(r.titleId).shaderTotal)
                                    + ", in the background).";
                } else if (codeProbable) {
                    what = "Rewrites the game code from your dump (a few minutes, in the "
                            + "background). The shaders are kept.";
                } else {
                    what = Ondevice.shadersText(packDir, r.titleId);
                }
                // The build problem leads, else the other-tools note when prepare-again made the
                // code probable, then any shader problem.
                String why = (c.build != null ? c.build + "\n\n"
                        : full && codeProbable
                                ? "The pack's game code was made by other tools than this app's.\n\n" : "")
                        + (shaderSure ? shaderProblem + "\n\n" : "");
                new AlertDialog.Builder(activity)
                        .setTitle(codeProbable ? "Update the pack?" : "Prepare shaders?")
                        .setMessage(what + "\n\n" + why + "Pack: " + packDir)
                        .setPositiveButton(codeProbable ? "Prepare again" : "Prepare",
                                (d, i) -> doIt.run())
                        .setNeutralButton("Pick another pack folder",
                                (d, i) -> Folders.pickPack(activity))
                        .setNegativeButton("Cancel", null).show();
                return;
            }

            // No usable pack: a fresh job for the default app-storage pack is offered.
            Profile p = Profile.of(r.titleId);
            // Version 0 reads "Base game"; e.g. version 3 with build 2 adds "(the code of " plus
            // buildName(2), and a build equal to the version adds nothing.
            String version = (r.version == 0 ? "Base game" : "Update " + r.version)
                    + (r.build >= 0 && r.build != r.version
                            ? " (the code of " + p.buildName(r.build) + ")" : "");
            // Free space is shown in GB, e.g. 3221225472 bytes gives 3.0.
            String msg = String.format(Locale.getDefault(),
                    "%s, %d DLC.\n\nThe app builds the game's pack and %,d shaders from your dump, "
                            + "once: %s in the background, best on the charger. You can pause any "
                            + "time.\n\nNeeds about 1.5 GB (%.1f GB free): working files in %s, the "
                            + "pack in the app's storage (%s).",
                    version, r.dlc, p.shaderTotal, ShaderLibs.jobMinutesText(p.shaderTotal),
                    r.free / (1024.0 * 1024.0 * 1024.0), r.work,
                    AppStorage.pack(activity, r.titleId));

            // The job is saved before it is remembered and started, so the service can read it
            // from job.file; a chosen pack replaces the default target.
            Runnable begin = () -> {
                try {
                    Job j = Job.create(r, AppStorage.pack(activity, r.titleId));
                    if (pack != null) {
                        // a pack chosen ahead of the flow is the job's target
                        j.pack(pack);
                    }
                    j.save();
                    Job.remember(activity, j.file);
                    job = j;
                    show();
                    startService(j);
                } catch (Exception e) {
                    // Any failure while creating, saving or starting is shown as the reason.
                    activity.error("Cannot start: " + e.getMessage());
                }
            };
            if (start) {
                begin.run();
            } else {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                Ui.add(box, Ui.body(activity, msg), 0);
                Ui.add(box, Ui.small(activity, "Have a pack made elsewhere (on a computer, "
                        + "or exported from another phone)?"), 16);
                // A one-element array lets the button lambdas dismiss the dialog built after them;
                // it is set before any button can be tapped.
                AlertDialog[] dlgRef = new AlertDialog[1];
                Ui.add(box, Ui.button(activity, "Use an existing pack…", Ui.Kind.SOFT, v -> {
                    dlgRef[0].dismiss();
                    activity.pickPackFor(r.dump, r.titleId);
                }), 8);
                Ui.add(box, Ui.button(activity, "Import pack…", Ui.Kind.SOFT, v -> {
                    dlgRef[0].dismiss();
                    PackUi.importPick(activity, activity.cardFor(r.dump, r.titleId));
                }), 8);
                dlgRef[0] = Ui.sheet(activity, "Prepare " + p.name + "?", box)
                        .setPositiveButton("Prepare", (d, i) -> begin.run())
                        .setNegativeButton("Cancel", null).show();
            }
        }

        /**
         * Takes over a found pack: starts a job for the parts that need preparing, or, with
         * nothing to prepare, adds the game to the library directly.
         */
        void adopt(DumpCheck.Result r, File packDir, boolean code, boolean shaders) {
            try {
                // The job is saved and remembered even when nothing needs preparing, so the panel
                // can show it.
                Job j = Job.adopt(r, packDir, code, shaders);
                j.save();
                Job.remember(activity, j.file);
                job = j;
                if (code || shaders) {
                    show();
                    startService(j);
                } else {
                    // nothing to prepare: the service is not started
                    Prefs.open(activity, "ondevice").edit().putString("added", addedKey(j)).apply();
                    Pack pk = Pack.read(packDir);
                    // The pack's own name is preferred, as in addGame.
                    Game g = new Game(r.titleId, pk.name.isEmpty() ? j.name() : pk.name,
                            r.dump.getPath(), packDir.getPath());
                    Game.put(activity, g);
                    activity.refresh();
                    show();
                    new AlertDialog.Builder(activity)
                            .setTitle("Ready to play")
                            .setMessage("Its pack fits: nothing needs preparing.\n\nPack: " + packDir)
                            .setPositiveButton("OK", null).show();
                }
            } catch (Exception e) {
                // Any failure, including an unreadable pack, is reported with the folder.
                activity.error("Cannot use " + packDir + ": " + e.getMessage());
            }
        }

        void confirm(String title, String msg, String yes, Runnable action) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                    .setPositiveButton(yes, (d, i) -> action.run())
                    .setNegativeButton("Cancel", null).show();
        }

        void startService(Job job) {
            // The permission request is not awaited: the service starts regardless, and the answer
            // comes back under ASK_NOTIFY.
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        ASK_NOTIFY);
            }
            // The service gets the job by its record path.
            activity.startForegroundService(new Intent(activity, PackService.class)
                    .setAction(PackService.ACTION_START)
                    .putExtra(PackService.EXTRA_JOB, job.file.getPath()));
            // Binding here lets progress flow once the service is up, even if resume bound
            // nothing.
            if (!bound) {
                bound = activity.bindService(new Intent(activity, PackService.class), this, 0);
            }
            // Resetting the stamp opens a new 2.5 s grace window in alive().
            resumedAt = SystemClock.elapsedRealtime();
        }

        void pauseJob(String from) {
            // The source label is passed as is with the pause action.
            activity.startService(new Intent(activity, PackService.class)
                    .setAction(PackService.ACTION_PAUSE).putExtra(PackService.EXTRA_FROM, from));
        }

        void goOrPause() {
            if (job == null) return;
            // The label set by show decides, so the button does what it shows.
            if (go.getText().toString().equals("Pause")) {
                pauseJob("launcher");
            } else {
                if (activity.needAccess()) return;
                startService(job);
            }
        }

        /** Play the finished pack — the same Play as everywhere: add (idempotent), launch. */
        void play() {
            // Readiness is checked again at the tap, since it can change between ticks.
            if (job == null || !ready(job)) return;
            Pack pk;
            try {
                pk = Pack.read(job.pack());
            } catch (IOException e) {
                activity.error(e.getMessage());
                return;
            }
            if (pk.simulated) {
                activity.error("This pack was made by the simulated engine: it is a placeholder, "
                        + "so the game is not started. Play is enabled because the pack and its "
                        + "library are complete.");
                return;
            }
            Game g = new Game(job.titleId(), pk.name.isEmpty() ? job.name() : pk.name,
                    job.dump().getPath(), job.pack().getPath());
            // Put before launch so the library holds the entry the launch uses.
            Game.put(activity, g);
            activity.refresh();
            activity.launch(g);
        }

        void manage() {
            if (job == null) return;
            Job j = job;
            boolean alive = alive();
            // The same running rule as show, so the delete buttons are disabled exactly when the
            // card offers Pause.
            boolean running = alive && ("running".equals(j.state())
                    || ("paused".equals(j.state()) && !"user".equals(j.reason())
                            && !"timeout".equals(j.reason())));
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            TextView info = Ui.small(activity, j.statusText(alive()) + "\n\nDump: " + j.dump()
                    + "\nWorking files: " + j.dir() + "\nPack: " + j.pack()
                    + "\nLogs: " + new File(j.dir(), "logs"));
            // Selectable so the paths can be copied.
            info.setTextIsSelectable(true);
            box.addView(info);

            AlertDialog[] dlgRef = new AlertDialog[1];
            View line = new View(activity);
            line.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
            Ui.add(box, line, 20, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));

            if (running) Ui.add(box, Ui.small(activity, "Pause first to forget or delete."), 14);
            Button forget = Ui.button(activity, "Forget this job…", Ui.Kind.QUIET, v -> {
                dlgRef[0].dismiss();
                forget();
            });
            forget.setEnabled(!running);
            Ui.add(box, forget, 10, Ui.wrap());

            Button wipe = Ui.button(activity, "Delete working files…", Ui.Kind.DANGER, v -> {
                dlgRef[0].dismiss();
                deleteWork(j, false);
            });
            wipe.setEnabled(!running);
            Ui.add(box, wipe, 8, Ui.wrap());

            // only a pack this job owns may be deleted
            File ours = ownPack(j);
            // The pack-deleting button appears only for a pack this job owns.
            if (ours != null) {
                Button wipePack = Ui.button(activity, "Delete the prepared pack too…",
                        Ui.Kind.DANGER, v -> {
                            dlgRef[0].dismiss();
                            deleteWork(j, true);
                        });
                wipePack.setEnabled(!running);
                Ui.add(box, wipePack, 8, Ui.wrap());
            }

            dlgRef[0] = Ui.sheet(activity, "Preparing " + j.name(), box)
                    .setPositiveButton("Done", null).show();
        }

        void forget() {
            if (job == null) return;
            Ui.confirmDanger(activity, "Forget this job?",
                    "Deleted: nothing. The screen stops showing the job.\n\n"
                            + "Kept: its files in " + job.dir() + ", the pack, your dump and your "
                            + "saves. Picking the same dump again finds the job.\n\n"
                            + "The split's kept progress (a copy in the app's own "
                            + "storage) is deleted when a job of another game starts; until then "
                            + "an unfinished split resumes from it.",
                    "Forget", () -> {
                // With the remembered path cleared, later loads find no job; the record stays on
                // disk for a later pick.
                Job.remember(activity, null);
                job = null;
                show();
            });
        }

        /** The pack when this job OWNS it — the only kind the deletion may touch. */
        File ownPack(Job j) {
            // Ownership needs the job's flag, the location below, and a pack.tsv inside, e.g.
            // dir/pack holding pack.tsv is owned.
            if (!j.ownsPack()) return null;
            File p = j.pack();
            File work = j.work();
            // the game's pack in the app's storage, or a folder directly inside the job's folders
            boolean inside = p.equals(AppStorage.pack(activity, j.titleId()))
                    || (p.getParentFile() != null
                            && (p.getParentFile().equals(work) || p.getParentFile().equals(j.dir())));
            return inside && new File(p, "pack.tsv").isFile() ? p : null;
        }

        /** Whether either path is, or contains, the other (the never-delete-user-data check). */
        static boolean inside(File child, File parent) {
            // The trailing slash compares whole path parts: "/a/bc/" does not start with "/a/b/".
            String c = child.getAbsolutePath() + "/";
            String p = parent.getAbsolutePath() + "/";
            // True when either path is the other or lies beneath it.
            return c.startsWith(p) || p.startsWith(c);
        }

        void deleteWork(Job j, boolean withPack) {
            File dir = j.dir();
            // The pack is deleted only when ownPack accepts it.
            File own = withPack ? ownPack(j) : null;
            File save = Folders.save(activity, new Game(j.titleId(), j.name(),
                    j.dump().getPath(), j.pack().getPath()));
            // hard stop: not one byte may sit inside the dump or the save folder
            List<File> doomed = new ArrayList<>();
            doomed.add(dir);
            // An owned pack inside the job folder goes with the folder, so it is not listed twice.
            if (own != null && !inside(own, dir)) doomed.add(own); // one descent when nested
            for (File d : doomed) {
                // Any overlap with the dump or the save folder stops the whole deletion before
                // anything is asked.
                if (inside(d, j.dump()) || (save != null && inside(d, save))) {
                    activity.error("Not deleted: " + d + " holds or is inside "
                            + (inside(d, j.dump()) ? "your dump" : "your save folder") + ".");
                    return;
                }
            }
            StringBuilder del = new StringBuilder(
                    "Deleted:\n· the working files in " + dir + " (rewritten code, split and "
                            + "translated shaders, the job's progress)\n"
                            + "· the split's kept progress, a copy in the app's own storage");
            if (own != null) {
                del.append(inside(own, dir) ? " with the pack inside it" : "\n· the prepared pack "
                        + "and its shader library in " + own);
            }
            del.append("\n\nKept: your dump (" + j.dump() + ") and your saves")
                    .append(save != null ? " (" + save + ")" : "")
                    .append(own == null ? ", and the pack (" + j.pack() + ")" : "")
                    .append(". Saves are never deleted here.");
            del.append(own != null
                    ? "\n\nThe game will not start until it is prepared again (about 30-45 minutes)."
                    : "\n\nA new Prepare starts from the beginning.");
            Ui.confirmDanger(activity, own != null ? "Delete the prepared pack?"
                    : "Delete working files?", del, "Delete", () -> {
                // The non-cancelable dialog stays up until the worker thread finishes.
                AlertDialog wait = new AlertDialog.Builder(activity)
                        .setMessage("Deleting…").setCancelable(false).show();
                new Thread(() -> {
                    // Trees are deleted off the main thread; the panel is cleared only afterwards,
                    // on the main thread.
                    for (File d : doomed) Job.deleteTree(d);
                    // the split's kept progress lives in the app's storage, outside the working files
                    Job.deleteTree(j.splitScan(activity));
                    h.post(() -> {
                        wait.dismiss();
                        // Forgetting the record here keeps the next load from showing a job whose
                        // files are gone.
                        Job.remember(activity, null);
                        job = null;
                        show();
                        activity.refresh();
                        Toast.makeText(activity, "Deleted. Your dump and saves are untouched.",
                                Toast.LENGTH_LONG).show();
                    });
                }, "nxpack-delete").start();
            });
        }
    }
}

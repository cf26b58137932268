/*
 * Checks whether this phone and each game profile are ready to run, and shows the results in
 * sections under a verdict mark. run starts a worker thread that may probe the native library with
 * the selected GPU driver. collect then builds phone checks, GPU checks and per-profile checks,
 * plus a plain-text report, into a Result. show renders that Result on the main thread, one
 * tappable row per check. The static vulkan and probedDriver fields keep the probe result across
 * runs of the screen, and leaving it ends the whole process shortly after it finishes.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReadinessActivity extends Activity {

    /**
     * FIX_DRIVER is the result code that the driver fix button sets just before the screen closes.
     */
    static final int FIX_DRIVER = 1, REQUEST = 7;

    /**
     * Seven days in milliseconds (7 × 86,400,000 = 604,800,000), used as the look-back for
     * counting memory kills.
     */
    private static final long KILL_WINDOW_MS = 7L * 86_400_000;

    /**
     * vulkan holds the native probe output, or a text starting with "unchecked=" when loading
     * failed. probedDriver is the driver path that output was taken with, where "" means the
     * System driver. Both are static, so they outlive this instance.
     */
    private static String vulkan, probedDriver;

    /**
     * Main-looper handler: the worker posts its Result through it, and leave schedules the process
     * kill on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private TextView verdict, summary, mark;
    /**
     * Stays empty until the first result arrives, so Share or Copy before then hands over an empty
     * text.
     */
    private String report = "";
    /**
     * Read and written only on the main thread: set in run, cleared in the runnable the worker
     * posts. This keeps two checks from running at once.
     */
    private boolean running;

    private static final class Section {
        final String heading;
        final List<Readiness.Check> checks;
        Section(String heading, List<Readiness.Check> checks) {
            this.heading = heading; this.checks = checks;
        }
    }

    /**
     * level is 0 for ready, 1 for limits and 2 for not ready. It is filled on the worker thread
     * and read on the main thread only after being posted.
     */
    private static final class Result {
        final List<Section> sections = new ArrayList<>();
        int level;
        String verdict, summary, report;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(page);
        LinearLayout content = Ui.page(this, page, 640);

        content.addView(Ui.header(this, Ui.back(this, v -> leave()), "Readiness check", null));

        LinearLayout top = Ui.add(content, Ui.card(this), 16);
        LinearLayout row = Ui.row(this);
        mark = Ui.text(this, "…", 26, R.color.bn_on_banana, 900);
        mark.setGravity(Gravity.CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Ui.dp(this, 14), 0, 0, 0);
        verdict = Ui.heading(this, "Checking…");
        text.addView(verdict);
        summary = Ui.small(this, "");
        text.addView(summary);
        row.addView(text, Ui.weight());
        top.addView(row);

        // -1 is the pending state: "…" on the banana colours until a level arrives.
        setMark(-1);

        Button share = Ui.button(this, "Share", Ui.Kind.TONAL, v -> share());
        // A long press on Share copies the same report text as the Copy button.
        share.setOnLongClickListener(v -> { copy(this, report); return true; });
        Ui.add(top, Ui.pair(this, Ui.button(this, "Run again", Ui.Kind.TONAL, v -> run()),
                share), 16);
        Ui.add(top, Ui.button(this, "Copy report", Ui.Kind.QUIET,
                v -> copy(this, report)), 6, Ui.wrap());

        // Holds one heading and one card per section. onResume uses its child count to tell
        // whether a result has been shown yet.
        list = Ui.add(content, new LinearLayout(this), 0);
        list.setOrientation(LinearLayout.VERTICAL);

        // A failed load is remembered, and the probe is then skipped.
        try { Native.load(Profile.first().titleId); }
        catch (RuntimeException e) { vulkan = "unchecked=" + e.getMessage(); }

        // The first run. onResume, which follows, sees an empty list and does not start a second
        // one.
        run();
    }

    /**
     * On the first resume the list is still empty, so only a return to a shown result re-runs the
     * checks. Running also turns away a call while one is in flight.
     */
    @Override protected void onResume() {
        super.onResume();
        // Coming back to a filled screen re-checks.
        if (list != null && list.getChildCount() > 0) { run(); }
    }

    /** Runs the checks off the main thread and shows the result. */
    private void run() {
        // A tap on Run again while a check is in flight is ignored rather than starting a second
        // thread.
        if (running) { return; }
        running = true;
        verdict.setText("Checking…");
        summary.setText("");
        setMark(-1);
        // The worker uses the application context, not the activity, for everything it reads.
        final Context app = getApplicationContext();
        new Thread(() -> {
            GpuDriver.Info chosen = GpuDriver.selected(app);
            // The System driver becomes "". A later System choice then equals the stored
            // probedDriver, and the probe runs again.
            String now = chosen == null ? "" : chosen.dir.getPath();
            // Probe only if the library loaded and the driver is the one probed before.
            if ((vulkan == null || !vulkan.startsWith("unchecked="))
                    && (probedDriver == null || probedDriver.equals(now))) {
                // Fills env for the screen-wide driver choice (null title), and the native probe
                // gets that environment.
                List<String> env = new ArrayList<>();
                GpuDriver.env(app, null, env);
                vulkan = Native.readiness(Readiness.driverEnv(env));
                probedDriver = now;
            }
            // A driver changed since the probe leaves its result stale.
            boolean unverified = probedDriver != null && !probedDriver.equals(now);
            // Example: probed with "" (System), then the user picks a driver at /d. Now is "/d",
            // so the probe is skipped, vulkan keeps the System result and unverified is true.
            Result r = collect(app, vulkan, unverified);
            // running is cleared before show, so a run started from show's aftermath is not
            // refused.
            ui.post(() -> { running = false; show(r); });
        }, "nxreadiness").start();
    }

    /**
     * Gathers every section and the report from the phone's state, the merged facts and each
     * profile. It also derives the level, verdict and summary from how many games fail or warn and
     * how many phone checks fail.
     */
    private static Result collect(Context ctx, String vulkan, boolean unverified) {
        Result r = new Result();
        // Facts merge the probe text with total RAM in GiB and the SDK level. The GPU and per-game
        // checks read them.
        Map<String, String> facts = Readiness.merge(vulkan, ramGib(ctx),
                Build.VERSION.SDK_INT);
        List<Readiness.Check> phone = phoneChecks(ctx);
        GpuDriver.Info gpu = GpuDriver.selected(ctx);
        List<Readiness.Check> gpuChecks = new ArrayList<>();
        // A stale probe result is only a warning.
        Readiness.Status gpuStatus = !unverified
                ? (facts.containsKey("gpu.name") ? Readiness.Status.INFO
                : facts.containsKey("error") ? Readiness.Status.FAIL
                        : Readiness.Status.WARNING)
                : Readiness.Status.WARNING;
        gpuChecks.add(new Readiness.Check("GPU and driver", gpuStatus,
                Readiness.gpu(facts) + (unverified
                        ? ". The GPU driver was changed while this screen was open: leave it and"
                        + " open it again to check the new one." : ""),
                "driver"));
        gpuChecks.add(new Readiness.Check("GPU driver picked", Readiness.Status.INFO,
                (gpu == null ? "System" : gpu.label()) + " (Settings › GPU driver).",
                "driver"));

        r.sections.add(new Section("This phone", phone));
        r.sections.add(new Section("GPU", gpuChecks));

        // Report order: header, phone checks, GPU checks, one block per game, last start reports,
        // then all facts.
        StringBuilder report = new StringBuilder(header(ctx, null)).append('\n');
        // blocked counts games with any FAIL check. limited counts games with a WARNING but no
        // FAIL.
        int blocked = 0, limited = 0;
        for (Readiness.Check c : phone) { report.append(c).append('\n'); }
        for (Readiness.Check c : gpuChecks) { report.append(c).append('\n'); }

        List<Game> games = Game.load(ctx);
        for (Profile p : Profile.all()) {
            List<Readiness.Check> checks = new ArrayList<>();
            // Readiness.status may return null for a profile status, and then no status check is
            // added.
            Readiness.Check a = Readiness.status(p.status);
            if (a != null) { checks.add(a); }
            checks.addAll(Readiness.evaluate(facts, Readiness.parseReqs(p.reqs)));
            // A non-null choice means the game has its own driver setting. The check compares the
            // driver it resolves to with the one probed here.
            String own = GpuDriver.choice(ctx, p.titleId);
            if (own != null) {
                GpuDriver.Info used = GpuDriver.selected(ctx, p.titleId);
                String usedName = used == null ? "System" : used.label();
                String chosenName = gpu == null ? "System" : gpu.label();
                // Matches when both are System (null), or both are drivers in the same folder. A
                // System game against a chosen driver gives a WARNING.
                boolean checked = used == null ? gpu == null
                        : gpu != null && used.dir.equals(gpu.dir);
                checks.add(checked
                        ? new Readiness.Check("Its own GPU driver", Readiness.Status.INFO,
                                usedName + ", the one this screen checked.", "driver")
                        : new Readiness.Check("Its own GPU driver", Readiness.Status.WARNING,
                                "This game uses its own GPU driver, " + usedName
                                + "; this screen checked " + chosenName + ". The check before"
                                + " the game starts uses the game's driver, and its result can"
                                + " differ from this one.", "driver"));
            }
            // The first game with a matching titleId names the section. Without a match, the
            // titleId itself is the name.
            String name = p.titleId;
            for (Game g : games) {
                if (g.titleId.equals(p.titleId)) { name = g.name; break; }
            }
            // Each matching game adds its own Game files check, so two entries with one titleId
            // add two checks.
            for (Game g : games) {
                if (g.titleId.equals(p.titleId)) { checks.add(gameFiles(g)); }
            }
            r.sections.add(new Section(name, checks));
            boolean block = Readiness.any(checks, Readiness.Status.FAIL);
            if (block) { blocked++; } else if (Readiness.any(checks, Readiness.Status.WARNING)) { limited++; }

            report.append("-- game ").append(p.titleId).append(" --\n");
            for (Readiness.Check c : checks) { report.append(c).append('\n'); }
        }

        // The games' last start reports, without their facts.
        String last = lastReports(ctx);
        if (!last.isEmpty()) { report.append(last); }

        report.append("-- facts --\n");
        for (Map.Entry<String, String> e : facts.entrySet()) {
            report.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        r.report = report.toString();

        // Phone failures and warnings are counted apart from the games. Phone warnings never raise
        // the level and only change the ready summary.
        int phoneBad = Readiness.of(phone, Readiness.Status.FAIL).size();
        int phoneWarn = Readiness.of(phone, Readiness.Status.WARNING).size();
        // Any blocked game or phone FAIL makes 2. Otherwise any limited game makes 1. Example:
        // blocked 0, limited 2, phoneBad 0 gives 1, "Ready, with limits".
        r.level = blocked > 0 || phoneBad > 0 ? 2 : limited > 0 ? 1 : 0;
        r.verdict = r.level == 2 ? "Not ready" : r.level == 1 ? "Ready, with limits" : "Ready";
        // Example: blocked 2 and phoneBad 1 give "2 games lack what it needs; 1 phone problem.".
        // With blocked 0 and phoneBad 1 it is "1 phone problem.".
        r.summary = r.level == 2
                ? (blocked > 0 ? blocked + (blocked == 1 ? " game lacks" : " games lack")
                        + " what it needs" : "")
                + (blocked > 0 && phoneBad > 0 ? "; " : "")
                + (phoneBad > 0 ? phoneBad + " phone problem" + (phoneBad == 1 ? "" : "s")
                        : "") + "."
                : r.level == 1
                ? limited + (limited == 1 ? " game runs" : " games run") + " with less here."
                : (phoneWarn > 0 ? "Every game's needs are met; see the warnings below."
                : "Every game's needs are met.");
        return r;
    }

    private void show(Result r) {
        // The worker can finish after the screen closed, and then its result is dropped.
        if (isFinishing() || isDestroyed()) { return; }
        // The report is kept for Share and Copy before any views are rebuilt.
        report = r.report;
        verdict.setText(r.verdict);
        summary.setText(r.summary);
        setMark(r.level);
        list.removeAllViews();
        for (Section section : r.sections) {
            Ui.add(list, Ui.section(this, section.heading), 24);
            LinearLayout items = Ui.add(list, Ui.listCard(this), 8);
            for (Readiness.Check c : section.checks) {
                // The GPU section is found by identity as the second section, which collect always
                // adds after "This phone".
                Ui.add(items, row(c, section == r.sections.get(1)), 2);
            }
        }
    }

    private void setMark(int level) {
        // 2 gives ✕ on danger, 1 gives ! on banana, 0 gives ✓ on leaf, and any other level gives …
        // on banana.
        mark.setText(level == 2 ? "✕" : level == 1 ? "!" : level == 0 ? "✓" : "…");
        mark.setTextColor(Ui.col(this, level == 0 ? R.color.bn_on_leaf
                : level == 2 ? R.color.bn_card : R.color.bn_on_banana));
        mark.setBackground(Ui.round(Ui.col(this,
                level == 0 ? R.color.bn_leaf : level == 2 ? R.color.bn_danger : R.color.bn_banana),
                Ui.dp(this, 999), 0, 0));
    }

    /** One check; the detail sits behind a tap on it. */
    private View row(Readiness.Check c, boolean gpuSection) {
        // Builds one row: a head with an icon, title and chevron, and a detail part that a tap on
        // the row shows or hides.
        boolean flagged = c.status == Readiness.Status.FAIL
                || c.status == Readiness.Status.WARNING;
        // Problems open themselves, and so do the GPU section's info rows.
        boolean expanded = flagged || (gpuSection && c.status == Readiness.Status.INFO);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        // FAIL rows get the danger tint and WARNING rows the warn tint. Other rows stay
        // transparent under the ripple.
        box.setBackground(Ui.ripple(this, Ui.round(flagged
                ? Ui.col(this, c.status == Readiness.Status.FAIL
                        ? R.color.bn_danger_tint : R.color.bn_warn_tint) : Color.TRANSPARENT,
                Ui.dp(this, 16), 0, 0)));

        LinearLayout head = Ui.row(this);
        // PASS gives ✓, WARNING gives !, FAIL gives ✕, and INFO or any other status gives i.
        String glyph = c.status == Readiness.Status.PASS ? "✓"
                : c.status == Readiness.Status.WARNING ? "!"
                : c.status == Readiness.Status.FAIL ? "✕" : "i";
        TextView icon = Ui.text(this, glyph, 15,
                c.status == Readiness.Status.FAIL ? R.color.bn_danger
                : c.status == Readiness.Status.PASS ? R.color.bn_leaf
                : R.color.bn_text_2, 900);
        icon.setGravity(Gravity.CENTER);
        head.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 24),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(this, c.title, 15, R.color.bn_text, 600);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        head.addView(title, Ui.weight());
        ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2));
        // -90 points the chevron for an open row and 90 for a closed one. The click handler keeps
        // the same mapping.
        chevron.setRotation(expanded ? -90 : 90);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        box.addView(head);

        LinearLayout detail = new LinearLayout(this);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setPadding(Ui.dp(this, 32), 0, 0, 0);
        TextView message = Ui.small(this, c.message);
        // Selectable text inside a tappable row would take its taps.
        message.setTextIsSelectable(false);
        detail.addView(message);
        View.OnClickListener fixer = fix(c);
        // Only FAIL or WARNING rows get a fix button, so a granted "All files access" (PASS, fix
        // "access") has none.
        if (fixer != null && flagged) {
            Ui.add(detail, Ui.button(this, fixLabel(c.fix), Ui.Kind.SOFT, fixer), 8, Ui.wrap());
        }
        Ui.add(box, detail, 4);
        detail.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // Toggles from the detail's current visibility, so the starting state set above is
        // respected.
        box.setOnClickListener(v -> {
            boolean open = detail.getVisibility() != View.VISIBLE;
            detail.setVisibility(open ? View.VISIBLE : View.GONE);
            chevron.setRotation(open ? -90 : 90);
        });
        return box;
    }

    /**
     * Reached only for fixes that fix() maps: "app" takes the default label.
     */
    private static String fixLabel(String fix) {
        switch (fix) {
            case "driver": return "Pick a GPU driver";
            case "access": return "Allow file access";
            default: return "Open the app's settings";
        }
    }

    /**
     * Maps a check's fix key to an action. A null key or an unknown one gives no button.
     */
    private View.OnClickListener fix(Readiness.Check c) {
        if (c.fix == null) { return null; }
        switch (c.fix) {
            // The result code is set before finishing, so it is delivered as this screen's result.
            case "driver": return v -> { setResult(FIX_DRIVER); leave(); };
            case "access": return v -> settings(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            case "app": return v -> settings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            default: return null;
        }
    }

    /**
     * Opens a settings page for this package. A device without that page gets the general settings
     * screen instead.
     */
    private void settings(String action) {
        try {
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private void share() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "daltavik readiness report")
                .putExtra(Intent.EXTRA_TEXT, report), "Share the readiness report"));
    }

    /**
     * Static, so a caller with only a Context can copy a report too. The clip is labelled for the
     * system clipboard.
     */
    static void copy(Context ctx, String report) {
        ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Readiness report", report));
        }
        Toast.makeText(ctx, "Readiness report copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * totalMem is in bytes and is divided by 2^30. Example: 8,053,063,680 bytes gives 7.5 GiB.
     */
    static double ramGib(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ctx.getSystemService(ActivityManager.class).getMemoryInfo(mi);
        return mi.totalMem / (1024.0 * 1024 * 1024);
    }

    /** Whether the game's files can be used: a .nup that reads and checks, or a
     *  readable folder with a main.npdm. */
    static Readiness.Check gameFiles(Game g) {
        File dir = new File(g.gameDir);
        // A .nup is opened and checked. Any IOException makes a FAIL, with the access fix only
        // when the folder itself cannot be read.
        if (Nup.isNup(dir)) {
            try {
                Nup nup = Nup.open(dir);
                StringBuilder kinds = new StringBuilder();
                for (Nup.Pkg p : nup.packages) {
                    // Package kinds are joined with commas: the selector when there is one,
                    // otherwise "kind" and its number.
                    kinds.append(kinds.length() == 0 ? "" : ", ")
                            .append(p.selector() != null ? p.selector() : "kind " + p.kind);
                }
                return new Readiness.Check("Game files", Readiness.Status.PASS,
                        dir + ": a .nup that reads and checks (" + kinds + ").", null);
            } catch (IOException e) {
                return new Readiness.Check("Game files", Readiness.Status.FAIL,
                        dir + " cannot be used: " + e.getMessage(),
                        dir.canRead() ? null : "access");
            }
        }
        // A readable folder passes only when Pack.npdmOf finds a main.npdm. An unreadable path or
        // non-folder fails with the access fix.
        if (dir.isDirectory() && dir.canRead()) {
            if (Pack.npdmOf(dir) == null) {
                return new Readiness.Check("Game files", Readiness.Status.FAIL,
                        dir + " has no main.npdm (base/exefs/, updates/<version>/exefs/ or"
                        + " exefs/).", null);
            }
            return new Readiness.Check("Game files", Readiness.Status.PASS,
                    dir + ": a folder that reads.", null);
        }
        return new Readiness.Check("Game files", Readiness.Status.FAIL,
                dir + " is not a folder this app can read.", "access");
    }

    /** What any report answers first: which build, which signer, what phone. */
    static String header(Context ctx, String game) {
        return "daltavik readiness report: " + Prefs.buildTag(ctx) + '\n'
                + "Signer: " + Prefs.signerId(ctx)
                + " (SHA-256 of the signing certificate, first 16 hex digits)\n"
                + "Phone: " + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + "), Android "
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0] + (game == null ? "" : "\nGame: " + game);
    }

    /** The newest report of each game's last start, without its facts. */
    private static String lastReports(Context ctx) {
        StringBuilder s = new StringBuilder();
        File dir = ctx.getExternalFilesDir(null);
        for (Profile p : Profile.all()) {
            File f = new File(dir, "readiness-" + p.titleId + ".txt");
            if (!f.isFile()) { continue; }
            try {
                String report = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // Only the newest report in the file.
                String newest = report.contains("\n[")
                        ? report.substring(report.indexOf("\n[") + 1) : report;
                // Everything from "-- facts --" on is dropped. A report without that marker is
                // kept whole.
                int cut = newest.indexOf("-- facts --");
                // The age shown is the file's last-modified time, relative to now.
                s.append("-- last start of ").append(p.titleId).append(" (")
                        .append(DateUtils.getRelativeTimeSpanString(f.lastModified()))
                        .append(") --\n").append(cut < 0 ? newest : newest.substring(0, cut));
            } catch (IOException ignored) { /* an unreadable report is skipped */ }
        }
        return s.toString();
    }

    /** Phone-scope facts: the device, its memory, the state of the storage
     *  access, and the evidence the system keeps about the last game processes. */
    private static List<Readiness.Check> phoneChecks(Context ctx) {
        List<Readiness.Check> out = new ArrayList<>();
        // The arm64-v8a ABI must be among the 64-bit ABIs, or the Phone check fails.
        boolean arm64 = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
        out.add(new Readiness.Check("Phone", arm64 ? Readiness.Status.PASS : Readiness.Status.FAIL,
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + (arm64 ? ", 64-bit ARM" : ": not a 64-bit ARM phone, which the app needs"),
                null));

        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Total and free memory in GiB.
        out.add(new Readiness.Check("Memory", Readiness.Status.INFO,
                String.format(Locale.ROOT, "%.1f GiB as Android reports it (less than the"
                        + " label), %.1f GiB free now%s.",
                        mi.totalMem / 1073741824.0, mi.availMem / 1073741824.0,
                        mi.lowMemory ? ", which Android counts as low" : ""), null));

        // Storage manager access gates reading the game dumps. The check carries the access fix
        // either way, but row shows a button only on FAIL.
        boolean access = Environment.isExternalStorageManager();
        out.add(new Readiness.Check("All files access", access
                ? Readiness.Status.PASS : Readiness.Status.FAIL,
                access ? "Granted." : "Not granted: the app cannot read your dump.",
                "access"));

        try {
            File dir = ctx.getExternalFilesDir(null);
            // Falls back to the internal files folder when external storage is unavailable and
            // getExternalFilesDir returns null.
            StatFs fs = new StatFs((dir != null ? dir : ctx.getFilesDir()).getPath());
            // Decimal GB (1e9 bytes), unlike the GiB used for memory. Under 10 GB gives a warning,
            // e.g. 7.3 GB.
            double gb = fs.getAvailableBytes() / 1e9;
            out.add(new Readiness.Check("Free storage",
                    gb >= 10 ? Readiness.Status.PASS : Readiness.Status.WARNING,
                    String.format(Locale.ROOT, "%.1f GB free",
                            gb) + (gb >= 10 ? "." : ": a game's pack takes several GB."), null));
        } catch (IllegalArgumentException ignored) { }  // the path cannot be measured

        UsageStatsManager usm = ctx.getSystemService(UsageStatsManager.class);
        boolean restricted = am.isBackgroundRestricted();
        // The standby bucket is read only when background use is not restricted, so the Restricted
        // message takes precedence.
        boolean rare = !restricted && usm != null && usm.getAppStandbyBucket()
                == UsageStatsManager.STANDBY_BUCKET_RESTRICTED;
        out.add(restricted
                ? new Readiness.Check("Battery", Readiness.Status.WARNING,
                        "Battery use is Restricted: Android may stop the app in the background.", "app")
                : rare
                ? new Readiness.Check("Battery", Readiness.Status.WARNING,
                        "The app is in Android's restricted standby group: it may be stopped in the"
                                + " background.", "app")
                : new Readiness.Check("Battery", Readiness.Status.PASS,
                        "No restriction.", null));

        // What Android recorded about the game processes' past exits.
        try {
            // Pid 0 and a maximum of 0 ask for every recorded exit of this package.
            List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0);
            ApplicationExitInfo newest = null;
            int kills = 0;
            long newestKill = 0;
            // Cutoff timestamp: only exits at or after now minus seven days count as recent kills.
            long window = System.currentTimeMillis() - KILL_WINDOW_MS;
            for (ApplicationExitInfo e : exits) {
                // Only processes whose name ends in ":game" count. The main app process's exits
                // are ignored.
                if (e.getProcessName() == null || !e.getProcessName().endsWith(":game")) {
                    continue;
                }
                // newest is the latest game exit of any reason. Kills are counted only inside the
                // window.
                if (newest == null || e.getTimestamp() > newest.getTimestamp()) { newest = e; }
                if (e.getTimestamp() >= window && memoryKill(e)) {
                    kills++;
                    newestKill = Math.max(newestKill, e.getTimestamp());
                }
            }
            if (newest == null) {
                out.add(new Readiness.Check("Last game exit", Readiness.Status.INFO,
                        "No game has run yet.", null));
            } else {
                CharSequence when = DateUtils.getRelativeTimeSpanString(newest.getTimestamp(),
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                int reason = newest.getReason();
                // Only exits by the process itself or by the user count as clean, and only those
                // give PASS.
                boolean clean = reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || reason == ApplicationExitInfo.REASON_USER_STOPPED;
                // A memory kill is told by memoryKill, which also reads the description.
                String what = memoryKill(newest) ? "stopped by Android for memory"
                        : reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "crashed"
                        : reason == ApplicationExitInfo.REASON_ANR ? "stopped responding"
                        : clean ? "ended normally" : "ended (" + exitName(reason) + ")";
                // The system's description is added only for unclean exits that have one.
                String note = newest.getDescription();
                out.add(new Readiness.Check("Last game exit",
                        clean ? Readiness.Status.PASS : Readiness.Status.WARNING,
                        "The last game " + what + ", " + when
                                + (note == null || note.isEmpty() || clean
                                        ? "" : " (" + note + ")")
                                + (clean ? "." : ". Settings › Share log sends its log."), null));
            }
            // Example: two memory kills in the window give "2 games were stopped for memory in the
            // last 7 days".
            if (kills > 0) {
                out.add(new Readiness.Check("Memory kills", Readiness.Status.WARNING,
                        kills + (kills == 1 ? " game was" : " games were")
                                + " stopped for memory in the last 7 days, the last "
                                + DateUtils.getRelativeTimeSpanString(newestKill,
                                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                                + ". Close other apps before playing.", null));
            } else {
                out.add(new Readiness.Check("Memory kills", Readiness.Status.PASS,
                        "None in the last 7 days.", null));
            }
        } catch (RuntimeException ignored) { /* introspection is advisory */ }

        // Test builds list the switches set in env.txt, by name only.
        if (GameActivity.testApp()) {
            File env = new File(ctx.getExternalFilesDir(null), "env.txt");
            List<String> on = new ArrayList<>();
            try {
                if (env.isFile()) {
                    for (String line : GameActivity.envLines(
                            new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8))) {
                        // Only the name before the first '=' is kept, so values never reach the
                        // report. Example: "FOO=1" gives "FOO".
                        on.add(line.substring(0, line.indexOf('=')).trim());
                    }
                }
            } catch (IOException | SecurityException e) {
                on.add("(env.txt unreadable)");
            }
            out.add(new Readiness.Check("Diagnostic switches", Readiness.Status.INFO,
                    on.isEmpty() ? "None in env.txt."
                            : "On in env.txt: " + String.join(", ", on) + ".", null));
        }
        return out;
    }

    /**
     * REASON_LOW_MEMORY counts as a memory kill. So does a description containing "lmk"
     * (case-sensitive) or "low memory" in any case.
     */
    private static boolean memoryKill(ApplicationExitInfo e) {
        if (e.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) { return true; }
        String d = e.getDescription();
        return d != null && (d.contains("lmk") || d.toLowerCase(Locale.ROOT).contains("low memory"));
    }

    /**
     * Words for the less common exit reasons. Any other code is shown as "reason" with its number.
     */
    private static String exitName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED: return "a signal";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "start failed";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "a permission change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "too many resources";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "a dependency ended";
            case ApplicationExitInfo.REASON_FREEZER: return "frozen in the background";
            default: return "reason " + reason;
        }
    }

    /**
     * Both the back button and the header's back arrow end here, as does the driver fix.
     */
    private void leave() {
        finish();
        // The process ends shortly after the screen closes.
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    /**
     * Back closes the screen and then ends the process, like every other way out of it.
     */
    @Override public void onBackPressed() { leave(); }
}

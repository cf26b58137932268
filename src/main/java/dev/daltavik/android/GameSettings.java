/*
 * Builds the per-game settings sheet and one chooser per option. Each chooser writes its pick to
 * Prefs or GpuDriver, with null meaning "no override, follow the default", then dismisses itself
 * and runs a callback that closes the sheet and opens it again. Reopening is the only way the rows
 * pick up new values, because each row's label is computed once when the sheet is built. The label
 * helpers put "Default ·" in front of a value whenever the game has no override of its own.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Per-game overrides of the global defaults: resolution, frame rate cap, GPU driver, GPU timing,
 *  pause on return and extra environment. An option without an override shows the default it follows.
 */
final class GameSettings {
    private GameSettings() {}

    // Values are what the host reads (DM_NVN_GPU_TS); labels are what the screen shows.
    static final String[] GPU_TS = { "segment", "submission" };

    static void dialog(MainActivity a, Game g) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The sheet is created only at the end of the method, so the lambdas reach it through this
        // one-slot array. They run on a click, by which time d[0] has been set.
        final AlertDialog[] d = new AlertDialog[1];
        // Every chooser gets this as its done callback: it closes the current sheet and builds a
        // new one for the same game.
        Runnable again = () -> { d[0].dismiss(); dialog(a, g); };
        String id = g.titleId;

        box.addView(Ui.small(a,
            "For this game only, from its next start. Default follows Settings."));
        Profile prof = Profile.of(id);
        // The resolution row appears only for a game with a known profile that reports a
        // resolution.
        if (prof != null && prof.hasResolution()) {
            Ui.add(box, new Ui.Setting(a, "\ud83d\uddbc\ufe0f", "Game resolution",
                v -> resolution(a, g, again)).value(windowLabel(a, id)).chevron(a).view, 8);
        }
        // A game that picks its own frame rate gets a greyed, unclickable row in place of the cap
        // chooser.
        if (Prefs.ownRate(a, id)) {
            // This game sets its own frame rate, so the cap is shown but can't be changed.
            Ui.Setting fixed = new Ui.Setting(a, "\u23f1\ufe0f", "Frame rate cap", null)
                .value("This game picks its own frame rate");
            fixed.view.setClickable(false);
            fixed.view.setAlpha(0.6f);
            Ui.add(box, fixed.view, 0);
        } else {
            Ui.add(box, new Ui.Setting(a, "\u23f1\ufe0f", "Frame rate cap", v -> cap(a, g, again))
                .value(capLabel(a, id)).chevron(a).view, 0);
        }
        Ui.add(box, new Ui.Setting(a, "\ud83c\udfae", "GPU driver", v -> driver(a, g, again))
            .value(driverLabel(a, id)).chevron(a).view, 0);
        Ui.add(box, new Ui.Setting(a, "\u23f2\ufe0f", "GPU timing", v -> gpuTiming(a, g, again))
            .value(gpuTsLabel(a, id)).chevron(a).view, 0);
        // The toggle saves on every change, so this row needs no rebuild.
        Ui.Setting ret = new Ui.Setting(a, "\u23f8\ufe0f", "Pause on return", null).toggle(a,
            Prefs.pauseOnReturn(a, id), (b, on) -> Prefs.pauseOnReturn(a, id, on));
        ret.value("Coming back from the background, the game waits paused for a tap");
        Ui.add(box, ret.view, 0);
        String env = Prefs.gameEnv(a, id);
        // The count comes from split("\n"), which drops trailing empty strings. "A=1\nB=2\n" shows
        // as "2 line(s): A=1 B=2 ".
        Ui.add(box, new Ui.Setting(a, "\ud83e\uddea", "Extra environment", v -> env(a, g, again))
            .value(env.isEmpty() ? "None (KEY=VALUE lines for the host, after env.txt)"
                : env.split("\n").length + " line(s): " + env.replace('\n', ' ')).chevron(a).view, 0);
        // Done has no listener; it only closes the sheet.
        d[0] = Ui.sheet(a, "Game settings \u00b7 " + g.name, box)
            .setPositiveButton("Done", null).show();
    }

    /** The game's window, marked as the default when the game has no override. */
    static String windowLabel(MainActivity a, String id) {
        String l = Prefs.windowName(Prefs.gameWindow(a, id), false);
        return Prefs.ownWindow(a, id) ? l : "Default \u00b7 " + l;
    }

    /** The cap a game actually plays at, not just the default it falls back to. */
    static String capLabel(MainActivity a, String id) {
        String l = MainActivity.capLabel(Prefs.fpsCap(a, id));
        return Prefs.ownFpsCap(a, id) ? l : "Default \u00b7 " + l;
    }

    /** The driver a game actually plays on, not just the default it falls back to. */
    static String driverLabel(MainActivity a, String id) {
        GpuDriver.Info i = GpuDriver.selected(a, id);
        String l = i == null ? "System (the phone's own driver)" : i.label();
        return GpuDriver.choice(a, id) != null ? l : "Default \u00b7 " + l;
    }

    private static String gpuTsName(String mode) {
        // Only "segment" gets its own name; every other string shows as "Per submission".
        return mode.equals("segment") ? "Per segment" : "Per submission";
    }

    /** What a game actually gets: its own choice, else its profile's default. */
    static String gpuTsLabel(MainActivity a, String id) {
        String m = Prefs.gpuTs(a, id);
        Profile p = Profile.of(id);
        // With no override, this falls back to the profile's mode, and to "submission" when there
        // is no profile.
        return m != null ? gpuTsName(m)
            : "Game default \u00b7 " + gpuTsName(p == null ? "submission" : p.gpuTs);
    }

    private static void gpuTiming(MainActivity a, Game g, Runnable done) {
        // Position 0 is the inherited default. The values after it follow GPU_TS's order.
        Profile p = Profile.of(g.titleId);
        String[] labels = { "Game default (" + gpuTsName(p == null ? "submission" : p.gpuTs) + ")",
            "Per segment", "Per submission" };
        String m = Prefs.gpuTs(a, g.titleId);
        // No override checks position 0. "segment" is index 0 in GPU_TS and so position 1;
        // "submission" is position 2.
        int checked = m == null ? 0 : Math.max(0, Arrays.asList(GPU_TS).indexOf(m)) + 1;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog[] d = new AlertDialog[1];
        box.addView(Ui.small(a,
            "Per segment: the game's timestamps see the real GPU time, so its dynamic resolution can adapt. "
            + "Per submission: one time for the whole submission (the older behaviour). A DM_NVN_GPU_TS line in env.txt wins."));
        RadioGroup rg = new RadioGroup(a);
        for (int k = 0; k < labels.length; k++) {
            RadioButton rb = new RadioButton(a);
            rb.setText(labels[k]);
            // Button ids are positions plus one, so the button at position 0 has id 1. That is why
            // check() adds one and the listener subtracts two to index GPU_TS.
            rb.setId(k + 1);
            rg.addView(rb);
        }
        // The initial check comes before the listener is attached, so opening the dialog writes
        // nothing.
        rg.check(checked + 1);
        rg.setOnCheckedChangeListener((x, w) -> {
            // The inherited default is stored as no override.
            Prefs.gpuTs(a, g.titleId, w <= 1 ? null : GPU_TS[w - 2]);
            d[0].dismiss();
            done.run();
        });
        Ui.add(box, rg, 8);
        d[0] = Ui.sheet(a, "GPU timing \u00b7 " + g.name, box)
            .setNegativeButton("Cancel", null).show();
    }

    private static void resolution(MainActivity a, Game g, Runnable done) {
        // There is one label per window plus the default at position 0. WINDOW_NAMES is copied in
        // from position 1, so it must line up with WINDOWS.
        String[] labels = new String[Prefs.WINDOWS.length + 1];
        String d = Prefs.defaultWindow(a, g.titleId);
        labels[0] = "Default (" + Prefs.windowName(d, false) + ")";
        System.arraycopy(Prefs.WINDOW_NAMES, 0, labels, 1, Prefs.WINDOW_NAMES.length);
        // Position 0 is the inherited default; a game that inherits everything starts on it.
        int checked = Prefs.ownWindow(a, g.titleId)
            ? Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.gameWindow(a, g.titleId))) + 1 : 0;
        // checked is 0 when there is no override. Otherwise it is the stored window's index plus
        // one, clamped to 1 when the window is not in WINDOWS.
        new AlertDialog.Builder(a)
            .setTitle("Game resolution \u00b7 " + g.name)
            .setSingleChoiceItems(labels, checked, (x, w) -> {
                // Position 0 is the inherited default, not a window: write the absence of an override.
                Prefs.gameWindow(a, g.titleId, w == 0 ? null : Prefs.WINDOWS[w - 1]);
                x.dismiss();
                done.run();
            })
            .setNegativeButton("Cancel", null).show();
    }

    private static void cap(MainActivity a, Game g, Runnable done) {
        // Each cap sits under its own name, and the game's current choice is marked.
        int n = Prefs.FPS_CAPS.length;
        // Layout: position 0 is the default, 1 is the cap for -1, and 2 onward are FPS_CAPS in
        // order.
        String[] labels = new String[n + 2];
        // fpsCap without a title ID is the global setting, shown inside the default's label.
        labels[0] = "Default (Settings: " + MainActivity.capLabel(Prefs.fpsCap(a)) + ")";
        labels[1] = MainActivity.capLabel(-1);
        int checked = 0;
        boolean own = Prefs.ownFpsCap(a, g.titleId);
        int cur = Prefs.fpsCap(a, g.titleId);
        // A negative cap counts as the position-1 choice only when the game has its own override.
        // Without one, the dialog stays on position 0 whatever value is inherited.
        if (own && cur < 0) checked = 1;
        for (int k = 0; k < n; k++) {
            labels[k + 2] = MainActivity.capLabel(Prefs.FPS_CAPS[k]);
            if (own && Prefs.FPS_CAPS[k] == cur) checked = k + 2;
        }
        new AlertDialog.Builder(a)
            .setTitle("Frame rate cap \u00b7 " + g.name)
            .setSingleChoiceItems(labels, checked, (x, w) -> {
                // Trace: w = 0 stores null, w = 1 stores -1, and w = 3 stores FPS_CAPS[1].
                Prefs.fpsCap(a, g.titleId, w == 0 ? null : (w == 1 ? -1 : Prefs.FPS_CAPS[w - 2]));
                x.dismiss();
                done.run();
            })
            .setNegativeButton("Cancel", null).show();
    }

    private static void driver(MainActivity a, Game g, Runnable done) {
        List<GpuDriver.Info> inst = GpuDriver.installed(a);
        // The no-argument selected() is the driver the main screen uses, which is what position 0
        // follows.
        GpuDriver.Info def = GpuDriver.selected(a);
        List<String> labels = new ArrayList<>();
        labels.add("Default (the main screen's: " + (def == null ? "System" : def.label()) + ")");
        labels.add("System (the phone's own driver)");
        String c = GpuDriver.choice(a, g.titleId);
        // A stored SYSTEM choice checks position 1. An installed driver is matched by its
        // directory name below. A stored name that matches nothing leaves position 0 checked.
        int checked = c != null && c.equals(GpuDriver.SYSTEM) ? 1 : 0;
        for (int k = 0; k < inst.size(); k++) {
            labels.add(inst.get(k).label());
            if (c != null && inst.get(k).dir.getName().equals(c)) checked = k + 2;
        }
        new AlertDialog.Builder(a)
            .setTitle("GPU driver \u00b7 " + g.name)
            .setSingleChoiceItems(labels.toArray(new String[0]), checked, (x, w) -> {
                // 0 = follow the global default; 1 = the phone's own driver; 2.. = an installed driver.
                GpuDriver.choice(a, g.titleId,
                        w == 0 ? null : w == 1 ? GpuDriver.SYSTEM : inst.get(w - 2).dir.getName());
                x.dismiss();
                done.run();
            })
            .setNegativeButton("Cancel", null).show();
    }

    private static void env(MainActivity a, Game g, Runnable done) {
        EditText t = new EditText(a);
        t.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        t.setMinLines(4);
        t.setTypeface(Typeface.MONOSPACE);
        t.setTextSize(13);
        t.setHint("DM_WATCH_STALL=25");
        // The box starts with the game's saved text, so Save replaces the whole block rather than
        // appending to it.
        t.setText(Prefs.gameEnv(a, g.titleId));
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.small(a,
            "KEY=VALUE lines for the host, one a line (# starts a comment). They come after env.txt and win over it, for "
            + g.name + " only."));
        Ui.add(box, t, 8);
        // Save stores the text exactly as typed and Clear stores null. Both rebuild the sheet so
        // its line count updates; Cancel changes nothing.
        Ui.sheet(a, "Extra environment \u00b7 " + g.name, box)
            .setPositiveButton("Save", (x, w) -> { Prefs.gameEnv(a, g.titleId, t.getText().toString()); done.run(); })
            .setNeutralButton("Clear", (x, w) -> { Prefs.gameEnv(a, g.titleId, null); done.run(); })
            .setNegativeButton("Cancel", null).show();
    }

}

package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * The side panel shown over the running game: frame rate cap, frame generation, overlay,
 * on-screen controls and the session actions.
 *
 * <p>Every change here acts immediately and is remembered; there is no "Apply" step.
 *
 * <p>The frame rate caps are offered according to what the native side reports as available.
 */
final class SidePanel extends FrameLayout {

    private final Activity act;
    private final LinearLayout box;
    private final View sheet;
    private final Consumer<LinearLayout> fill;
    private boolean open;

    // Live read-outs inside the sheet.
    private TextView fpsNow, lsfgNow;
    private RadioGroup caps;
    private final Runnable tick = this::refresh;

    /**
     * Starts hidden. The rows are rebuilt on every open, and controlRows is called each time to
     * add the on-screen control rows again.
     */
    SidePanel(Activity a, Consumer<LinearLayout> controlRows) {
        super(a);
        this.act = a;
        this.fill = controlRows;
        float dp = getResources().getDisplayMetrics().density;

        // Full-screen scrim: tapping outside the sheet dismisses the panel.
        View scrim = new View(a);
        scrim.setBackgroundColor(0x66000000);
        scrim.setOnClickListener(v -> close());
        addView(scrim, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Math.round(16 * dp);
        box.setPadding(p, p, p, p);
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(0xF0202124);
        sv.addView(box);

        // 55% of the screen width, capped at 420dp.
        int w = Math.round(Math.min(420 * dp, a.getResources().getDisplayMetrics().widthPixels * 0.55f));
        LayoutParams sp = new LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        addView(sv, sp);
        sheet = sv;
        setVisibility(GONE);
    }

    boolean isOpen() { return open; }

    void toggle() { if (open) close(); else open(); }

    void open() {
        if (open) return;
        open = true;
        box.removeAllViews();
        build();
        setVisibility(VISIBLE);
        // Starts the slide exactly one sheet width off the right edge, so it begins fully hidden
        // at any screen size.
        sheet.setTranslationX(sheet.getLayoutParams().width);
        sheet.animate().translationX(0).setDuration(180).start();
        // Focus the first thing so a pad can drive the panel without a touch.
        box.post(() -> {
            View first = box.focusSearch(View.FOCUS_DOWN);
            if (first != null) first.requestFocus(); else box.requestFocus();
        });
        // Drops any pending tick so that refresh leaves exactly one 500 ms loop running.
        removeCallbacks(tick);
        refresh();
    }

    void close() {
        if (!open) return;
        open = false;
        // The end action checks open again because the panel may be reopened during the 150 ms
        // slide, and it must then stay visible.
        sheet.animate().translationX(sheet.getLayoutParams().width).setDuration(150)
                .withEndAction(() -> { if (!open) setVisibility(GONE); }).start();
    }

    /** B closes, A activates what has focus. */
    boolean padKey(KeyEvent e) {
        int k = e.getKeyCode();
        // Both down and up are consumed so nothing behind sees the press, but only the up acts, so
        // one press closes once.
        if (k == KeyEvent.KEYCODE_BUTTON_B) {
            if (e.getAction() == KeyEvent.ACTION_UP) close();
            return true;
        }
        if (k == KeyEvent.KEYCODE_BUTTON_A) {
            View f = findFocus();
            // A clicks on key-up only, for the same reason, so one press activates the focused
            // view once.
            if (e.getAction() == KeyEvent.ACTION_UP && f != null) f.performClick();
            return true;
        }
        return false;
    }

    // ---- the sheet ----------------------------------------------------------------------

    private TextView head(String t) {
        TextView h = new TextView(act);
        h.setText(t);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextSize(15);
        h.setPadding(0, Math.round(18 * getResources().getDisplayMetrics().density), 0, 0);
        box.addView(h);
        return h;
    }

    private TextView note(String t) {
        TextView n = new TextView(act);
        n.setText(t);
        n.setTextSize(12);
        n.setTextColor(0xFFCCCCCC);
        box.addView(n);
        return n;
    }

    private String titleId() { return String.valueOf(act.getIntent().getStringExtra("title_id")); }

    private void build() {
        TextView title = new TextView(act);
        title.setText("Banana Native");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(20);
        box.addView(title);
        note("The game runs on behind this panel; every change applies now and is kept.");

        // ---- frame rate ----
        head("Frame rate cap");
        caps = new RadioGroup(act);
        // The native status starts with the live cap, where -1 means no cap exists. In that case
        // the saved per-game choice is shown, and a negative one falls to "The game's own".
        int live = Integer.parseInt(Native.fpsCapStatus().split(" ")[0]);
        int cur = live >= 0 ? live : Prefs.fpsCap(act, titleId());
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            int v = Prefs.FPS_CAPS[i];
            RadioButton b = new RadioButton(act);
            // The id is 2000 plus the index into FPS_CAPS, and the listener relies on this to map
            // back.
            b.setId(2000 + i);
            b.setText(v == 0 ? "The game's own" : v + " fps");
            if (v == cur || (v == 0 && cur < 0)) b.setChecked(true);
            caps.addView(b);
        }
        // The listener is attached after the initial check, so building the group saves nothing
        // and sends nothing to the native side.
        caps.setOnCheckedChangeListener((g, id) -> {
            int v = Prefs.FPS_CAPS[id - 2000];
            Prefs.fpsCap(act, titleId(), v);
            Native.fpsCapSet(v);
            refresh();
        });
        box.addView(caps);
        // Empty here; refresh fills it in.
        fpsNow = note("");

        // ---- frame generation and FSR ----
        lsfgNow = Lsfg.rows(act, box, "", () -> { Lsfg.push(act); refresh(); });
        Fsr.rows(act, box);

        // ---- overlay ----
        head("Overlay");
        Overlay.rows(act, box, null);

        // ---- on-screen controls ----
        head("On-screen controls");
        fill.accept(box);

        // ---- session actions ----
        Button pause = new Button(act);
        pause.setText("Pause the game");
        pause.setOnClickListener(v -> {
            // Closes first so the panel is already sliding away when the game pauses.
            close();
            if (act instanceof GameActivity) ((GameActivity) act).pause();
        });
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
        box.addView(pause, pl);

        CheckBox ret = new CheckBox(act);
        ret.setText("Pause when the game comes back from the background");
        ret.setChecked(Prefs.pauseOnReturn(act, titleId()));
        ret.setOnCheckedChangeListener((b, on) -> Prefs.pauseOnReturn(act, titleId(), on));
        box.addView(ret);

        Button stop = new Button(act);
        stop.setText("Stop the game");
        stop.setOnClickListener(v -> new AlertDialog.Builder(act)
                .setTitle("Stop the game?")
                .setMessage("The game ends; unsaved progress is lost. The log stays for Share log.")
                .setPositiveButton("Stop", (d, w) -> {
                    // Logged and handed back before the kill, because nothing after killProcess
                    // runs.
                    Native.note("stopped by the user");
                    if (act instanceof GameActivity) ((GameActivity) act).backToFrontend();
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton("Keep running", null).show());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
        box.addView(stop, lp);

        Button done = new Button(act);
        done.setText("Back to the game");
        done.setOnClickListener(v -> close());
        box.addView(done, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void refresh() {
        if (!open) return;
        // The status holds at least three space-separated integers: cap, rate mask and current
        // fps.
        String[] f = Native.fpsCapStatus().split(" ");
        int cap = Integer.parseInt(f[0]); // -1 = this build has no frame rate cap
        int rates = Integer.parseInt(f[1]); // bit mask of the caps the device offers
        int now = Integer.parseInt(f[2]);   // current fps, 0 while starting

        // Enable only the caps this device offers: 15, 20 and 30 use bits 0-2, the rest bit 5.
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            int v = Prefs.FPS_CAPS[i];
            // For example, a 60 fps cap is enabled only when bit 5 (value 32) is set in the mask.
            int bit = v == 15 ? 0 : v == 20 ? 1 : v == 30 ? 2 : 5; // "the game's own" is always offered
            RadioButton b = (RadioButton) caps.getChildAt(i);
            // "The game's own" (0) stays enabled even without a native cap.
            b.setEnabled(v == 0 || (cap >= 0 && (rates & (1 << bit)) != 0));
        }
        // A game that picks its own rate leaves the cap nothing to act on.
        boolean own = cap >= 0 && rates == 0 && now > 0;
        boolean noChoice = cap < 0 || own;
        caps.setVisibility(noChoice ? View.GONE : View.VISIBLE);
        // Remember whether the game picks its own rate.
        if (cap >= 0 && now > 0) Prefs.ownRate(act, titleId(), own);

        String s;
        if (cap < 0) s = "This build has no frame rate cap.";
        else if (now <= 0) s = "Starting\u2026";
        else if (own) s = "This game picks its own frame rate.";
        else s = "Now " + now + " fps" + (cap > 0 ? ", capped at " + cap : ", the game's own") + ".";
        fpsNow.setText(s);

        if (lsfgNow != null) {
            // Show the status after its first word.
            String st = Native.frameGenStatus();
            // A status with no space, or one starting with a space, is shown whole.
            int sp = st.indexOf(' ');
            lsfgNow.setText("Now: " + (sp > 0 ? st.substring(sp + 1) : st));
        }
        // Reposted every 500 ms while open. Once closed, refresh returns early and the loop stops.
        removeCallbacks(tick);
        postDelayed(tick, 500);
    }
}

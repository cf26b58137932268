package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * On-screen buttons, a D-pad and two analogue sticks drawn over the game.
 * The layout is computed here and handed to the core, which folds touches
 * inside it onto the same buttons and sticks a gamepad drives. A connected
 * gamepad hides the controls.
 */
final class TouchControls extends View {

    /**
     * Kind values go to the core with each control in the flat layout.
     */
    private static final int BUTTON = 0;
    private static final int STICK = 1;
    private static final int DPAD = 2;

    private static final int SHAPE_ROUND = 0;
    private static final int SHAPE_SHOULDER = 1;

    // Button bits handed to the core with each control.
    private static final long A = 1L << 0;
    private static final long B = 1L << 1;
    private static final long X = 1L << 2;
    private static final long Y = 1L << 3;
    private static final long LS = 1L << 4;    // left stick click
    private static final long RS = 1L << 5;    // right stick click
    private static final long L = 1L << 6;
    private static final long R = 1L << 7;
    private static final long ZL = 1L << 8;
    private static final long ZR = 1L << 9;
    private static final long PLUS = 1L << 10;
    private static final long MINUS = 1L << 11;
    private static final long LEFT = 1L << 12;
    private static final long UP = 1L << 13;
    private static final long RIGHT = 1L << 14;
    private static final long DOWN = 1L << 15;

    /** Most controls in one layout. */
    private static final int MAX = 24;

    // Logical kind, button, owner stick (0 left, 1 right; buttons 0),
    // shape, centre and radius in pixels, label. Filled in layout().
    private final int[] kind = new int[MAX];
    /**
     * The owner stick selects its pair in sticks: left x and y, then right x and y.
     */
    private final int[] stick = new int[MAX];
    private final int[] shape = new int[MAX];
    private final long[] buttons = new long[MAX];
    private final float[] cx = new float[MAX];
    private final float[] cy = new float[MAX];
    private final float[] radii = new float[MAX];
    private final String[] label = new String[MAX];
    private int count;
    private boolean available;

    private float picX;
    private float picY;
    private float picW = 1f;
    private float picH = 1f;
    /** Key of the present screen size, under which the user's layout is stored. */
    private String screenKey;

    /**
     * The editable groups: left stick, D-pad, face buttons, right stick,
     * and the left and right shoulder rows with − and +. Each stores the
     * offset (in units) and the scale the user gave it in the editor.
     */
    private static final int GROUPS = 6;
    private static final String[] GROUP_NAME = {
        "left stick", "D-pad", "A B X Y", "right stick", "ZL L \u2212", "ZR R +"};
    private final float[] gdx = new float[GROUPS];
    private final float[] gdy = new float[GROUPS];
    private final float[] gsc = new float[GROUPS];
    private float placeX = 0.5f;
    private float placeY = 0.5f;
    private boolean editing;
    private final RectF[] gbox = new RectF[GROUPS];
    private int dragG = -1;        // group (0-5) or picture (6), -1 free
    private int dragId = -1;
    private int pinchId = -1;
    private float lastX;
    private float lastY;
    private float pinchD0;
    private float pinchS0;

    // The editor's own buttons in the top band: the three picture
    // positions, reset and done.
    private static final int PLACE = 3;
    private static final String[] TOOL =
            {"Top", "Centre", "Bottom", "Reset", "Done"};
    private final RectF[] tool = new RectF[PLACE + 2];

    private float opacity;

    private float scale;
    private boolean haptics;

    /**
     * Whether the user wants the on-screen controls drawn; persisted.
     * A connected gamepad hides them without changing this.
     */
    private boolean shown = true;
    private boolean gamepad;

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "touch_controls");
    }

    /**
     * With input false the layout never reaches the core, so available stays false and nothing is
     * drawn.
     */
    TouchControls(Context context, boolean input) {
        super(context);
        this.input = input;
        opacity = prefs(context).getFloat("opacity", 0.6f);
        scale = prefs(context).getFloat("scale", 1f);
        haptics = prefs(context).getBoolean("haptics", true);
        shown = prefs(context).getBoolean("shown", true);
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setHapticFeedbackEnabled(true);
    }

    /** 16:9 box placed at (px, py) of the free space, (x, y, w, h) as fractions of the view. */
    static float[] picture(int width, int height, float px, float py) {
        float pw = 1f;
        float ph = 1f;
        // Example: a 2400x1080 view is wider than 16:9, so pw = 1920 / 2400 = 0.8 and x = 0.2 ×
        // px, which is 0.1 of the width at px 0.5. A narrower view keeps pw at 1 and leaves bars
        // above and below.
        if (width * 9f > height * 16f) {
            pw = (height * 16f / 9f) / width;
        } else {
            ph = (width * 9f / 16f) / height;
        }
        float x = (1f - pw) * px;
        float y = (1f - ph) * py;
        return new float[] {x, y, pw, ph};
    }

    /** Whether any controller is connected: a pad always wins. */
    void setGamepad(boolean connected) {
        // A repeated report of the same state is ignored, so each change is logged once.
        if (gamepad == connected) return;
        gamepad = connected;
        Native.note("on-screen controls " + (active() ? "shown" : "hidden")
                + (connected ? ": a gamepad is connected" : ": no gamepad"));
        apply();
    }

    /** Drawn, accepting touches and sent to the core. */
    private boolean active() { return available && shown && !gamepad; }

    /** Tell the core whether touches go to the controls, and clear the held state. */
    private void apply() {
        if (input) Native.touchControlsEnable(active() && !editing);
        // Clearing the held state keeps a press from before the change from being drawn or counted
        // as new.
        Arrays.fill(pressed, 0L);
        Arrays.fill(prev, 0L);
        Arrays.fill(sticks, 0f);
        invalidate();
    }

    /** Show or hide the on-screen controls (the handle; not the pad). */
    private void toggle() {
        if (gamepad) {
            // A pad hid the controls; the toggle brings them back.
            gamepad = false;
            shown = true;
        } else {
            shown = !shown;
        }
        prefs(getContext()).edit().putBoolean("shown", shown).commit();
        Native.note("on-screen controls " + (active() ? "shown" : "hidden") + " by the user");
        apply();
    }

    @Override
    protected void onSizeChanged(int width, int height, int pw, int ph) {
        super.onSizeChanged(width, height, pw, ph);
        layout(width, height);
    }

    /** Add a control at the next free slot and return its index, -1 if full. */
    private int add(int kd, long bits, int st, int sh, float x, float y, float rad, String lab) {
        if (count >= MAX) return -1;
        kind[count] = kd;
        buttons[count] = bits;
        stick[count] = st;
        shape[count] = sh;
        cx[count] = x;
        cy[count] = y;
        radii[count] = rad;
        label[count] = lab;
        return count++;
    }

    /** Pixels for one unit from the reported DPI, or the density where the DPI looks implausible. */
    private float unit() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: xdpi and ydpi of 405 give 3 px a unit. With density 3 the accepted range is 1.8
        // to 4.8, so 3 is kept.
        float u = (dm.xdpi + dm.ydpi) / 2f / 135f;
        return u > dm.density * 0.6f && u < dm.density * 1.6f ? u : dm.density;
    }

    private void layout(int width, int height) {
        if (width <= 0 || height <= 0) return;
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                getResources().getDisplayMetrics());
        float u = unit();
        // The screen key counts 40-unit steps: a 2400x1080 view at 3 px a unit gives "20x9". Sizes
        // that round to the same key share one stored layout.
        String id = Math.round(width / u / 40f) + "x" + Math.round(height / u / 40f);
        // This loads only when the key changes, so a resize within the same key keeps the values
        // in memory. The stored placement must be read before picture() below uses placeX and
        // placeY.
        if (!id.equals(screenKey)) { screenKey = id; load(); }
        float[] pic = picture(width, height, placeX, placeY);
        picX = pic[0];
        picY = pic[1];
        picW = pic[2];
        picH = pic[3];
        if (input) {
            Native.picturePlace(placeX, placeY);
            Native.touchLayout(width, height, picX, picY, picW, picH);
        }
        // Controls shrink when the view is short, so a small landscape
        // still shows all of them.
        float shrink = Math.min(1f, height / u / 340f);
        float d = scale * u * shrink;
        float m = u * 14f;
        float band = 380f * d;
        // The controls live in a band 380 d high at the bottom; on a shorter view the band starts
        // at the top.
        float bandTop = Math.max(0f, height - band);
        float bandH = height - bandTop;
        // Width of the black bar left of the picture.
        float left = picX * width;
        float big = d * 60f;
        float stickRight = d * 54f;
        float dpad = d * 50f;
        float face = d * 25f;
        float shoulder = d * 25f;
        float trigger = d * 17f;
        float nub = d * 17f;
        float gap = face * 1.65f;
        count = 0;
        // Shoulder buttons in the top corners, ZL and ZR outermost.
        float cy0 = bandTop + m + shoulder * 0.7f;
        add(BUTTON, ZL, 0, SHAPE_SHOULDER, m + shoulder, cy0, shoulder, "ZL");
        add(BUTTON, L, 0, SHAPE_SHOULDER, m + shoulder * 3f + 10f * d, cy0, shoulder, "L");
        add(BUTTON, ZR, 0, SHAPE_SHOULDER, width - m - shoulder, cy0, shoulder, "ZR");
        add(BUTTON, R, 0, SHAPE_SHOULDER, width - m - shoulder * 3f - 10f * d, cy0, shoulder, "R");
        // − and + on the same row, inside the shoulders.
        add(BUTTON, MINUS, 0, SHAPE_ROUND,
                m + shoulder * 4f + 22f * d + trigger, cy0, trigger, "\u2212");
        add(BUTTON, PLUS, 0, SHAPE_ROUND,
                width - m - shoulder * 4f - 22f * d - trigger, cy0, trigger, "+");
        // Top of the area under the shoulder row.
        float t0 = cy0 + shoulder + 10f * d;
        // Left stick: centred in the left bar where it is wide enough,
        // below the shoulder row.
        float lx = Math.max(m + big, left / 2f);
        float ly = Math.max(bandTop + bandH * 0.45f, t0 + big);
        add(STICK, 0, 0, 0, lx, ly, big, "");
        // D-pad at the bottom, under the left stick.
        float dx = Math.max(m + dpad, left / 2f);
        float dy = height - m - dpad;
        add(DPAD, UP | DOWN | LEFT | RIGHT, 0, 0, dx, dy, dpad, "");
        // Click buttons of the sticks, next to each stick (down-right for
        // the left stick, up-left for the right one).
        float cl = (big + nub + 6f * d) * 0.7071f;
        add(BUTTON, LS, 0, SHAPE_ROUND, lx + cl, ly + cl, nub, "L3");
        // Face buttons in a diamond on the right, level with the left stick.
        float fx = Math.min(width - m - face - gap, width - left / 2f);
        float fy = ly;
        add(BUTTON, A, 0, SHAPE_ROUND, fx + gap, fy, face, "A");
        add(BUTTON, B, 0, SHAPE_ROUND, fx, fy + gap, face, "B");
        add(BUTTON, X, 0, SHAPE_ROUND, fx, fy - gap, face, "X");
        add(BUTTON, Y, 0, SHAPE_ROUND, fx - gap, fy, face, "Y");
        // Right stick at the bottom right.
        float rx = Math.min(width - m - stickRight, width - left / 2f);
        float ry = height - m - stickRight;
        add(STICK, 0, 1, 0, rx, ry, stickRight, "");
        float cr = (stickRight + nub + 6f * d) * 0.7071f;
        add(BUTTON, RS, 0, SHAPE_ROUND, rx - cr, ry - cr, nub, "R3");
        // Push overlapping controls apart, each toward the middle from its
        // own side.
        for (int pass = 0; pass < 4; pass++) {
            for (int a = 1; a < count; a++) {
                for (int b = 0; b < a; b++) {
                    float gx = cx[a] - cx[b];
                    float gy = cy[a] - cy[b];
                    // Every control is compared as a circle of its radius, shoulder buttons
                    // included, with a 2 d gap.
                    float need = radii[a] + radii[b] + 2f * d;
                    if (gx * gx + gy * gy >= need * need) continue;
                    float push = (float) Math.sqrt(
                            Math.max(0f, need * need - gy * gy)) - Math.abs(gx);
                    // Only the later control in add order moves. It moves sideways toward the
                    // middle by sqrt(need² − gy²) − |gx|, the horizontal distance still missing at
                    // the present vertical gap. Four passes handle chains where one move causes
                    // the next overlap.
                    cx[a] += cx[a] < width / 2f ? push : -push;
                }
            }
        }
        // The user's moves and sizes apply on top of the automatic placement.
        groups(width, height, u);
        // Always-visible toggle handle, centred on top.
        tr = 15f * u;
        tx = width / 2f;
        ty = m + tr * 0.8f;
        // Hand the layout to the core so it can fold real touches into the
        // same buttons and sticks.
        float[] flat = new float[count * 6];
        for (int i = 0; i < count; i++) {
            flat[i * 6] = kind[i];
            // Button bits travel as floats. Every bit here is at most 1 << 15, well inside the 24
            // bits a float holds exactly, so a bit above 1 << 24 would arrive altered.
            flat[i * 6 + 1] = buttons[i];
            flat[i * 6 + 2] = stick[i];
            flat[i * 6 + 3] = cx[i] / width;
            flat[i * 6 + 4] = cy[i] / height;
            flat[i * 6 + 5] = radii[i] / height;
        }
        int installed = input ? Native.touchControlsSet(flat) : -1;
        boolean was = available;
        // The core must take every control. A partial or refused layout, or -1 when input is off,
        // leaves the controls and the handle undrawn.
        available = installed == count;
        // This is logged only on the change to unavailable.
        if (!available && was != available)
            Native.note("on-screen controls: this host takes no layout (" + installed + "): not drawn");
        if (!editing) Native.note(String.format(Locale.ROOT,
                "on-screen controls: %d in a %dx%d view (%.1f dp high, %.2f px a unit, "
                + "band from y %.0f, screen %s%s), picture x %.3f y %.3f, size %.2f, "
                + "opacity %.2f, %s",
                count, width, height, height / dp, u, bandTop, screenKey,
                custom() ? ", the user's layout" : "",
                picX, picY, scale, opacity, active() ? "shown" : "hidden"));
        apply();
    }

    /** The editable group a control belongs to. */
    private int groupOf(int i) {
        long b = buttons[i];
        if (kind[i] == STICK) return stick[i] == 0 ? 0 : 3;
        if (kind[i] == DPAD) return 1;
        // The click buttons are matched before the bit tests so L3 and R3 move with their sticks.
        // Everything left over (ZR, R and +) falls to group 5.
        if (b == LS) return 0;
        if (b == RS) return 3;
        if ((b & (A | B | X | Y)) != 0) return 2;
        if ((b & (ZL | L | MINUS)) != 0) return 4;
        return 5;
    }

    /**
     * Move and scale each group from its stored settings as one unit, then
     * shift the whole group back onto the screen where it sticks out.
     */
    private void groups(int width, int height, float u) {
        for (int g = 0; g < GROUPS; g++) {
            float sx = 0f;
            float sy = 0f;
            int n = 0;
            for (int i = 0; i < count; i++) {
                if (groupOf(i) != g) continue;
                sx += cx[i];
                sy += cy[i];
                n++;
            }
            // An empty group has no box, so the editor neither draws nor grabs it.
            if (n == 0) { gbox[g] = null; continue; }
            float mx = sx / n;
            float my = sy / n;
            float sc = gsc[g];
            float l = Float.MAX_VALUE;
            float t = Float.MAX_VALUE;
            float r = -Float.MAX_VALUE;
            float b = -Float.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                if (groupOf(i) != g) continue;
                // Each control scales about the group's centroid and then takes the offset.
                // Offsets are in units, so one setting lands alike at any pixel density. Radii
                // scale too, which the box below relies on.
                cx[i] = mx + (cx[i] - mx) * sc + gdx[g] * u;
                cy[i] = my + (cy[i] - my) * sc + gdy[g] * u;
                radii[i] *= sc;
                l = Math.min(l, cx[i] - radii[i]);
                t = Math.min(t, cy[i] - radii[i]);
                r = Math.max(r, cx[i] + radii[i]);
                b = Math.max(b, cy[i] + radii[i]);
            }
            // Where a group is wider or taller than the view, its left or top edge is brought on
            // screen and the other side stays off.
            float nx = l < 0 ? -l : r > width ? width - r : 0f;
            float ny = t < 0 ? -t : b > height ? height - b : 0f;
            if (nx != 0f || ny != 0f) {
                for (int i = 0; i < count; i++)
                    if (groupOf(i) == g) { cx[i] += nx; cy[i] += ny; }
            }
            gbox[g] = new RectF(l + nx, t + ny, r + nx, b + ny);
        }
    }

    /** Whether the user changed anything from the automatic layout. */
    private boolean custom() {
        for (int g = 0; g < GROUPS; g++)
            if (gdx[g] != 0 || gdy[g] != 0 || gsc[g] != 1f) return true;
        return placeX != 0.5f || placeY != 0.5f;
    }

    /** The user's layout for the present screen key. */
    private void load() {
        for (int g = 0; g < GROUPS; g++) {
            // Stored as "dx dy scale" under group<g>@<key>, one entry per screen key.
            String[] f = prefs(getContext()).getString("group" + g + "@" + screenKey, "0 0 1").split(" ");
            try {
                gdx[g] = Float.parseFloat(f[0]);
                gdy[g] = Float.parseFloat(f[1]);
                gsc[g] = Float.parseFloat(f[2]);
            } catch (RuntimeException e) {
                gdx[g] = 0; gdy[g] = 0; gsc[g] = 1f;
            }
        }
        String[] place = prefs(getContext()).getString("picture@" + screenKey, "0.5 0.5").split(" ");
        try {
            placeX = Float.parseFloat(place[0]);
            placeY = Float.parseFloat(place[1]);
        } catch (RuntimeException e) {
            placeX = 0.5f;
            placeY = 0.5f;
        }
    }

    private void saveLayout() {
        SharedPreferences.Editor edit =
                prefs(getContext()).edit();
        for (int g = 0; g < GROUPS; g++)
            edit.putString("group" + g + "@" + screenKey,
                    gdx[g] + " " + gdy[g] + " " + gsc[g]);
        edit.putString("picture@" + screenKey, placeX+" "+placeY).commit();
    }

    private void relayout() { layout(getWidth(), getHeight()); }

    /** Where the picture sits, 0 at the top and 1 at the bottom of the free space. */
    float picturePosition() { return placeY; }

    /**
     * Put the picture at a position and keep it there. 0 is the top,
     * 0.5 the middle and 1 the bottom of the free space.
     */
    void setPicturePosition(float y) {
        // The key exists only after the first layout with a real size; before that the call does
        // nothing.
        if (screenKey==null) return;
        // Clamped to 0..1. Only the vertical position changes; placeX keeps its value.
        placeY=Math.max(0, Math.min(1, y));
        relayout();
        saveLayout();
        Native.note(String.format(Locale.ROOT,
                "picture placed at y %.2f of the free space on screen %s",
                placeY, screenKey));
    }

    /** In edit mode: the controls and picture can be dragged and scaled. */
    boolean editing() { return editing; }

    /** Open the layout editor. */
    void startEditLayout() {
        if (editing) return;
        if (screenKey==null) return;
        if (onEditStart != null) onEditStart.run();
        editing = true;
        // The editor always shows the controls, even if the user hid them or a pad is connected.
        // apply() then stops the core from folding touches into them while editing.
        shown = true;
        gamepad = false;
        Native.note("on-screen controls: the layout editor is open (screen " + screenKey + ")");
        apply();
    }

    /** Leave the editor and store what was set. */
    private void endEditLayout() {
        // Editing must be off before relayout, so that the layout is logged and apply() hands
        // touches back to the core.
        editing = false;
        dragG = -1;
        dragId = -1;
        pinchId = -1;
        saveLayout();
        relayout();
        if (onEditEnd != null) onEditEnd.run();
    }

    private void resetLayout() {
        Arrays.fill(gdx, 0f);
        Arrays.fill(gdy, 0f);
        Arrays.fill(gsc, 1f);
        placeY = 0.5f;
        placeX = 0.5f;
        relayout();
        saveLayout();
    }

    /** The picture position rows of the settings sheet. */
    void layoutRows(Context c, LinearLayout box) {
        TextView heading = new TextView(c);
        heading.setText("Picture position (this screen)");
        RadioGroup where = new RadioGroup(c);
        where.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {"Top", "Centre", "Bottom"};
        float[] at = {0f, 0.5f, 1f};
        for (int n = 0; n < 3; n++) {
            RadioButton pick = new RadioButton(c);
            pick.setText(names[n]);
            pick.setId(View.generateViewId());
            where.addView(pick);
            // The button is checked before its listener is attached, so building the sheet does
            // not move the picture.
            if (Math.abs(placeY - at[n]) < 0.01f) pick.setChecked(true);
            float y = at[n];
            pick.setOnCheckedChangeListener((b, checked) -> {
                if (checked) setPicturePosition(y);
            });
        }
        Button edit = new Button(c);
        edit.setText("Edit the controls layout\u2026");
        edit.setOnClickListener(v -> startEditLayout());
        box.addView(heading);
        box.addView(where);
        box.addView(edit);
    }

    /** Hit test and drag/pinch while editing. */
    private boolean editTouch(MotionEvent e) {
        int action = e.getActionMasked();
        int i = e.getActionIndex();
        int id = e.getPointerId(i);
        float x = e.getX(i);
        float y = e.getY(i);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The top band: placement presets, reset, done.
                for (int n = 0; n < tool.length; n++) {
                    if (tool[n] != null && tool[n].contains(x, y)) {
                        toolTap(n);
                        return true;
                    }
                }
                dragG = -1;
                // A hit slop of 10 units surrounds each group box. Groups are tried in order and
                // the first hit wins; the picture is taken only when no group was hit.
                float r = unit() * 10f;
                for (int g = 0; g < GROUPS; g++) {
                    if (gbox[g] == null) continue;
                    if (x >= gbox[g].left - r && x <= gbox[g].right + r
                            && y >= gbox[g].top - r && y <= gbox[g].bottom + r) {
                        dragG = g;
                        break;
                    }
                }
                if (dragG < 0 && x >= picX * getWidth() && x <= (picX + picW) * getWidth()
                        && y >= picY * getHeight() && y <= (picY + picH) * getHeight())
                    dragG = GROUPS;
                // The pointer is tracked even when nothing was hit; its moves then do nothing
                // until it lifts.
                dragId = id;
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int m = e.findPointerIndex(dragId);
                if (dragG < 0 || m < 0) return true;
                float nx = e.getX(m);
                float ny = e.getY(m);
                float u = unit();
                // A second finger on the dragged control resizes it, relative
                // to its size when the pinch started.
                if (pinchId >= 0) {
                    int p = e.findPointerIndex(pinchId);
                    // A zero starting spread would divide by zero, so such a pinch leaves the
                    // scale alone.
                    if (p >= 0 && pinchD0 > 0f) {
                        float d = (float) Math.hypot(nx - e.getX(p), ny - e.getY(p));
                        // The scale follows the finger spread relative to the spread and scale at
                        // the pinch start, held to 0.5..2.
                        gsc[dragG] = Math.max(0.5f, Math.min(2f, pinchS0 * d / pinchD0));
                    }
                } else if (dragG < GROUPS) {
                    // The offset is stored in units, matching what groups() applies.
                    gdx[dragG] += (nx - lastX) / u;
                    gdy[dragG] += (ny - lastY) / u;
                } else {
                    float canX = getWidth() * (1f - picW);
                    float canY = getHeight() * (1f - picH);
                    // The drag moves by its share of the free space: with 480 px free, 48 px of
                    // drag moves the picture 0.1. An axis with 1 px or less free stays put, which
                    // also avoids dividing by zero.
                    if (canX > 1f) placeX = snap(placeX + (nx - lastX) / canX);
                    if (canY > 1f) placeY = snap(placeY + (ny - lastY) / canY);
                }
                lastX = nx;
                lastY = ny;
                relayout();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch resizes groups only; the picture has no scale. The starting spread is
                // measured from the dragging finger.
                if (dragG >= 0 && dragG < GROUPS && pinchId < 0) {
                    int p = e.findPointerIndex(dragId);
                    if (p < 0) return true;
                    pinchId = id;
                    pinchD0 = (float) Math.hypot(x - e.getX(p), y - e.getY(p));
                    pinchS0 = gsc[dragG];
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the pinch finger returns to a plain drag; lifting the dragging finger
                // ends the whole gesture.
                if (id == pinchId) pinchId = -1;
                else if (id == dragId) {
                    dragG = -1;
                    dragId = -1;
                    pinchId = -1;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragG == GROUPS) {
                    // A value within 0.06 of 0, 0.5 or 1 snaps there exactly, so the matching
                    // preset lights up.
                    placeX = snapEnd(placeX);
                    placeY = snapEnd(placeY);
                    relayout();
                }
                dragG = -1;
                dragId = -1;
                pinchId = -1;
                // Every finished gesture is stored at once.
                saveLayout();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private static float snap(float f) { return Math.max(0f, Math.min(1f, f)); }

    /** A drag settling near an end or the centre snaps to it exactly. */
    private static float snapEnd(float f) {
        float[] pts = {0f, 0.5f, 1f};
        for (int n = 0; n < pts.length; n++) {
            if (Math.abs(f - pts[n]) < 0.06f) return pts[n];
        }
        return f;
    }

    /** A tap on one of the editor's own buttons above the picture. */
    private void toolTap(int n) {
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // These indices follow TOOL: 0 to 2 set the vertical position to 0, 0.5 or 1, 3 resets and
        // 4 closes the editor.
        if (n <= 2) {
            placeY = n * 0.5f;
            relayout();
            saveLayout();
        } else if (n == 3) {
            resetLayout();
        } else {
            endEditLayout();
            Native.note("on-screen controls: layout kept for screen " + screenKey
                    + (custom() ? "" : " (the automatic one)"));
        }
        invalidate();
    }

    /** Forward a touch to the core, as fractions of the view. */
    private void send(int action, int id, float x, float y) {
        if (input) Native.touch(action, id, x / getWidth(), y / getHeight());
    }

    /** True if (x, y) is on the always-visible toggle handle. */
    private boolean onToggle(float x, float y) {
        // The hit area is 1.6 times the drawn radius. Without an accepted layout there is no
        // handle to hit.
        float dx = x - tx, dy = y - ty, big = tr * 1.6f;
        return available && dx * dx + dy * dy <= big * big;
    }

    // A down on the handle: a tap toggles the controls, a 600 ms hold
    // opens the settings instead.
    private int toggleId = -1;
    private boolean toggleLong;
    private final Runnable longPress = () -> {
        toggleLong = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        settings();
    };

    private void settings() {
        if (openSettings != null) openSettings.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (editing) return editTouch(e);
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex(), id = e.getPointerId(i);
                // Only one pointer holds the handle at a time; a second finger on it goes to the
                // core like any other touch.
                if (toggleId < 0 && onToggle(e.getX(i), e.getY(i))) {
                    toggleId = id;
                    toggleLong = false;
                    postDelayed(longPress, 600);
                    if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    return true;  // reserved for the tap or hold; never a control
                }
                // Touches are sent whether or not the controls are active; apply() has already
                // told the core whether to fold them into controls.
                send(action, id, e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = e.getActionIndex(), id = e.getPointerId(i);
                if (id == toggleId) {
                    toggleId = -1;
                    removeCallbacks(longPress);
                    // A hold that already opened the settings, or a release off the handle, does
                    // not toggle.
                    if (!toggleLong && onToggle(e.getX(i), e.getY(i))) toggle();
                    return true;
                }
                send(action, id, e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < e.getPointerCount(); i++) {
                    // The finger on the handle never reaches the core.
                    if (e.getPointerId(i) != toggleId)
                        send(action, e.getPointerId(i), e.getX(i), e.getY(i));
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                toggleId = -1;
                removeCallbacks(longPress);
                // A cancel ends every pointer, so it goes out with id 0 and no position.
                send(action, 0, 0, 0);
                break;
            default:
                return true;
        }
        // This reads back what the core made of the touch, for haptics and drawing.
        poll();
        return true;
    }

    private final long[] pressed = new long[MAX];
    private final long[] prev = new long[MAX];
    private final float[] sticks = new float[4];

    /**
     * Read the held buttons and stick positions back from the core;
     * vibrate on a new press and redraw on any change.
     */
    private void poll() {
        if (!active()) return;
        boolean redraw = false;
        boolean press = false;
        // The old stick values are kept before the call, which overwrites sticks in place.
        float l0 = sticks[0], l1 = sticks[1], r0 = sticks[2], r1 = sticks[3];
        Native.touchControlsState(pressed, sticks);
        if (l0 != sticks[0] || l1 != sticks[1]
                || r0 != sticks[2] || r1 != sticks[3]) redraw = true;
        for (int i = 0; i < count; i++) {
            if (pressed[i] != prev[i]) redraw = true;
            // Vibration fires only for bits newly set, not for ones held or released.
            if ((pressed[i] & ~prev[i]) != 0) press = true;
            prev[i] = pressed[i];
        }
        if (press && haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (redraw) invalidate();
    }

    /** Alpha for a fraction, scaled by the opacity setting. */
    private int alpha(float fraction) {
        return Math.max(0, Math.min(255, Math.round(255 * fraction * opacity)));
    }

    /** Always visible handle: toggles the controls show/hidden. */
    private float tr, tx, ty;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    @Override
    protected void onDraw(Canvas c) {
        // Without a layout accepted by the core, not even the handle is drawn.
        if (!available) return;
        float dp = getResources().getDisplayMetrics().density;
        line.setStrokeWidth(Math.max(1.5f, 1.6f * dp));
        if (editing) {
            drawControls(c);
            drawEditor(c, dp);
            return;
        }
        // The toggle handle is always present; the controls beneath it
        // only when they are active (no controller, shown)
        boolean show = active();
        float ka = show ? 1f : 0.7f;
        // 89.25 is 35 % of 255. The whole handle is dimmed to 70 % while the controls are hidden.
        fill.setColor(Color.argb(Math.round(89.25f * ka), 0, 0, 0));
        c.drawCircle(tx, ty, tr, fill);
        line.setColor(Color.argb(Math.round(204 * ka), 255, 255, 255));
        c.drawCircle(tx, ty, tr, line);
        // A small screen icon, struck through while the controls are hidden.
        rect.set(tx - tr * 0.6f, ty - tr * 0.3f,
                 tx + tr * 0.6f, ty + tr * 0.35f);
        c.drawRoundRect(rect, tr * 0.3f, tr * 0.3f, line);
        if (!show)
            c.drawLine(tx - tr * 0.65f, ty + tr * 0.65f,
                    tx + tr * 0.65f, ty - tr * 0.65f, line);
        // Translucent controls over the game.
        if (!show) return;
        drawControls(c);
    }

    private void drawControls(Canvas c) {
        for (int i = 0; i < count; i++) {
            boolean down = pressed[i] != 0;
            fill.setColor(down ? Color.argb(alpha(0.55f), 255, 255, 255)
                    : Color.argb(alpha(0.35f), 0, 0, 0));
            line.setColor(Color.argb(alpha(0.9f), 255, 255, 255));
            if (kind[i] == STICK) drawStick(c, i);
            else if (kind[i] == DPAD) drawDpad(c, i);
            else {
                if (shape[i] == SHAPE_SHOULDER) {
                    rect.set(cx[i] - radii[i], cy[i] - radii[i] * 0.62f,
                            cx[i] + radii[i], cy[i] + radii[i] * 0.62f);
                    c.drawRoundRect(rect, radii[i] * 0.5f, radii[i] * 0.5f, fill);
                    c.drawRoundRect(rect, radii[i] * 0.5f, radii[i] * 0.5f, line);
                } else {
                    c.drawCircle(cx[i], cy[i], radii[i], fill);
                    c.drawCircle(cx[i], cy[i], radii[i], line);
                }
                text.setColor(down ? Color.argb(alpha(1f), 0, 0, 0)
                        : Color.argb(alpha(1f), 255, 255, 255));
                // Labels longer than one character get a smaller size so they fit inside the
                // button.
                text.setTextSize(radii[i] * (label[i].length() > 1 ? 0.72f : 0.95f));
                c.drawText(label[i], cx[i],
                        cy[i] - (text.descent() + text.ascent()) / 2f, text);
            }
        }
    }

    /** Edit mode: picture frame, group boxes and the tool row above. */
    private void drawEditor(Canvas c, float dp) {
        int width = getWidth();
        int height = getHeight();
        float u = unit();
        // Picture frame, filled while it is dragged.
        line.setColor(Color.argb(200, 255, 210, 60));
        rect.set(picX * width, picY * height,
                (picX + picW) * width, (picY + picH) * height);
        if (dragG == GROUPS) {
            fill.setColor(Color.argb(50, 255, 210, 60));
            c.drawRect(rect, fill);
        }
        c.drawRect(rect, line);
        // Group boxes, the one being dragged highlighted.
        for (int g = 0; g < GROUPS; g++) {
            if (gbox[g] == null) continue;
            line.setColor(g == dragG ? Color.argb(255, 255, 210, 60) : Color.argb(160, 255, 255, 255));
            rect.set(gbox[g]);
            rect.inset(-4 * u, -4 * u);
            if (g == dragG) {
                fill.setColor(Color.argb(60, 255, 210, 60));
                c.drawRoundRect(rect, 8 * u, 8 * u, fill);
            }
            c.drawRoundRect(rect, 8 * u, 8 * u, line);
        }
        // Tool row across the top (Top / Centre / Bottom, Reset, Done).
        float w = 74f * u;
        float h = 34f * u;
        float gap = 8f * u;
        float total = TOOL.length * w + (TOOL.length - 1) * gap;
        // Example: at 3 px a unit, five 222 px buttons with 24 px gaps take 1206 px, centred in
        // the view.
        float bx = (width - total) / 2f;
        float by = 14f * u;
        text.setTextSize(15f * u);
        for (int n = 0; n < TOOL.length; n++) {
            if (tool[n] == null) tool[n] = new RectF();
            tool[n].set(bx, by, bx + w, by + h);
            // The live position is lit among the three presets.
            boolean live = n <= 2 && Math.abs(placeY - n * 0.5f) < 0.01f;
            fill.setColor(n == 4 ? Color.argb(230, 255, 210, 60)
                    : (live ? Color.argb(230, 255, 255, 255)
                    : Color.argb(200, 40, 40, 40)));
            c.drawRoundRect(tool[n], 8 * u, 8 * u, fill);
            line.setColor(Color.argb(220, 255, 255, 255));
            c.drawRoundRect(tool[n], 8 * u, 8 * u, line);
            text.setColor(n == 4 || live ? Color.BLACK : Color.WHITE);
            c.drawText(TOOL[n], tool[n].centerX(),
                    tool[n].centerY() - (text.descent() + text.ascent()) / 2f, text);
            bx += w + gap;
        }
        text.setTextSize(13f * u);
        text.setColor(Color.argb(230, 255, 255, 255));
        String hint;
        if (dragG >= 0 && dragG < GROUPS) {
            hint = GROUP_NAME[dragG] + ": drag to move, a second finger "
                    + "to resize (" + Math.round(gsc[dragG] * 100f) + " %)";
        } else if (dragG == GROUPS) {
            hint = "picture: drag into the black bars";
        } else {
            hint = "Drag a control or the picture; pinch a control to resize it";
        }
        c.drawText(hint, width / 2f, by + h + 22f * u, text);
    }

    private void drawStick(Canvas c, int i) {
        float dx = sticks[stick[i] * 2];
        float dy = sticks[stick[i] * 2 + 1];
        boolean held = dx != 0 || dy != 0;
        // base ring
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        c.drawCircle(cx[i], cy[i], radii[i], fill);
        c.drawCircle(cx[i], cy[i], radii[i], line);
        // knob, offset within the base by the touched direction
        float k = radii[i] * 0.55f;
        float kx = cx[i] + dx * k;
        float ky = cy[i] - dy * k;    // dy is up-positive, drawing is down
        fill.setColor(held ? Color.argb(alpha(0.6f), 255, 255, 255)
                : Color.argb(alpha(0.4f), 90, 90, 90));
        c.drawCircle(kx, ky, radii[i] * 0.45f, fill);
        c.drawCircle(kx, ky, radii[i] * 0.45f, line);
    }

    private void drawDpad(Canvas c, int i) {
        float x = cx[i], y = cy[i], rr = radii[i];
        float arm = rr * 0.36f;
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        c.drawCircle(x, y, rr, fill);
        c.drawCircle(x, y, rr, line);
        // This order must match the rotation count below: 0 up, 1 right, 2 down, 3 left.
        long[] dirs = {UP, RIGHT, DOWN, LEFT};
        // Four triangles around the centre, the held ones filled.
        for (int n = 0; n < 4; n++) {
            boolean held = (pressed[i] & dirs[n]) != 0;
            path.reset();
            // Triangle pointing up, rotated into the four directions.
            float[] ax = {0, -rr * 0.82f, arm, -rr * 0.38f, -arm, -rr * 0.38f};
            for (int k = 0; k < ax.length; k += 2) {
                float px = ax[k], py = ax[k + 1];
                for (int r2 = 0; r2 < n; r2++) {
                    // On screen y points down, so (x, y) to (-y, x) turns clockwise: the up
                    // triangle becomes right, then down, then left.
                    float t = px; px = -py; py = t;   // rotate clockwise
                }
                if (k == 0) path.moveTo(x + px, y + py);
                else path.lineTo(x + px, y + py);
            }
            path.close();
            fill.setColor(Color.argb(alpha(held ? 0.9f : 0.35f), 255, 255, 255));
            c.drawPath(path, fill);
        }
    }

    /** The body of the host settings sheet: the style sliders and resets. */
    void controlRows(Context ctx, LinearLayout box) {
        TextView ol = new TextView(ctx);
        TextView sl = new TextView(ctx);
        SeekBar os = new SeekBar(ctx);
        SeekBar ss = new SeekBar(ctx);
        CheckBox hb = new CheckBox(ctx);
        CheckBox lb = new CheckBox(ctx);
        // Progress 0..90 maps to 10..100 % opacity and, on the size bar, to 60..150 %.
        os.setMax(90);
        os.setProgress(Math.round(opacity * 100) - 10);
        ss.setMax(90);
        ss.setProgress(Math.round(scale * 100) - 60);
        hb.setText("Vibrate on press");
        hb.setChecked(haptics);
        lb.setText("Show the log over the game");
        lb.setChecked(showLog(ctx));
        Runnable labels = () -> {
            ol.setText("Opacity " + (os.getProgress() + 10) + " %");
            sl.setText("Size " + (ss.getProgress() + 60) + " %");
        };
        labels.run();
        SeekBar.OnSeekBarChangeListener live = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar b, int v, boolean fromUser) {
                labels.run();
                opacity = (os.getProgress() + 10) / 100f;
                float ns = (ss.getProgress() + 60) / 100f;
                // Only a size change needs a new layout; opacity just redraws.
                if (ns != scale) {
                    scale = ns;
                    layout(getWidth(), getHeight());
                }
                invalidate();
                save();
            }
            @Override
            public void onStartTrackingTouch(SeekBar b) {}
            @Override
            public void onStopTrackingTouch(SeekBar b) {}
        };
        os.setOnSeekBarChangeListener(live);
        ss.setOnSeekBarChangeListener(live);
        hb.setOnCheckedChangeListener((b, ok) -> { haptics = ok; save(); });
        lb.setOnCheckedChangeListener((b, ok) ->
                prefs(getContext()).edit().putBoolean("log", ok).commit());
        Button reset = new Button(ctx);
        reset.setText("Reset the controls");
        // Progress 50 and 40 give 60 % opacity and 100 % size, the stored defaults. Each changed
        // progress runs the listener, which stores it.
        reset.setOnClickListener(v -> { os.setProgress(50); ss.setProgress(40); hb.setChecked(true); });
        box.addView(ol);
        box.addView(os);
        box.addView(sl);
        box.addView(ss);
        box.addView(hb);
        box.addView(lb);
        box.addView(reset);
        layoutRows(ctx, box);
    }

    static boolean showLog(Context c) { return prefs(c).getBoolean("log", false); }

    private void save() {
        prefs(getContext()).edit()
                .putFloat("opacity", opacity)
                .putFloat("scale", scale)
                .putBoolean("haptics", haptics)
                .commit();
    }

    private final boolean input;
    Runnable onEditStart;
    Runnable onEditEnd;
    Runnable openSettings;
}

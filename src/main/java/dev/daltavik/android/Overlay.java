package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Text drawn over the game: frame rate and frame time, a throttle dot, GPU time a frame,
 * the CPU clock caps against the hardware's maximum, battery temperature and level, and the
 * game's and the phone's memory. Each item has its own toggle in the menu.
 */
final class Overlay {

    private final Context ctx;
    private final PowerManager power;
    /** Null if Activity Manager is unreachable. */
    private final ActivityManager am;

    /** Current throttle level: 0 green, 1 yellow, 2 red, -1 unknown. */
    private int level = -1;
    /** Level at the time of the last logged change — and when that was. */
    private int noted = -2;
    private long notedAt;
    /** Battery level in percent, -1 until read. */
    private int batLevel = -1;
    private float batTemp = Float.NaN;
    private boolean charging;

    /** A cpufreq policy: its directory, core count, hardware maximum and current cap. */
    private static final class Cluster {

        long maxKHz;
        long capKHz;
        int cores;
        String dir;
    }

    /**
     * Null until the first readCpu(), which fills it once.
     */
    private List<Cluster> clusters;

    private static final int GREEN = 0xFF4CAF50;
    private static final int YELLOW = 0xFFFFC107;
    private static final int RED = 0xFFF44336;
    private static final int[] DOT = {GREEN, YELLOW, RED};

    /** Tick counter and the latest thermal readings. */
    private int ticks;
    private int thermal = -1;
    private float headroom = Float.NaN;

    /** Frame rate data filled in by {@link Native#fps}. */
    private final float[] rate = new float[6];

    /** Toggles in the menu, by this order. */
    static final String[][] ITEMS = {
            {"fps", "Frame rate and frame time"},
            {"throttle", "Throttle dot (green / yellow / red)"},
            {"gpu", "GPU time a frame"},
            {"cpu", "CPU clock caps"},
            {"battery", "Battery temperature and level"},
            {"memory", "Memory: the game's and the phone's"}
    };

    /**
     * Adds the master switch and the item checkboxes to {@code box}; the items are enabled
     * only while the switch is on.
     */
    static void rows(Context ctx, LinearLayout box, String note) {
        CheckBox master = new CheckBox(ctx);
        master.setText("Show the overlay over the game" + (note != null ? note : ""));
        master.setChecked(Prefs.overlay(ctx));
        box.addView(master);
        List<CheckBox> items = new ArrayList<>();
        // 24 dp in pixels: at density 2.75 this is 66.
        int indent = Math.round(24 * ctx.getResources().getDisplayMetrics().density);
        for (String[] it : ITEMS) {
            CheckBox c = new CheckBox(ctx);
            c.setText(it[1]);
            c.setChecked(Prefs.overlayItem(ctx, it[0]));
            // Items start disabled when the master switch is off, matching its listener below.
            c.setEnabled(master.isChecked());
            // saved on the tap; tick() reads it on its next call
            c.setOnCheckedChangeListener((b, v) -> Prefs.overlayItem(ctx, it[0], v));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = indent;
            box.addView(c, lp);
            items.add(c);
        }
        master.setOnCheckedChangeListener((b, v) -> {
            Prefs.overlay(ctx, v);
            for (CheckBox c : items) {
                c.setEnabled(v);
            }
        });
    }

    Overlay(Context ctx) {
        this.ctx = ctx;
        power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The game's resident memory, -1 if unreadable — see {@link MemText#vmRss}. */
    private volatile long rss = -1;
    /** The phone's available and total memory, and the system's low-memory flag. */
    private volatile long memAvail;
    private volatile long memTotal;
    private volatile boolean memLow;
    /** Reused reader task. */
    private final Runnable readMem = this::readMemory;
    /** One reader thread for the whole process, so two readings never overlap. */
    private static ExecutorService memThread;

    /**
     * Runs only on memThread. That keeps the shared memInfo used by one thread at a time. The
     * volatile fields hand the results to the thread calling tick().
     */
    private void readMemory() {
        try {
            rss = MemText.vmRss(new String(
                    Files.readAllBytes(new File("/proc/self/status").toPath()),
                    StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException ignored) {
            rss = -1;
        }
        if (am == null) {
            return;
        }
        // memTotal is written last. tick() shows memory only once memTotal > 0, and since these
        // fields are volatile, memAvail and memLow are already set by then.
        am.getMemoryInfo(memInfo);
        memAvail = memInfo.availMem;
        memLow = memInfo.lowMemory;
        memTotal = memInfo.totalMem;
    }

    /** Queues a memory reading every fourth tick, or on each tick until the first one lands. */
    private void askMemory() {
        // Ticks start at 1 because tick() increments first, so the first call reads at once; after
        // that only ticks 1, 5, 9 and so on read. Until a reading sets memTotal, every tick asks
        // again.
        if (ticks % 4 != 1 && memTotal > 0) {
            return;
        }
        synchronized (Overlay.class) {
            if (memThread == null) {
                // Created lazily under the class lock so that every Overlay shares one thread.
                // Daemon, so it never keeps the process alive.
                memThread = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "overlay-mem");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
        memThread.execute(readMem);
    }

    /** Reused by readMemory on the memory thread. */
    private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

    /**
     * trim() removes the trailing newline of sysfs and procfs values. Returns -1 if the file is
     * missing or does not parse.
     */
    private static long readLong(File f) {
        try {
            return Long.parseLong(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private void findClusters() {
        // Set to an empty list before any early return, so readCpu() does not scan the directory
        // again on every tick when nothing usable exists.
        clusters = new ArrayList<>();
        File[] pols = new File("/sys/devices/system/cpu/cpufreq")
                .listFiles((d, n) -> n.startsWith("policy"));
        if (pols == null || pols.length == 0) {
            return;
        }
        for (File p : pols) {
            Cluster c = new Cluster();
            c.dir = p.getPath();
            c.maxKHz = readLong(new File(p, "cpuinfo_max_freq"));
            try {
                c.cores = new String(Files.readAllBytes(new File(p, "related_cpus").toPath()),
                        StandardCharsets.US_ASCII).trim().split("\\s+").length;
            } catch (IOException | RuntimeException e) {
                // Falls back to one core if related_cpus is unreadable.
                c.cores = 1;
            }
            // Policies without a readable maximum are dropped, so mainCap() and the caps lines
            // never divide by zero or by -1.
            if (c.maxKHz > 0) {
                clusters.add(c);
            }
        }
        // clusters with more cores first; among equals, the lower maximum first
        clusters.sort((a, b) -> a.cores != b.cores ? b.cores - a.cores
                : Long.compare(a.maxKHz, b.maxKHz));
    }

    private void readCpu() {
        if (clusters == null) {
            findClusters();
        }
        for (Cluster c : clusters) {
            c.capKHz = readLong(new File(c.dir, "scaling_max_freq"));
        }
    }

    private void readThermal() {
        thermal = power != null ? power.getCurrentThermalStatus() : -1;
        if (power != null && ticks % 4 == 1) {
            // Forecast ten seconds ahead, read only every fourth tick. It stays NaN when the
            // device gives no estimate.
            headroom = power.getThermalHeadroom(10);
        }
    }

    /** Refreshed every fourth tick, or on each tick until the first reading. */
    private void readBattery() {
        if (ticks % 4 != 1 && batLevel >= 0) {
            return;
        }
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent b = ctx.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b == null) {
            return;
        }
        int lvl = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Scaled to percent: level 45 on scale 50 gives 90.
        batLevel = lvl >= 0 && scale > 0 ? lvl * 100 / scale : -1;
        // The extra is in tenths of a degree: 372 becomes 37.2 °C.
        batTemp = temp != Integer.MIN_VALUE ? temp / 10f : Float.NaN;
        // Plugged in counts as charging even when the status says otherwise.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Cap of the first cluster as a fraction of its maximum, NaN if unknown. */
    private float mainCap() {
        // For example, a 1 800 000 kHz cap on a 2 400 000 kHz maximum gives 0.75, which is yellow.
        return clusters == null || clusters.isEmpty() || clusters.get(0).capKHz <= 0 ? Float.NaN
                : (float) clusters.get(0).capKHz / clusters.get(0).maxKHz;
    }

    /** 0 green, 1 yellow, 2 red, -1 nothing is known. */
    private int level() {
        float cap = mainCap();
        // Comparisons with NaN are false, so an unknown source never raises the level; only all
        // three unknown gives -1.
        if (thermal < 0 && Float.isNaN(headroom) && Float.isNaN(cap)) {
            return -1;
        }
        // A headroom of 1.0 means the device expects severe throttling.
        if (thermal >= PowerManager.THERMAL_STATUS_MODERATE || headroom >= 1f || cap < 0.65f) {
            return 2;
        }
        return thermal >= PowerManager.THERMAL_STATUS_LIGHT || headroom >= 0.85f || cap < 0.85f ? 1 : 0;
    }

    /** Appends {@code l} on a new line, unless {@code s} is still empty. */
    private static void line(SpannableStringBuilder s, String l) {
        s.append(s.length() > 0 ? "\n" : "").append(l);
    }

    /** One line per capped cluster, in GHz; "CPU cap ?" if none is readable. */
    private void caps(SpannableStringBuilder s) {
        int k = 0;
        for (Cluster c : clusters) {
            if (c.capKHz <= 0) {
                continue;
            }
            // Only the first printed line carries the "CPU " label.
            line(s, (k++ == 0 ? "CPU " : "")
                    + String.format(Locale.ROOT, "%.1f/%.1f", c.capKHz / 1e6, c.maxKHz / 1e6));
        }
        if (k == 0) {
            line(s, "CPU cap ?");
        } else {
            // One " GHz" after the last line covers every cluster line. For example, 1800000 kHz
            // shows as 1.8.
            s.append(" GHz");
        }
    }

    /** Builds the overlay text, or null when every item is off. */
    CharSequence tick() {
        ticks++;
        // each item has its own toggle in the menu
        boolean fps = Prefs.overlayItem(ctx, "fps");
        boolean dot = Prefs.overlayItem(ctx, "throttle");
        boolean gpu = Prefs.overlayItem(ctx, "gpu");
        boolean cpu = Prefs.overlayItem(ctx, "cpu");
        boolean bat = Prefs.overlayItem(ctx, "battery");
        boolean mem = Prefs.overlayItem(ctx, "memory");
        if (!fps && !dot && !gpu && !cpu && !bat && !mem) {
            return null;
        }
        if (mem) {
            askMemory();
        }
        if (dot || cpu) {
            readCpu();
        }
        if (dot) {
            readThermal();
            level = level();
            note();
        }
        if (bat) {
            readBattery();
        }
        // Native.fps is called only when a line needs it. live is false when it returns false or
        // when neither fps nor gpu is on.
        boolean live = (fps || gpu) && Native.fps(rate);

        SpannableStringBuilder s = new SpannableStringBuilder();
        if (dot) {
            s.append("\u25cf");
            // Colours just the dot, the last character appended. Level -1 is grey, because DOT has
            // no entry for it.
            s.setSpan(new ForegroundColorSpan(level >= 0 ? DOT[level] : Color.GRAY),
                    s.length() - 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new RelativeSizeSpan(1.3f), s.length() - 1, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (fps) {
                s.append(" ");
            }
        }
        if (fps) {
            if (!live) {
                s.append("-- fps");
            } else if (rate[3] == 1f || rate[3] == 2f) {
                s.append(String.format(Locale.ROOT, "%.0f\u2192%.0f fps", rate[0], rate[1]));
            } else {
                s.append(String.format(Locale.ROOT, "%.0f fps", rate[0]));
            }
        }
        if (fps && live) {
            line(s, String.format(Locale.ROOT, "%.1f ms", rate[2]));
        }
        if (fps && (rate[3] == 1f || rate[3] == 2f)) {
            line(s, "LSFG");
        }
        if (fps && rate[3] < 0) {
            line(s, "no LSFG");
        }
        if (gpu && live && rate[5] >= 0) {
            line(s, String.format(Locale.ROOT, "GPU %.1f ms", rate[5]));
        }
        if (cpu) {
            caps(s);
        }
        if (bat && batLevel >= 0) {
            line(s, (Float.isNaN(batTemp) ? "" : String.format(Locale.ROOT, "%.0f\u00b0C ", batTemp))
                    + batLevel + (charging ? "% \u26a1\ufe0e" : "%"));
        }
        if (mem && memTotal > 0) {
            line(s, MemText.app(rss));
            line(s, MemText.system(memTotal, memAvail));
            if (memLow) {
                s.append(" low");
                // Covers the three letters of "low", which are the last characters appended.
                s.setSpan(new ForegroundColorSpan(RED), s.length() - 3, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    /** Logs a change of the throttle level, at most once every ten seconds. */
    private void note() {
        long now = SystemClock.elapsedRealtime();
        // Logs only a change. A change within ten seconds of the last log waits for a later tick
        // that still differs. noted starts at -2, so the first level, even -1, is logged.
        if (level == noted || now - notedAt < 10_000) {
            return;
        }
        noted = level;
        notedAt = now;
        StringBuilder caps = new StringBuilder();
        if (clusters != null) {
            for (Cluster c : clusters) {
                // Caps and maxima are printed in MHz.
                caps.append(' ').append(c.capKHz / 1000).append('/')
                        .append(c.maxKHz / 1000);
            }
        }
        Native.note(String.format(Locale.ROOT,
                "[overlay] throttle %s: thermal status %d, headroom %.2f, CPU caps (MHz)%s",
                level < 0 ? "unknown" : new String[] {"green", "yellow", "red"}[level],
                thermal, headroom, caps.length() > 0 ? caps : " unreadable"));
    }

}

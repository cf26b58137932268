/*
 * Builds a full-screen surface with a status line and touch controls, loads the native host for
 * the first profile's title, opens a per-run log and writes the device identity into it. When the
 * surface first appears and the host has the self-test, the test runs for FRAMES frames on its own
 * thread. The verdict is then posted back to the main thread. Later surface events only pass the
 * current surface, or null on destroy, to the native side. Back writes a note to the log,
 * finishes, and ends the process shortly after.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** On-device graphics self-test (`nxhost_vk_selftest`) run on this screen's surface; the result
 *  and the device identity go to a per-run log. */
public final class SelftestActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * At about 60 frames per second, 600 frames gives the ten seconds shown to the user.
     */
    private static final int FRAMES = 600;  // ~10 s
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    /**
     * Set when the test thread starts, so a recreated surface is handed over instead of starting a
     * second run.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Native.load(Profile.first().titleId); // the host must be loaded before its symbols are probed

        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setShadowLayer(4f, 0, 0, Color.BLACK);
        status.setTextSize(20f);
        status.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status.setPadding(24, 48, 24, 24);
        root.addView(status);
        root.addView(new TouchControls(this, Native.hasInput()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The name carries the local start time to the second, so each run gets its own file
        // unless two start within the same second.
        File log = new File(LogProvider.dir(this),
                "selftest-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
        // A nonzero return skips the identity note and the self-test check, leaving the failure
        // text on screen.
        if (Native.openLog(log.getPath()) != 0) {
            status.setText("FAIL: cannot open the log " + log);
            return;
        }
        // Device identity for this run's log.
        Native.note("graphics selftest: daltavik 0.1-bringup (bfc32425f3d2); device " + Build.MANUFACTURER + " "
                + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0]);
        // A host without the self-test symbol gets a plain failure message instead of a call.
        status.setText(Native.hasSelftest()
                ? "Graphics self-test: waiting for the surface"
                : "FAIL: this host has no nxhost_vk_selftest");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without the self-test symbol, or once a run is under way, the surface is only handed to
        // the host.
        if (running || !Native.hasSelftest()) { Native.setSurface(holder.getSurface()); return; }
        running = true;
        status.setText("Graphics self-test running (" + FRAMES + " frames, about 10 s)");
        // The native call blocks for the whole run, so it runs off the main thread on a thread
        // with a 1 MiB stack (1L << 20).
        new Thread(null, () -> {
            int rc = Native.selftest(holder.getSurface(), FRAMES);
            ui.post(() -> {
                status.setTextColor(rc == 0 ? Color.GREEN : Color.RED);
                status.setText((rc == 0 ? "PASS" : "FAIL") + " (return code " + rc + ")"
                        + "\nBack to return; Share log sends this run's log.");
            });
        }, "nxselftest", 1L << 20).start();
    }

    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
        if (running) Native.setSurface(h.getSurface());
    }
    @Override public void surfaceDestroyed(SurfaceHolder h) { Native.setSurface(null); }

    @Override
    public void onBackPressed() {
        Native.note("graphics selftest: left by the user");
        finish();
        // The process is killed 300 ms after finish(), so the native host loaded in onCreate does
        // not stay in the process.
        ui.postDelayed(() -> Process.killProcess(Process.myPid()), 300);
    }
}

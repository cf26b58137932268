package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The pack builder on the phone: the packer's Python tools run inside this app on
 * an embedded Python. The assets pack/python.zip and pack/tools.zip are unpacked
 * once per version; this class starts the interpreter, runs tools and interrupts them.
 */
final class PackNative {
    private static final String TAG = "nxpack";

    private static Context app;
    private static volatile boolean loaded;
    private static File root;           // pack/<version> once unpacked

    private PackNative() {}

    /** Must be set before the first run. */
    static synchronized void context(Context c) {
        // Only the first call counts, and only the application context is kept, so this static
        // field holds no Activity.
        if (app == null) {
            app = c.getApplicationContext();
        }
    }

    /**
     * Run repo/<tool> with the given argv and the PackEngine.ENV environment; its
     * output goes to logPath. Returns the tool's exit status, or 1 when the packer
     * did not start (the reason is appended to logPath). Blocking, must be called
     * off the UI thread.
     */
    static int packRun(String tool, String[] argv, String logPath) {
        File r;
        try {
            r = start();
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            Log.e(TAG, "the packer did not start", e);
            log(logPath, "[RED] the packer did not start: " + e + "\n");
            return 1;
        }
        String[] env;
        // The environment is copied under ENV's lock, so the tool gets one consistent snapshot
        // while other threads change it.
        synchronized (PackEngine.ENV) {
            env = PackEngine.ENV.entrySet().stream()
                    .map(x -> x.getKey() + "=" + x.getValue()).toArray(String[]::new);
        }
        return run0(new File(new File(r, "repo"), tool).getPath(), argv, env, logPath);
    }

    /** The unpacked tools folder, starting the packer if needed. */
    static File repo() throws IOException {
        return new File(start(), "repo");
    }

    /**
     * Ask the running tool to stop, on a daemon thread of its own so the caller
     * never waits. Does nothing while the library is not loaded.
     */
    static void packInterrupt() {
        // loaded is volatile, so this check needs no lock. interrupt0 is only reached once the
        // library has been loaded.
        if (!loaded) {
            return;
        }
        Thread t = new Thread(() -> {
            int sent = interrupt0();
            Log.i(TAG, "interrupt: " + (sent > 0 ? "sent" : "no tool running"));
        }, "nxpack-interrupt");
        t.setDaemon(true);
        t.start();
    }

    // ---- private -------------------------------------------------------------------

    private static synchronized File start() throws IOException {
        // root is set only after init0 succeeds, so a failed start is retried in full on the next
        // call. loaded keeps the library from being loaded a second time.
        if (root != null) {
            return root;
        }
        if (app == null) {
            throw new IllegalStateException("PackNative.context not set");
        }
        String version;
        try (BufferedReader b = new BufferedReader(new InputStreamReader(
                app.getAssets().open("pack/version.txt"), StandardCharsets.UTF_8))) {
            version = b.readLine().trim();
        }
        // Exactly sixteen lowercase hex digits, so version can hold neither a separator nor "..".
        if (!version.matches("[0-9a-f]{16}")) {
            // a bad name must not index outside pack/
            throw new IOException("assets/pack/version.txt: " + version);
        }
        File base = new File(app.getFilesDir(), "pack");
        File dir = new File(base, version);
        if (!dir.isDirectory()) {
            long t0 = System.nanoTime();
            // unpack beside the target and rename whole: a killed half-unpack
            // never presents as a complete <version> tree to the next start
            File tmp = new File(base, version + ".tmp");
            // A .tmp left by a killed earlier unpack is removed first.
            Job.deleteTree(tmp);
            unzip("pack/python.zip", new File(tmp, "python"));
            unzip("pack/tools.zip", new File(tmp, "repo"));
            if (!tmp.renameTo(dir)) {
                throw new IOException("cannot rename " + tmp + " to " + dir);
            }
            Log.i(TAG, "unpacked the packer " + version + " in "
                    + (System.nanoTime() - t0) / 1_000_000 + " ms");
        }
        // an upgrade brings a new version, kept beside the old: drop everything
        // else
        File[] old = base.listFiles();
        if (old != null) {
            for (File f : old) {
                if (!f.getName().equals(version)) {
                    Job.deleteTree(f);
                }
            }
        }
        if (!loaded) {
            System.loadLibrary("nxpack");
            loaded = true;
        }
        int rc = init0(new File(dir, "python").getPath());
        if (rc != 0) {
            throw new IOException("Python did not start (home " + new File(dir, "python")
                    + ", dm_pack_init " + rc + "; logcat has its reason)");
        }
        root = dir;
        return root;
    }

    private static void unzip(String asset, File to) throws IOException {
        // The trailing separator keeps a sibling such as python2 from passing as inside python.
        String top = to.getCanonicalPath() + File.separator;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = app.getAssets().open(asset);
                ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                File f = new File(to, e.getName());
                if (!f.getCanonicalPath().startsWith(top)) {
                    throw new IOException(asset + ": entry outside its folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parent folders are made for each file, so the zip's entries may come in any
                // order.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    // read returns -1 at the end of each entry, which ends this loop.
                    for (int n; (n = z.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private static void log(String path, String text) {
        try {
            // The file is appended to and created if needed. A failure goes only to logcat, so it
            // never hides the start error.
            Files.write(new File(path).toPath(),
                    text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.w(TAG, "log " + path + ": " + e);
        }
    }

    // ---- JNI -----------------------------------------------------------------------

    static native int init0(String homeDir);

    static native int run0(String script, String[] argv, String[] env, String logPath);

    /** Above zero when an interrupt was sent to a running tool. */
    static native int interrupt0();
}

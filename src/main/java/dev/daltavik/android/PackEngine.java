package dev.daltavik.android;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.util.LinkedHashMap;
import java.util.Map;

/** The host tools of a prepare/play run: a run's output goes to the log
    file, an env key goes in, an interrupt stops a run. */
interface PackEngine {

    /** The env keys set for the runs. */
    Map<String, String> ENV = new LinkedHashMap<>();

    /** The engine of this build. */
    static PackEngine create(Context ctx) {
        // This build's engine is "native", so the native engine below is always returned.
        if ("fake".equals(BuildConfig.NX_PACK_ENGINE)) {
            return new FakeEngine();
        }
        // The native side gets the context before any run.
        PackNative.context(ctx);
        return new PackEngine() {
            @Override
            public int run(String tool, String[] argv, String logPath) {
                return PackNative.packRun(tool, argv, logPath);
            }
            @Override
            public void interrupt() { PackNative.packInterrupt(); }
            @Override
            public boolean simulated() { return false; }
        };
    }

    /** Runs one tool and logs its output to {@code logPath}.
        @return the tool's exit code. */
    int run(String tool, String[] argv, String logPath);

    /** The exit code of an interrupted run. */
    int INTERRUPTED = 130;

    /** Stops the current run. */
    void interrupt();

    /** Remembers an env key and sets it in the process. */
    static void setenv(String key, String value) {
        // The key is remembered before the process env is set. If Os.setenv fails, the key stays
        // in ENV and an IllegalStateException is thrown. Readers of ENV should hold its lock.
        synchronized (ENV) { ENV.put(key, value); }
        try {
            Os.setenv(key, value, true);
        } catch (ErrnoException e) { throw new IllegalStateException(e); }
    }

    /** Whether this engine simulates. */
    boolean simulated();
}

package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.util.Arrays;

/**
 * Persisted user choices: overlay (a master switch plus one switch per overlay row), the Window
 * resolution, the FPS cap and other per-game settings, on the "launcher" prefs file.
 */
final class Prefs {
    private Prefs() {}

    /** Opens a prefs file in multi-process mode. */
    static SharedPreferences open(Context c, String name) {
        // Every accessor reopens the file through here instead of holding one object, so each read
        // and write goes through the multi-process mode.
        return c.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    static SharedPreferences of(Context c) {
        return open(c, "launcher");
    }

    static boolean overlay(Context c) { return of(c).getBoolean("overlay", true); }
    /**
     * commit writes synchronously and the caller waits; each setter commits on its own.
     */
    static void overlay(Context c, boolean on) { of(c).edit().putBoolean("overlay", on).commit(); }

    /** The state of one overlay row. All of them default on. */
    static boolean overlayItem(Context c, String key) { return of(c).getBoolean("overlay_" + key, true); }
    static void overlayItem(Context c, String key, boolean on) {
        // Row keys carry the "overlay_" prefix, so no row can collide with the master "overlay"
        // key.
        of(c).edit().putBoolean("overlay_" + key, on).commit();
    }

    // The Window sizes offered, with their display names.
    static final String[] WINDOWS  = { "1920x1080", "original", "1280x720" };
    static final String[] WINDOW_NAMES =
        { "Phone 1080p (1920x1080)", "Original (the game's own size)", "Phone 720p (1280x720)" };
    // The short names, for places where the full name does not fit.
    static final String[] WINDOW_SHORT = { "1080p", "Original", "720p" };

    /** What each size is called; a value not in the list is shown as the value itself. */
    static String windowName(String w, boolean brief) {
        int i = Arrays.asList(WINDOWS).indexOf(w);
        // WINDOWS, WINDOW_NAMES and WINDOW_SHORT are indexed together and must stay the same
        // length and order. "1280x720" gives "720p" when brief; "800x600" comes back as "800x600".
        return i < 0 ? w : (brief ? WINDOW_SHORT : WINDOW_NAMES)[i];
    }

    static String window(Context c) { return of(c).getString("window", WINDOWS[0]); }

    static void window(Context c, String w) {
        of(c).edit().putString("window", w).commit();
    }

    /** A per-game key: the base key followed by "@" and the title id. */
    static String gameKey(String base, String title) { return base + "@" + title; }

    /** The window size of this game: the one chosen for it, else the default. */
    static String gameWindow(Context c, String title) {
        // The default is computed on every call, even when the game has its own size, so the first
        // call parses the profile table.
        return of(c).getString(gameKey("window", title), defaultWindow(c, title));
    }

    /**
     * What a game with no choice of its own plays at: the global preference if set, else the
     * profile's window if it is one of the offered sizes, else the first offered size.
     */
    static String defaultWindow(Context c, String title) {
        // This uses contains rather than a getString default, so an unset global lets the
        // profile's window through. A global choice, once written, beats every profile.
        if (of(c).contains("window")) return window(c);
        Profile p = Profile.of(title);
        // An unknown title (null profile) or a profile window outside WINDOWS, such as "", falls
        // to WINDOWS[0].
        return p != null && Arrays.asList(WINDOWS).contains(p.window) ? p.window : WINDOWS[0];
    }

    static void gameWindow(Context c, String title, String w) {
        put(c, gameKey("window", title), w);
    }

    /** True once this game chose its own window size. */
    static boolean ownWindow(Context c, String title) {
        return of(c).contains(gameKey("window", title));
    }

    /** The frame-rate caps this build offers; 0 means no cap. */
    static final int[] FPS_CAPS = { 0, 60, 30, 20, 15 };

    /** The largest offered cap that is not above `c`, or 0 if there is none. Values of 0 or less
     * are returned as they are. */
    static int capOf(int c) {
        // Values of zero or less pass through, so an unset global cap stays -1 rather than
        // becoming 0. Otherwise the largest offered cap not above it: 45 gives 30, 144 gives 60,
        // and 10 gives 0 (no cap).
        if (c <= 0) return c;
        int best = 0;
        for (int k : FPS_CAPS) if (k > 0 && k <= c && k > best) best = k;
        return best;
    }

    /** The global FPS cap, clamped to the caps this build offers. */
    static int fpsCap(Context c) { return capOf(of(c).getInt("fps_cap", -1)); }
    static void fpsCap(Context c, int cap) {
        of(c).edit().putInt("fps_cap", cap).commit();
    }

    /** The FPS cap of this game, else the global one, clamped to the caps this build offers. */
    static int fpsCap(Context c, String title) {
        // The global fallback is already clamped, and clamping again leaves it unchanged; a -1
        // global stays -1.
        return capOf(of(c).getInt(gameKey("fps_cap", title), fpsCap(c)));
    }

    /** Whether this game uses its own display rate. */
    static boolean ownRate(Context c, String title) {
        return of(c).getBoolean(gameKey("own_rate", title), false);
    }

    /** Written only when it changes. */
    static void ownRate(Context c, String title, boolean own) {
        // Because the default is false, setting false on a game that never wrote the key leaves
        // the key absent.
        if (ownRate(c, title) == own) return;
        of(c).edit().putBoolean(gameKey("own_rate", title), own).commit();
    }

    /** null removes the game's own cap, so it follows the global one again. */
    static void fpsCap(Context c, String title, Integer cap) {
        // Once the key is removed, ownFpsCap turns false and reads fall back to fpsCap(c).
        if (cap == null) of(c).edit().remove(gameKey("fps_cap", title)).commit();
        else of(c).edit().putInt(gameKey("fps_cap", title), cap).commit();
    }

    /** True once this game chose its own cap; otherwise it follows the global one. */
    static boolean ownFpsCap(Context c, String title) {
        return of(c).contains(gameKey("fps_cap", title));
    }

    /** Whether coming back from another window pauses the game. Defaults on. */
    static boolean pauseOnReturn(Context c, String title) {
        return of(c).getBoolean(gameKey("pause_return", title), true);
    }
    static void pauseOnReturn(Context c, String title, boolean on) {
        of(c).edit().putBoolean(gameKey("pause_return", title), on).commit();
    }

    /** The GPU timestamp mode of this game, null unless the user chose one. */
    static String gpuTs(Context c, String title) {
        return of(c).getString(gameKey("gpu_ts", title), null);
    }
    static void gpuTs(Context c, String title, String mode) { put(c, gameKey("gpu_ts", title), mode); }

    /** The environment text of this game. A null or blank value removes the key. */
    static String gameEnv(Context c, String title) {
        return of(c).getString(gameKey("env", title), "");
    }
    static void gameEnv(Context c, String title, String env) {
        // The value is stored trimmed; a blank one removes the key, so gameEnv reads "" again.
        put(c, gameKey("env", title),
            env == null || env.trim().isEmpty() ? null : env.trim());
    }

    /** null removes the key. */
    private static void put(Context c, String key, String value) {
        // Removing rather than storing null is what makes contains-based checks such as ownWindow
        // turn false.
        if (value == null) of(c).edit().remove(key).commit();
        else of(c).edit().putString(key, value).commit();
    }

    /** A remembered folder path, by key. */
    static String folder(Context c, String key) {
        // This key uses "folder_" + key, not gameKey, so it is separate from the "@" per-game
        // keys.
        return of(c).getString("folder_" + key, null);
    }
    static void folder(Context c, String key, String path) {
        of(c).edit().putString("folder_" + key, path).commit();
    }

    /** The old default save folder of a game: beside the game file, under saves-test. */
    static File oldSaveDefault(File game, String title) {
        // getAbsoluteFile comes first so a relative game path still has a parent folder.
        return new File(game.getAbsoluteFile().getParentFile(), "saves-test/" + title);
    }

    /** Where this game's saves were migrated from, null if they were not. */
    static String migratedFrom(Context c, String title) {
        return of(c).getString(gameKey("save_migrated", title), null);
    }
    static void migratedFrom(Context c, String title, String oldCopy) {
        put(c, gameKey("save_migrated", title), oldCopy);
    }

    /** Where this game's backups go: beside the game file, under save-backups. */
    static File backupsDir(File game, String title) {
        return new File(game.getAbsoluteFile().getParentFile(), "save-backups/" + title);
    }

    /** The build id of this app. */
    static String buildId() {
        return Signer.buildId(BuildConfig.NX_PLAY, BuildConfig.VERSION_NAME, BuildConfig.NX_COMMIT,
                BuildConfig.NX_DIRTY, BuildConfig.NX_BRANCH);
    }

    private static String buildTag() { return Signer.buildTag(BuildConfig.NX_PLAY, buildId()); }

    // SHA-256 of this app's signing certificates, read once.
    private static String[] _signers;
    static String buildTag(Context c) { return Signer.tag(buildTag(), BuildConfig.NX_PLAY, signers(c)); }

    /** SHA-256 per signing certificate, in APK order. */
    static synchronized String[] signers(Context c) {
        // The result is cached for the life of the process, including the empty array left by a
        // failed lookup.
        if (_signers != null) return _signers;
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo si = pi.signingInfo;
            // A null signingInfo yields no hashes, and so an empty array.
            Signature[] sigs = si == null ? new Signature[0] : si.getApkContentsSigners();
            String[] hashes = new String[sigs.length];
            for (int i = 0; i < sigs.length; i++)
                hashes[i] = Signer.sha256(sigs[i].toByteArray());
            _signers = hashes;
        } catch (PackageManager.NameNotFoundException e) {
            _signers = new String[0];
        }
        return _signers;
    }

    /** The short signer id on its own. */
    static String signerId(Context c) { return Signer.shortId(signers(c)); }
}

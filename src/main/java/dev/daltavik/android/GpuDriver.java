/*
 * Keeps the Vulkan drivers installed under files/gpu_drivers and decides which one a game starts
 * with. installed() scans the driver directories and keeps only those whose meta.json parses and
 * names an existing library. selected() and the per-game choice() turn a stored directory name
 * into one of those drivers, or into the phone's own driver when nothing matches, and env() passes
 * the result on as DM_VK_DRIVER. Zips arrive from a content Uri, a local file or an intent extra,
 * and all of them end in install(Context, InputStream, String). installInBackground runs that
 * install on a worker thread, makes the new driver the Settings selection and reports back with a
 * toast on the main thread.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** A Vulkan GPU driver installed from a zip holding a meta.json next to its library. The game gets
 *  the driver's directory through DM_VK_DRIVER.
 *  - picked in Settings: the selection saved on the phone, used for every game.
 *  - pinned for one game: a per-game choice overrides the selection for that game only. */
final class GpuDriver {

    /** Start of a driver name that marks it as recommended; empty, no driver is marked. */
    static final String RECOMMENDED_NAME_PREFIX = "";

    static boolean recommended(Info d) {
        return !RECOMMENDED_NAME_PREFIX.isEmpty() && d.name.startsWith(RECOMMENDED_NAME_PREFIX);
    }

    /** Per-game choice: use the phone's own Vulkan driver, not any installed one. */
    static final String SYSTEM = ":system";

    /**
     * This directory is in internal app storage, apart from zipFolder's external folder where zips
     * are dropped. Every installed or selected driver is a subdirectory of it.
     */
    static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "gpu_drivers");
    }

    /** Installed drivers, sorted by directory name, dot-directories left out. */
    static List<Info> installed(Context ctx) {
        List<Info> list = new ArrayList<>();
        // Plain files and dot-directories are filtered out. listFiles returns null when root is
        // missing or unreadable, for example before the first install, and then the empty list
        // comes back.
        File[] dirs = root(ctx).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return list;
        // File ordering compares whole paths, and all of them share root, so the result is sorted
        // by directory name. dialog() maps its rows to this same order.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            JSONObject meta = meta(new File(dir, "meta.json"));
            // A directory counts only if meta.json parses and its libraryName is an existing file.
            // Without libraryName the "-" default is tested instead, so the directory is skipped
            // unless a file literally named "-" is there.
            if (meta == null || !new File(dir, meta.optString("libraryName", "-")).isFile()) continue;
            list.add(new Info(dir, meta));
        }
        return list;
    }

    /** The driver chosen in Settings; null: the phone's own Vulkan driver. */
    static Info selected(Context ctx) {
        // The stored value is a directory name, not a path, so it is matched against
        // dir.getName(). The empty default means nothing was ever picked.
        String id = Prefs.of(ctx).getString("gpu_driver", "");
        if (id.isEmpty()) return null;
        // The lookup goes through installed(), so a directory that still exists but lost its
        // meta.json or library no longer matches.
        for (Info d : installed(ctx))
            if (d.dir.getName().equals(id)) return d;
        return null; // no longer installed: back to the phone's own
    }

    static void select(Context ctx, Info driver) {
        // A null driver is stored as the empty string, which selected(Context) reads back as the
        // phone's own driver.
        Prefs.of(ctx).edit().putString("gpu_driver", driver == null ? "" : driver.dir.getName()).commit();
    }

    /** Pick for one game: a driver's directory name, SYSTEM, or null for the selection in Settings. */
    static String choice(Context ctx, String titleId) {
        // The per-game key reuses the Settings preference's base name through Prefs.gameKey. The
        // null default tells "never set" apart from SYSTEM.
        return Prefs.of(ctx).getString(Prefs.gameKey("gpu_driver", titleId), null);
    }

    static void choice(Context ctx, String titleId, String driverDirName) {
        String key = Prefs.gameKey("gpu_driver", titleId);
        // The key is removed rather than set to an empty string, so choice() returns null again
        // and the game follows Settings.
        if (driverDirName == null) Prefs.of(ctx).edit().remove(key).commit();
        else Prefs.of(ctx).edit().putString(key, driverDirName).commit();
    }

    /** The driver a game starts with: the one picked for it, else Settings';
     *  null: the phone's own Vulkan driver. */
    static Info selected(Context ctx, String titleId) {
        String id = choice(ctx, titleId);
        if (id == null) return selected(ctx); // the selection in Settings
        if (id.equals(SYSTEM)) return null;   // the phone's own
        // This is the same lookup as in selected(Context). A pinned directory that has since been
        // removed falls back to the phone's own driver, not to the Settings selection.
        for (Info d : installed(ctx))
            if (d.dir.getName().equals(id)) return d;
        return null; // no longer installed: back to the phone's own
    }

    /** Adds DM_VK_DRIVER for the game's driver to env, if it uses an installed one.
     *  @return a line describing the driver */
    static String env(Context ctx, String titleId, List<String> env) {
        Info d = selected(ctx, titleId);
        if (d == null) return "GPU driver: system";
        // The variable names the driver directory, not the library file; the library name stays in
        // meta.json. Example: a driver in gpu_drivers/mydriver gives
        // DM_VK_DRIVER=<filesDir>/gpu_drivers/mydriver.
        env.add("DM_VK_DRIVER=" + d.dir.getPath());
        return "GPU driver: " + d.label() + " (" + d.dir + ")";
    }

    private static JSONObject meta(File file) {
        // A null from DriverZip.readMeta and a JSONException both end as null, which installed()
        // takes to mean the directory is not a driver.
        byte[] json = DriverZip.readMeta(file);
        if (json == null) return null;
        try {
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /** @return {name, libraryName} out of a meta.json, null if unreadable. */
    private static String[] metaFields(byte[] json) {
        // Handed to DriverZip.install as a callback on the raw meta.json bytes. Missing keys
        // become empty strings, and only JSON that does not parse gives null.
        try {
            JSONObject meta = new JSONObject(new String(json, StandardCharsets.UTF_8));
            return new String[]{meta.optString("name", ""), meta.optString("libraryName", "")};
        } catch (JSONException e) {
            return null;
        }
    }

    /** Installs a driver zip (with meta.json) under root. Runs on a worker thread. */
    static Info install(Context ctx, InputStream zin, String zipName) throws IOException {
        // The unpacking is done by DriverZip.install, which reads name and libraryName through
        // metaFields. meta.json is then read back from the resulting directory, so the returned
        // Info matches what now sits on disk.
        File dir = DriverZip.install(root(ctx), zin, zipName, GpuDriver::metaFields);
        JSONObject meta = meta(new File(dir, "meta.json"));
        // An install that leaves no readable meta.json counts as a failure even though the
        // directory exists; installed() would skip that directory anyway.
        if (meta == null) throw new IOException("cannot read the installed " + dir + "/meta.json");
        return new Info(dir, meta);
    }

    static Info install(Context ctx, Uri zip) throws IOException {
        // openInputStream can return null, and that case becomes an IOException.
        // try-with-resources closes the stream once the install returns or throws.
        try (InputStream in = ctx.getContentResolver().openInputStream(zip)) {
            if (in == null) throw new IOException("cannot open " + zip);
            String seg = zip.getLastPathSegment();
            // Everything up to the last '/' or ':' is dropped, then a trailing .zip. Example:
            // "primary:Download/drv.zip" becomes "drv".
            String zipName = seg == null ? "driver" : seg.replaceAll(".*[/:]", "").replaceAll("\\.zip$", "");
            return install(ctx, in, zipName);
        }
    }

    static Info install(Context ctx, File zip) throws IOException {
        try (InputStream in = new FileInputStream(zip)) {
            // The .zip suffix match is case-sensitive, so "A.ZIP" is passed on unchanged, while
            // found() lists such names because it ignores case.
            return install(ctx, in, zip.getName().replaceAll("\\.zip$", ""));
        }
    }

    /** The app's own folder for driver zips; null with no outside storage. */
    static File zipFolder(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, "gpu_drivers");
    }

    /** Driver zips sitting in the app's folder, sorted by name. */
    static List<File> found(Context ctx) {
        List<File> list = new ArrayList<>();
        File dir = zipFolder(ctx);
        // The suffix test ignores case, so DRIVER.ZIP is listed too. A missing folder makes
        // listFiles return null, and the list stays empty.
        File[] found = dir == null ? null : dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (found == null) return list;
        Arrays.sort(found);
        for (File f : found)
            if (f.isFile()) list.add(f);
        return list;
    }

    /** The message in a failure toast: what happened. */
    static String why(Throwable e) {
        String message = e.getMessage();
        // Without a message the exception's simple class name is used, for example
        // FileNotFoundException, so the toast still says something.
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    /** Installs a driver zip off the UI thread and picks the result; a wait dialog shows meanwhile,
     *  the outcome is one toast, then done runs. */
    static void installInBackground(Activity activity, String zipName, Job job, Runnable done) {
        // The application context is kept for select() and the toast, which run after the activity
        // may already have finished. Only the wait dialog needs the activity.
        Context app = activity.getApplicationContext();
        // The dialog cannot be cancelled, so back does not close it while the worker runs; only
        // the posted callback dismisses it.
        AlertDialog wait = new AlertDialog.Builder(activity)
                .setMessage("Installing " + zipName + "…").setCancelable(false).create();
        wait.show();
        new Thread(() -> {
            Info installed = null;
            String error = null;
            try {
                // On success the new driver becomes the Settings selection immediately, still on
                // the worker thread. Catching Throwable turns errors as well as exceptions into
                // the failure toast.
                installed = job.run();
                select(app, installed);
            } catch (Throwable e) {
                error = why(e);
            }
            // These copies are effectively final, so the main-thread lambda can capture them.
            Info picked = installed;
            String failure = error;
            // UI is bound to the main looper, because dialogs and toasts have to be touched on
            // that thread.
            UI.post(() -> {
                // dismiss is skipped for a finishing or destroyed activity, and any
                // RuntimeException it throws is swallowed, so the toast and done still run.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The activity may be going away meanwhile.
                    try {
                        wait.dismiss();
                    } catch (RuntimeException ignored) {
                    }
                }
                Toast.makeText(app, failure != null ? "GPU driver not installed: " + failure
                        : "GPU driver installed and picked: " + picked.label(), Toast.LENGTH_LONG).show();
                // done runs on the main thread after the toast, whether the install succeeded or
                // not. fromIntent relies on this to apply a driver pick once the install is over.
                if (done != null) done.run();
            });
        }, "driver-install").start();
    }

    /** Driver extras of an intent: gpu_driver_zip installs the zip in that file, gpu_driver picks the
     *  installed driver with that directory name (none found: the system driver). */
    static void fromIntent(Activity activity, Intent intent) {
        // Both extras are optional and independent; with neither present, nothing happens.
        String zip = intent.getStringExtra("gpu_driver_zip");
        String dir = intent.getStringExtra("gpu_driver");
        // With a zip, the pick runs after the install.
        Runnable select = dir == null ? null : () -> {
            Info picked = null;
            // There is no break, so the last match would win, but directory names within root are
            // unique. With no match the phone's own driver is selected.
            for (Info d : installed(activity)) if (d.dir.getName().equals(dir)) picked = d;
            select(activity, picked);
            Toast.makeText(activity, "GPU driver: " + (picked == null ? "system" : picked.label()), Toast.LENGTH_SHORT).show();
        };
        // The zip extra is a file path, and its file name is shown in the wait dialog. Because
        // select runs as done, the named driver replaces the one installInBackground just picked,
        // even when the install failed.
        if (zip != null)
            installInBackground(activity, new File(zip).getName(), () -> install(activity, new File(zip)), select);
        else if (select != null)
            select.run();
    }

    /** The GPU driver dialog from Settings: pick, install or remove a driver. */
    static void dialog(Activity activity, int pickRequest) {
        List<Info> drivers = installed(activity);
        Info chosen = selected(activity);
        List<String> options = new ArrayList<>();
        options.add("System (the phone's own driver)");
        int checked = 0; // without a known driver, the phone's own is meant
        for (int i = 0; i < drivers.size(); i++) {
            options.add(drivers.get(i).label() + (recommended(drivers.get(i)) ? " (recommended)" : ""));
            // Drivers are compared by directory, because selected() builds new Info objects. Row 0
            // is System, so driver i sits on row i+1. Example: with drivers [a, b] and b chosen,
            // checked is 2.
            if (chosen != null && drivers.get(i).dir.equals(chosen.dir)) checked = i + 1;
        }
        // The neutral button reads "Remove picked…" only when a driver is chosen. Otherwise it is
        // a plain Close, and its handler returns at once.
        new AlertDialog.Builder(activity)
                .setTitle("GPU driver (takes effect at the next game start)")
                .setSingleChoiceItems(options.toArray(new String[0]), checked, (d, which) -> {
                    // This reverses the row offset: row 0 clears the selection and row k picks
                    // drivers.get(k-1).
                    select(activity, which == 0 ? null : drivers.get(which - 1));
                    d.dismiss();
                })
                .setPositiveButton("Install…", (d, w) -> installDialog(activity, pickRequest))
                .setNeutralButton(chosen != null ? "Remove picked…" : "Close", (d, w) -> {
                    if (chosen == null) return; // just Close
                    Ui.confirmDanger(activity, "Remove " + chosen.label() + "?",
                            "Deleted: this driver's copy inside the app (" + chosen.dir + ").\n\n"
                                    + "Kept: the zip you installed it from, your games, packs and saves. "
                                    + "The game uses the phone's own driver until you pick another.",
                            "Remove driver", () -> {
                                // The tree is deleted before the selection is cleared, so the
                                // preference does not keep naming a missing directory. Per-game
                                // choices that name it are left in place and fall back to the
                                // phone's own driver through selected(Context, String).
                                DriverZip.deleteTree(chosen.dir);
                                select(activity, null);
                                Toast.makeText(activity, "Removed " + chosen.label()
                                        + "; the system driver is used", Toast.LENGTH_LONG).show();
                            });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Install choices: the zips in the app's own gpu_drivers folder, the content picker, or a
     *  download. */
    private static void installDialog(Activity activity, int request) {
        // The folder is listed once, when the dialog opens; the row indexes in the click handler
        // rely on this same list.
        List<File> inFolder = found(activity);
        List<String> options = new ArrayList<>();
        for (File z : inFolder) options.add(z.getName() + "  (the app's gpu_drivers folder)");
        options.add("Pick a zip…");
        options.add("Download…");
        new AlertDialog.Builder(activity)
                .setTitle("Install a driver zip (with meta.json)")
                .setItems(options.toArray(new String[0]), (d, which) -> {
                    // The last two rows: "Pick a zip…", then "Download…".
                    if (which == inFolder.size() + 1) {
                        // The download dialog receives the same request code as the document
                        // picker.
                        DriverFetch.dialog(activity, request);
                        return;
                    }
                    if (which == inFolder.size()) {
                        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*")
                                .putExtra(Intent.EXTRA_MIME_TYPES,
                                        new String[]{"application/zip", "application/x-zip-compressed",
                                                "application/octet-stream"});
                        activity.startActivityForResult(picker, request);
                        return;
                    }
                    File zip = inFolder.get(which);
                    // There is no done callback here, so the toast is the whole outcome.
                    installInBackground(activity, zip.getName(), () -> install(activity, zip), null);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Installs a driver zip the picker returned: off the UI thread, the result one toast. */
    static void picked(Activity activity, Uri zip) {
        String seg = zip.getLastPathSegment();
        // This name is only for the wait dialog and keeps a .zip suffix; install(Context, Uri)
        // works out its own name hint with the suffix removed.
        String name = seg == null ? "the driver" : seg.replaceAll(".*[/:]", "");
        installInBackground(activity, name, () -> install(activity, zip), null);
    }

    /**
     * All installs share this handler to get from their worker thread back onto the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** One installed driver: its directory and meta.json fields. */
    static final class Info {
        final File dir;
        final String name;
        final String version;
        final String vendor;
        /** The library file name in the directory. */
        final String library;

        /**
         * Every field falls back instead of failing: name to the directory name, the others to
         * empty strings. installed() has already checked libraryName before building an Info.
         */
        Info(File dir, JSONObject meta) {
            this.dir = dir;
            name = meta.optString("name", dir.getName());
            version = meta.optString("driverVersion", "");
            vendor = meta.optString("vendor", "");
            library = meta.optString("libraryName", "");
        }

        /**
         * Example: name "X" with driverVersion "1.2" gives "X (1.2)", and an empty version gives
         * just "X".
         */
        String label() {
            return name + (version.isEmpty() ? "" : " (" + version + ")");
        }
    }

    /** A driver install off the UI thread: returns the installed driver or throws. */
    interface Job {
        /**
         * installInBackground calls this on its worker thread, and anything thrown becomes the
         * failure toast.
         */
        Info run() throws Exception;
    }
}

/*
 * Runs the pack menu's export and import. The pick methods check the game, store it in pending and
 * open a picker; MainActivity's result handlers hand the picked place, with that game, to
 * exportRun or importRun. fromIntent skips the picker and goes straight to those runs. Each run
 * goes through run(), which marks the title busy, does the work on a background thread, then
 * returns to the UI thread to clear the mark and report the result.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The pack menu: export the game's pack as a .zip, and import a pack (a .zip or a
 * folder) as the game's, checked before it replaces the old one. One worker at a
 * time per game; a failed import leaves the pack as it was. */
final class PackUi {

    /**
     * Request codes for MainActivity's pickers. PICK_IMPORT_ZIP comes back through documentResult
     * as a Uri; the other two come back through activityResult as a folder. All three must differ
     * so each handler can tell its own results apart.
     */
    static final int PICK_EXPORT = 40;
    static final int PICK_IMPORT_DIR = 42;
    static final int PICK_IMPORT_ZIP = 41;

    /**
     * The one game waiting for a picker's result. A later pick replaces it, and the first matching
     * result handler reads it and sets it back to null.
     */
    private static Game pending;
    /**
     * Title ids with an export or import running. It is only read or changed inside the
     * synchronized methods below, so all access goes through the class lock.
     */
    private static final Set<String> busy = new HashSet<>();

    private PackUi() {
    }

    /** Busy is per game: jobs of different games may run at once. */
    static synchronized boolean busy(String titleId) {
        return busy.contains(titleId);
    }

    /**
     * Set.add returns false when the id is already there, so only one caller per title gets true.
     */
    private static synchronized boolean take(String titleId) {
        return busy.add(titleId);
    }

    private static synchronized void give(String titleId) {
        busy.remove(titleId);
    }

    /**
     * Shared by the pick methods and the runs, so a run started from an intent or a late picker
     * result gets the same checks. The game-running check comes last, after access and the busy
     * test.
     */
    private static boolean ready(MainActivity a, Game g) {
        if (a.needAccess()) {
            return false;
        }
        if (busy(g.titleId)) {
            a.error("An export or import of " + g.name + "'s pack is still working.");
            return false;
        }
        if (SaveUi.gameRunning(a, g)) {
            a.error(g.name
                    + " is running: stop it first (its in-game panel › Stop the game).");
            return false;
        }
        return true;
    }

    // ---- pick export ---------------------------------------------------------------

    static void exportPick(MainActivity a, Game g) {
        if (!ready(a, g)) {
            return;
        }
        // The pack is read only to learn, before any folder is asked for, that a readable pack
        // exists. The IOException message tells the user why it failed.
        try {
            Pack.read(new File(g.packDir));
        } catch (IOException e) {
            a.error("There is no pack to export: " + e.getMessage());
            return;
        }
        // Stored just before the picker opens, so activityResult can find which game the chosen
        // folder is for.
        pending = g;
        a.pickFolder(PICK_EXPORT, "Pick the folder for the pack's .zip");
    }

    // ---- import pick + run ---------------------------------------------------------

    static void importPick(MainActivity a, Game g) {
        if (!ready(a, g)) {
            return;
        }
        new AlertDialog.Builder(a).setTitle("Import " + g.name + "'s pack from…")
                .setItems(new String[]{"A .zip file (made by Export pack…)",
                        "A pack folder (with pack.tsv and shaders/)"}, (d, w) -> {
                            // Set only when a list item is tapped. Cancel leaves pending as it
                            // was.
                            pending = g;
                            // w is the tapped item's index: 1 is the folder entry, 0 the .zip
                            // entry.
                            if (w == 1) {
                                a.pickFolder(PICK_IMPORT_DIR,
                                        "Pick the pack folder (the one with pack.tsv "
                                                + "and shaders/)");
                                return;
                            }
                            Toast.makeText(a, "Pick the pack's .zip file", Toast.LENGTH_LONG).show();
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("*/*");
                            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
                            a.startActivityForResult(i, PICK_IMPORT_ZIP);
                        })
                .setNegativeButton("Cancel", null).show();
    }

    /** Export or import a pack by title id from the intent's extras, resolved against
     * the saved list. The same checks as the menu's apply. */
    static void fromIntent(MainActivity a, Intent i) {
        String id = i.getStringExtra("pack_title");
        String gp = i.getStringExtra("pack_game");
        String ex = i.getStringExtra("pack_export");
        String im = i.getStringExtra("pack_import");
        // A title id and at least one of the two paths are needed. When both paths are given, the
        // export runs and the import path is ignored.
        if (id == null || ex == null && im == null) {
            return;
        }
        // The first listed game that matches is used. Without pack_game, that is the title's first
        // game in the list.
        for (Game g : Game.load(a)) {
            // pack_game, when given, picks one of the title's games
            if (g.titleId.equals(id) && (gp == null || g.gameDir.equals(gp))) {
                if (ex != null) {
                    exportRun(a, g, new File(ex));
                } else {
                    importRun(a, g, new File(im));
                }
                return;
            }
        }
        a.error("No game of " + id + " in the list.");
    }

    /** MainActivity's page result: a .zip document to import into the waiting game. */
    static boolean documentResult(MainActivity a, int request, Uri doc) {
        if (request != PICK_IMPORT_ZIP) {
            return false;
        }
        // Cleared before the null test, so one picker result is used at most once. The result is
        // still reported as handled because the request code was this class's.
        Game g = pending;
        pending = null;
        if (g == null) {
            return true;
        }
        // The import works on a File, so a document without a readable path is refused here,
        // before any work starts.
        String p = PathUtil.documentToPath(doc);
        if (p == null) {
            a.error(
                    "That file is not on this phone's storage by a path the app can read ("
                            + doc + "). Pick it from the phone's storage (☰ › the phone's "
                            + "name), not from Recent or Downloads.");
            return true;
        }
        importRun(a, g, new File(p));
        return true;
    }

    /** MainActivity's page result: an export folder or an import pack folder to run
     * for the waiting game. */
    static boolean activityResult(MainActivity a, int request, File dir) {
        if (request != PICK_EXPORT && request != PICK_IMPORT_DIR) {
            return false;
        }
        Game g = pending;
        pending = null;
        if (g == null) {
            return true;
        }
        if (request == PICK_EXPORT) {
            exportRun(a, g, dir);
        } else {
            importRun(a, g, dir);
        }
        return true;
    }

    // ---- runs ----------------------------------------------------------------------

    interface Work {
        Object run() throws IOException;
    }

    interface Done {
        void done(Object result, String error);
    }

    /**
     * Sums file lengths through all subfolders. A folder that cannot be listed adds 0, so need can
     * come out lower than the real size.
     */
    private static long size(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long n = 0;
        File[] l = f.listFiles();
        if (l != null) {
            for (File x : l) {
                n += size(x);
            }
        }
        return n;
    }

    private static void exportRun(MainActivity a, Game g, File dir) {
        if (!ready(a, g)) {
            return;
        }
        File pack = new File(g.packDir);
        run(a, g, "Exporting " + g.name + "'s pack…", () -> {
            // The margin is 64L << 20 = 67,108,864 bytes. For example, a 1,000,000,000-byte pack
            // needs 1,067,108,864 bytes free. The check runs only when dir is an existing folder.
            long need = size(pack);
            // the zip needs about the pack's size, plus a margin
            if (dir.isDirectory() && dir.getUsableSpace() < (64L << 20) + need) {
                throw new IOException("the zip needs " + SaveStore.size(need) + ", and "
                        + dir + " has " + SaveStore.size(dir.getUsableSpace()) + " free");
            }
            return PackZip.export(pack, dir);
        }, (r, err) -> {
            if (err != null) {
                a.error("No pack was exported: " + err + "\n\n"
                        + "The pack in " + pack + " was only read.");
                return;
            }
            File z = (File) r;
            new AlertDialog.Builder(a).setTitle("Pack exported")
                    .setMessage(z + "\n\n" + SaveStore.size(z.length()) + ", checked against "
                            + "the pack file by file. Import pack… on another phone (or after "
                            + "a new install) puts it back.")
                    .setPositiveButton("OK", null).show();
        });
    }

    private static void importRun(MainActivity a, Game g, File source) {
        if (!ready(a, g)) {
            return;
        }
        File packs = AppStorage.packs(a);
        File target = AppStorage.pack(a, g.titleId);
        run(a, g, "Importing " + g.name + "'s pack…", () -> {
            // The margin here is 256L << 20 = 268,435,456 bytes, taken on the folder that holds
            // the packs folder. A 500,000,000-byte source therefore needs 768,435,456 bytes free
            // there.
            long need = size(source);
            // room for the staged copy, plus a margin
            if (packs.getParentFile() != null
                    && packs.getParentFile().getUsableSpace() < (256L << 20) + need) {
                throw new IOException("the pack needs " + SaveStore.size(need) + ", and "
                        + "the app's storage has " + SaveStore.size(
                        packs.getParentFile().getUsableSpace()) + " free");
            }
            // an unfinished Prepare job writing to this pack must not have it swapped
            // under it
            File remembered = Job.remembered(a);
            if (remembered != null && remembered.isFile()) {
                Job j = Job.read(remembered);
                if (SaveStore.same(j.pack(), target) && !"done".equals(j.state())) {
                    throw new IOException("a Prepare job of this game writes to "
                            + target + " (" + j.statusText(false) + "): let it finish, or "
                            + "forget it in its ⋯ Manage, first");
                }
            }
            // The finally block removes the staged copy whether the check or the swap fails or
            // succeeds. The exists test skips the delete when the staged folder is already gone,
            // as it may be after the swap.
            Pack p = PackZip.stage(source, packs, g.titleId);
            try {
                String bad = PackCheck.blocking(a, p, new File(g.gameDir));
                if (bad != null) {
                    throw new IOException(bad);
                }
                if (SaveUi.gameRunning(a, g)) {
                    // the game may have been started while the check ran
                    throw new IOException(g.name + " was started meanwhile");
                }
                PackZip.swapIn(p.dir, target);
            } finally {
                if (p.dir.exists()) {
                    SaveStore.deleteTree(p.dir);
                }
            }
            return target;
        }, (r, err) -> {
            if (err != null) {
                a.error("The pack was not imported: " + err + "\n\n"
                        + (target.isDirectory() ? "The pack in " + target + " is as it was."
                                : "Nothing was changed."));
                return;
            }
            // After a successful import the earlier picked folder stops being used: its pick is
            // cleared and the target becomes the game's pack. The old folder's files stay on disk.
            String old = Folders.pickedPack(a, g.titleId);
            Folders.pickedPack(a, g.titleId, null);
            // a global pack folder equal to the old pick is dropped along with it
            if (old != null && old.equals(Prefs.folder(a, "pack"))) {
                Prefs.folder(a, "pack", null);
            }
            Folders.setPack(a, g.titleId, target);
            // tell what the imported shaders need
            String lp = Pack.libraryProblem(target, g.titleId);
            String shaders;
            if (lp == null) {
                shaders = "It has this app's shader library (31b81e5c07ac): ready to play.";
            } else if (Pack.playableLibrary(target, g.titleId) != null
                    || Pack.legacyLibrary(target, g.titleId) != null) {
                shaders = "Its shaders are of an older version: the game plays "
                        + "with them while the app updates them, as after an app "
                        + "update.";
            } else {
                shaders = lp + " The game's card offers what fixes it.";
            }
            new AlertDialog.Builder(a).setTitle("Pack imported")
                    .setMessage(target + "\n\n" + shaders
                            + (old != null ? "\n\nThe pack folder picked before (" + old
                                    + ") is kept as it was; the game now uses this one."
                                    : ""))
                    .setPositiveButton("OK", null).show();
        });
    }

    private static void run(MainActivity a, Game g, String wait, Work work, Done done) {
        // ready() already tested busy, but another run may take the title between that test and
        // here. In that case the second run returns without a dialog or a message.
        if (!take(g.titleId)) {
            return;
        }
        // The dialog cannot be cancelled, so it stays up until the UI-thread step below dismisses
        // it.
        AlertDialog w = new AlertDialog.Builder(a).setMessage(wait).setCancelable(false).show();
        new Thread(() -> {
            Object r = null;
            String err = null;
            try {
                r = work.run();
            } catch (IOException | RuntimeException e) {
                // an exception without a message still counts as a failure
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // The lambda needs these copies because r and err are changed after they are declared.
            Object fr = r;
            String fe = err;
            // Dialogs must be shown on the UI thread. give() runs before done, so the title is
            // free again before the result dialog appears.
            a.runOnUiThread(() -> {
                give(g.titleId);
                w.dismiss();
                done.done(fr, fe);
            });
        }, "nx-pack-zip").start();
    }
}

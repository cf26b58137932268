package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/*
 * The user-facing save actions: backup, restore from a backup and import from a
 * picked folder. An action is refused while the game holds its save or another
 * action on the same title is still working. The work runs in a background
 * thread behind a progress popup; results come back via runOnUiThread.
 */
final class SaveUi {
    private SaveUi() {}

    /**
     * Request code for the folder picker, matched again in activityResult.
     */
    static final int PICK_IMPORT = 30;

    /**
     * The game waiting for a picked folder. Only one import can be pending: a second pick
     * overwrites it.
     */
    private static Game importFor;

    /** Titles with an action in flight. */
    private static final Set<String> BUSY = new HashSet<>();

    /**
     * All three synchronize on the class, so the UI thread and the worker threads see one
     * consistent set.
     */
    static synchronized boolean busy(String titleId) { return BUSY.contains(titleId); }
    /**
     * False when the title is already busy; Set.add does not add a duplicate.
     */
    private static synchronized boolean take(String titleId) { return BUSY.add(titleId); }
    private static synchronized void give(String titleId) { BUSY.remove(titleId); }

    // ── Checks ──────────────────────────────────────────────────────────────

    /** The game is running while its save is in use. */
    static boolean gameRunning(Context context, Game game) {
        return SaveStore.inUse(Folders.save(context, game));
    }

    /** The time stamp used in backup names. */
    static String stamp() {
        // Locale.ROOT keeps the digits ASCII whatever the device language. The fixed-width
        // 15-character form sorts by name in time order.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    static File backups(Game game) {
        return Prefs.backupsDir(new File(game.gameDir), game.titleId);
    }

    private static boolean ready(MainActivity activity, Game game, String what) {
        // When needAccess reports true, nothing else is checked and no error is shown here.
        if (activity.needAccess()) {
            return false;
        }
        if (busy(game.titleId)) {
            activity.error("A save backup or restore of " + game.name + " is still working.");
            return false;
        }
        if (gameRunning(activity, game)) {
            activity.error(game.name + " is running (it holds its save): stop it first (its in-game panel"
                    + " › Stop the game), then " + what + ". The game may be writing its save.");
            return false;
        }
        return true;
    }

    interface Work {
        Object run() throws IOException;
    }

    interface Done {
        void done(Object result, String error);
    }

    /** Run in a background thread; the result comes back on the UI thread —
     *  even when the work threw (the popup is closed, the error reported).
     *  The title is marked busy for the whole run. */
    private static void run(MainActivity activity, Game game, String wait, Work work, Done done) {
        // A second action for a busy title is dropped without a message; ready normally reports it
        // first.
        if (!take(game.titleId)) {
            return;
        }
        // Not cancelable: the popup stays until the work ends, so the user cannot start anything
        // while it runs.
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage(wait).setCancelable(false).show();
        new Thread(() -> {
            Object result = null;
            String error = null;
            try {
                result = work.run();
            } catch (IOException | RuntimeException e) {
                error = e.getMessage();
            }
            // Copied into final locals because the lambda below cannot capture the reassigned
            // variables.
            final Object finalResult = result;
            final String finalError = error;
            activity.runOnUiThread(() -> {
                // The title is freed before done runs, so done may start a follow-up action on it.
                give(game.titleId);
                progress.dismiss();
                done.done(finalResult, finalError);
            });
        }, "nx-save").start();
    }

    // ── Backup ──────────────────────────────────────────────────────────────

    /** "Back up saves": the whole save (main + device) into the game's backups. */
    static void backup(MainActivity activity, Game game) {
        if (!ready(activity, game, "back up")) {
            return;
        }
        File save = Folders.save(activity, game);
        // A part with at least one entry counts as a save.
        boolean any = false;
        for (File part : SaveStore.parts(save).values()) {
            String[] entries = part.list();
            if (entries != null && entries.length > 0) {
                any = true;
            }
        }
        if (!any) {
            activity.error(game.name + " has no save yet in " + save + ": nothing to back up.");
            return;
        }
        File to = backups(game);
        run(activity, game, "Backing up " + game.name + "'s save…",
                () -> SaveStore.backup(save, to, stamp()),
                (result, error) -> {
                    if (error != null) {
                        activity.error("No backup was made: " + error + "\n\nThe save in "
                                + save + " was only read, never changed.");
                        return;
                    }
                    // The backup work returns a SaveStore.Backup, so the cast holds whenever error
                    // is null.
                    SaveStore.Backup b = (SaveStore.Backup) result;
                    new AlertDialog.Builder(activity).setTitle("Saves backed up")
                            .setMessage(b.files + " files, " + SaveStore.size(b.bytes)
                                    + (b.device ? ", with the device save" : "")
                                    + ", checked file by file (SHA-256) against the save.\n\n"
                                    + b.dir + "\n\nThe save itself was not changed."
                                    + " Backups are never deleted by the app.")
                            .setPositiveButton("OK", null).show();
                });
    }

    // ── Restore ─────────────────────────────────────────────────────────────

    /** "Restore saves": pick one of this game's backups, then confirm the
     *  restore from it. */
    static void restoreList(MainActivity activity, Game game) {
        if (!ready(activity, game, "restore")) {
            return;
        }
        File to = backups(game);
        List<SaveStore.Backup> backups = SaveStore.list(to);
        if (backups.isEmpty()) {
            activity.error("No backups of " + game.name + " yet in " + to
                    + ". Back up saves makes one.");
            return;
        }
        String[] labels = new String[backups.size()];
        for (int i = 0; i < labels.length; i++) {
            SaveStore.Backup b = backups.get(i);
            // `from` names the folder the backup was made from, when it recorded one.
            labels[i] = SaveStore.when(b.name) + "\n" + b.files + " files, " + SaveStore.size(b.bytes)
                    + (b.device ? " (with the device save)" : "")
                    + (b.source.isEmpty() ? "" : "\nfrom " + new File(b.source).getParentFile().getName()
                            + "/" + new File(b.source).getName());
        }
        // The index n selects from the list in the same order the labels were built.
        new AlertDialog.Builder(activity).setTitle("Restore " + game.name + "'s save from")
                .setItems(labels, (dialog, n) -> confirm(activity, game,
                        backups.get(n).dir, SaveStore.when(backups.get(n).name))).setNegativeButton("Cancel", null)
                .show();
    }

    // ── Import ──────────────────────────────────────────────────────────────

    /** "Import": pick a save folder, then confirm the restore from it. */
    static void importPick(MainActivity activity, Game game) {
        if (!ready(activity, game, "import")) {
            return;
        }
        importFor = game;
        activity.pickFolder(PICK_IMPORT, "Pick the save folder to import"
                + " (the folder that holds the save's files, like saves/" + game.titleId + ")");
    }

    /** Takes the picked folder for an import. True when the request was
     *  handled here. */
    static boolean activityResult(MainActivity activity, int request, File dir) {
        if (request != PICK_IMPORT) {
            return false;
        }
        // Null when no import was pending. The request is still reported as handled so it is not
        // passed on.
        Game game = importFor;
        importFor = null;
        if (game != null) {
            confirm(activity, game, dir, "the folder " + dir);
        }
        return true;
    }

    private static void confirm(MainActivity activity, Game game, File from,
            String what) {
        File save = Folders.save(activity, game);
        // A refused source ends here, before the confirm dialog is shown.
        String why = SaveStore.refuseSource(from, save);
        if (why != null) {
            activity.error("Not restored: " + why + ".");
            return;
        }
        // The stamp is taken once, so the before-restore folder named in the dialog is the one the
        // restore uses.
        String when = stamp();
        Ui.confirmDanger(activity, "Restore " + game.name + "'s save?",
                "Replaced: the save in " + save + ", with " + what + ".\n\n"
                        + "First, the current save is backed up to "
                        + new File(backups(game), when + SaveStore.BEFORE_RESTORE)
                        + " (checked), so this can be undone with Restore saves…."
                        + " Nothing is deleted from the backups.",
                "Restore", () -> {
                    // The situation can have changed while the dialog was on screen.
                    if (!ready(activity, game, "restore")) {
                        return;
                    }
                    run(activity, game, "Restoring " + game.name + "'s save…", () -> SaveStore.restore(
                            from, save, backups(game), when),
                            (result, error) -> {
                                if (error != null) {
                                    activity.error("Not restored: " + error
                                            + "\n\nThe save in " + save
                                            + " is as it was"
                                            + (SaveStore.pending(save)
                                            ? ", except for an unfinished swap that is"
                                            + " finished at the next backup, restore or"
                                            + " game start" : "") + ".");
                                    return;
                                }
                                SaveStore.Restored r = (SaveStore.Restored) result;
                                Toast.makeText(activity, "Restored "
                                        + r.now.files + " files (" + SaveStore.size(r.now.bytes)
                                        + (r.parts.contains(SaveStore.DEVICE) ? ", with the device save" : "")
                                        + ")" + (r.before != null
                                        ? "; the old save is in " + r.before.dir : ""),
                                        Toast.LENGTH_LONG).show();
                            });
                });
    }
}

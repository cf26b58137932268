package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** The per-game folders: the game, its pack and shader folder and its save folder,
 *  with their defaults and the sheet that picks them. Nothing is moved or copied
 *  here but the save copy, which always asks first. */
final class Folders {
    /**
     * activityResult claims every result with these request codes, so no other picker request may
     * use 20 or 21.
     */
    static final int PICK_PACK = 20, PICK_SAVE = 21;

    /** The game whose folders are being edited, kept while a picker is open. */
    private static Game current;

    private Folders() {}

    /** This game's pack folder as the user picked it, or null. */
    static String pickedPack(Context ctx, String titleId) {
        // The per-game key wins; the shared "pack" key is only a fallback.
        String p = Prefs.folder(ctx, "pack_" + titleId);
        if (p != null) return p;
        /* A pick from the shared "pack" key counts only when that folder's pack
         * is this game's. */
        String old = Prefs.folder(ctx, "pack");
        if (old != null) {
            try {
                // Only a readable pack with exactly this title ID counts. The comparison is
                // case-sensitive, and an unreadable folder is passed over.
                if (Pack.read(new File(old)).titleId.equals(titleId)) return old; // this game's
            } catch (IOException ignored) {}
        }
        return null;
    }
    static void pickedPack(Context ctx, String titleId, String path) {
        Prefs.folder(ctx, "pack_" + titleId, path);
    }

    /** The pack for a game: the best find, taking the user's pick into account
     *  when it is still this game's; else that pick, else the old default. */
    static File packFor(Context ctx, File game, String titleId) {
        String pk = pickedPack(ctx, titleId);
        // A pick that no longer reads as this game's pack is dropped, so the search never ranks a
        // folder of another game.
        File picked = (pk != null && isPackOf(new File(pk), titleId)) ? new File(pk) : null;
        PackFind.Found f = find(ctx, picked, game, titleId);
        if (f != null) return f.dir;
        // The pick is used only when the search finds nothing, and it has already passed isPackOf;
        // the old default is the last resort.
        return picked != null ? picked : oldDefault(ctx, game, titleId);
    }

    /** The pack for a game without the user's pick: the best find, else the old default. */
    static File defaultPack(Context ctx, File game, String titleId) {
        PackFind.Found f = find(ctx, null, game, titleId);
        return f != null ? f.dir : oldDefault(ctx, game, titleId);
    }

    /** The search for a game's pack (see PackFind), with PackCheck as its test. */
    static PackFind.Found find(Context ctx, File picked, File game, String titleId) {
        // The candidates are the pick (null when there is none), the app-storage folder, places
        // near the game and its volume's root.
        List<File> packs = PackFind.candidates(picked, AppStorage.pack(ctx, titleId),
            game, titleId, PackFind.volumeRoot(game));
        // A candidate is rejected when PackCheck.blocking returns a problem for it.
        return PackFind.best(packs, titleId, Pack.isDump(game),
            p -> PackCheck.blocking(ctx, p, game));
    }

    /** The old default: app storage if it holds this game's pack, else beside the game. */
    private static File oldDefault(Context ctx, File game, String titleId) {
        File app = AppStorage.pack(ctx, titleId);
        // When app storage holds no pack of this game, whatever Pack.find returns beside the game
        // is used, checked or not.
        return isPackOf(app, titleId) ? app : Pack.find(game, titleId);
    }

    /** Whether this folder holds a readable pack of the given game. */
    private static boolean isPackOf(File dir, String titleId) {
        try { return Pack.read(dir).titleId.equals(titleId); }
        catch (IOException e) { return false; }
    }

    /** This game's save folder: its pick if any, else app storage, or the save
     *  beside the game while that still has to be copied over. */
    static File save(Context ctx, Game game) {
        if (game == null) return null;
        String saved = Prefs.folder(ctx, "save_" + game.titleId);
        // A picked save folder is returned as it is, without checking that it still exists.
        if (saved != null) return new File(saved);
        File appStore = AppStorage.save(ctx, game.titleId);
        File oldSave = Prefs.oldSaveDefault(new File(game.gameDir), game.titleId);
        /* Until a migration is recorded, an old save that still needs copying is the one shown. */
        return Prefs.migratedFrom(ctx, game.titleId) == null
            && SaveMigrate.needed(oldSave, appStore) ? oldSave : appStore;
    }

    /** The text that says where a game's default save is. */
    static String saveState(Context ctx, Game game, File save) {
        File appStore = AppStorage.save(ctx, game.titleId);
        // For an unpicked save, a folder other than app storage can only be the old save that
        // save() keeps until it is copied. The sheet never calls this for a picked folder.
        if (!SaveStore.same(save, appStore)) return " (default: your save from an earlier version,"
            + " beside the game. The game's next start copies it into the app's storage, "
            + appStore + ", and plays it from there; this folder is never changed)";
        String from = Prefs.migratedFrom(ctx, game.titleId);
        return " (default: in the app's storage"
            + (from != null ? "; copied from " + from + ", which is kept as it was" : "")
            + ")."
            + " Back up saves puts copies in "
            + Prefs.backupsDir(new File(game.gameDir), game.titleId)
            + ", on shared storage: they stay when the app is uninstalled.";
    }

    /** Open the folders sheet, asking for the game first when there is more than one. */
    static void dialog(MainActivity ui) {
        // The list is loaded fresh each time, so cards added since the last call are offered.
        List<Game> games = Game.load(ui);
        if (games.isEmpty()) {
            ui.error("No games yet: + Add game first. Each game has its own folders (its card's ⋯ › Folders…).");
            return;
        }
        // With one game there is nothing to choose, so its sheet opens directly.
        if (games.size() == 1) { dialog(ui, games.get(0)); return; }
        String[] names = new String[games.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = games.get(i).name + "  (" + games.get(i).titleId + ")";
        new AlertDialog.Builder(ui)
            .setTitle("Folders of which game?")
            .setItems(names, (d, w) -> dialog(ui, games.get(w)))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** The folders sheet for one game: a row each for the game, the pack and the save. */
    static void dialog(MainActivity ui, Game game) {
        // This is set before any picker can open, so activityResult knows which game a picked
        // folder belongs to. Reopening the sheet sets it again.
        current = game;
        LinearLayout col = new LinearLayout(ui);
        col.setOrientation(LinearLayout.VERTICAL);
        // The lambdas are built before the dialog exists. The array is filled at the show() below,
        // before any button can be pressed.
        AlertDialog[] dlg = new AlertDialog[1];

        // Read once. The "Default" lambda relies on this being non-null, which holds because row()
        // adds the second button only when its label is non-null.
        String picked = pickedPack(ui, game.titleId);
        String packProblem = Pack.libraryProblem(new File(game.packDir), game.titleId);
        String packState = packProblem == null
            ? "\nShader library 31b81e5c07ac: present." : "\n" + packProblem;
        File save = save(ui, game);
        String saveKey = "save_" + game.titleId;

        // "Pick…" on the game row goes through adding a game again, not a folder picker.
        row(ui, col, Nup.isNup(new File(game.gameDir))
                ? "Game (.nup file)" : "Game folder", game.gameDir,
            "Pick…", v -> { dlg[0].dismiss(); ui.addGame(); }, null, null);

        boolean packInApp = SaveStore.inside(new File(game.packDir), AppStorage.packs(ui));
        row(ui, col, "Pack and shader folder (pack.tsv, shaders/)",
            game.packDir + (picked != null ? " (picked)"
                : (packInApp ? " (default: in the app's storage)" : " (default: beside the game)"))
            + packState,
            "Pick…",
            v -> {
                dlg[0].dismiss();
                ui.pickFolder(PICK_PACK, "Pick the pack folder (the one with pack.tsv and shaders/)");
            },
            picked != null ? "Default" : null,
            v -> {
                dlg[0].dismiss();
                // The per-game pick is cleared first, so defaultPack below does not see it.
                pickedPack(ui, game.titleId, null);
                /* The shared pick goes too when it is this same folder. */
                if (picked.equals(Prefs.folder(ui, "pack"))) Prefs.folder(ui, "pack", null);
                /* Point the game at its default pack right away. */
                File def = defaultPack(ui, new File(game.gameDir), game.titleId);
                // When no default is found, the game keeps its current pack folder.
                if (def != null) setPack(ui, game.titleId, def);
                // The sheet is rebuilt so the labels show the new state.
                dialog(ui, def != null ? new Game(game.titleId, game.name, game.gameDir, def.getPath()) : game);
            });

        // Only a per-game save key counts as picked; it decides both the label and whether
        // "Default" is shown.
        boolean saveIsCustom = Prefs.folder(ui, saveKey) != null;
        String saveSuffix = saveIsCustom ? " (picked)" : saveState(ui, game, save);
        row(ui, col, "Save folder", save.getPath() + saveSuffix, "Pick…",
            v -> { dlg[0].dismiss(); ui.pickFolder(PICK_SAVE, "Pick the folder for " + game.name + "'s save"); },
            saveIsCustom ? "Default" : null,
            v -> { dlg[0].dismiss(); Prefs.folder(ui, saveKey, null); dialog(ui, game); });

        Ui.add(col, Ui.small(ui, "These are kept when the app is updated."
            + " Picking a folder never moves, copies or deletes anything without asking."), 16);
        dlg[0] = Ui.sheet(ui, "Folders · " + game.name, col)
            .setPositiveButton("Done", null)
            .show();
    }

    /** One folder row for the sheet: its title, its selectable detail and up to two buttons. */
    private static void row(MainActivity ui, LinearLayout root, String title, String detail,
                            String primary, View.OnClickListener primaryDo,
                            String secondary, View.OnClickListener secondaryDo) {
        LinearLayout c = Ui.inner(ui, R.color.bn_tint);
        c.addView(Ui.text(ui, title, 16, R.color.bn_text, 700));
        TextView detailView = Ui.small(ui, detail);
        // The detail is selectable so the path can be copied.
        detailView.setTextIsSelectable(true);
        Ui.add(c, detailView, 4);
        LinearLayout actions = Ui.row(ui);
        actions.addView(Ui.button(ui, primary, Ui.Kind.PRIMARY, primaryDo));
        if (secondary != null) {
            LinearLayout.LayoutParams gap = Ui.wrap();
            gap.leftMargin = Ui.dp(ui, 10);
            actions.addView(Ui.button(ui, secondary, Ui.Kind.QUIET, secondaryDo), gap);
        }
        Ui.add(c, actions, 10);
        Ui.add(root, c, 12);
    }

    /** Point every saved game with this title ID at the given pack folder. */
    static void setPack(MainActivity ui, String titleId, File newDir) {
        // Every card whose title ID matches exactly (case-sensitive) gets the new pack; its name
        // and game path stay the same.
        List<Game> gs = Game.load(ui);
        for (int i = 0; i < gs.size(); i++) {
            Game g = gs.get(i);
            if (g.titleId.equals(titleId))
                gs.set(i, new Game(g.titleId, g.name, g.gameDir, newDir.getPath()));
        }
        Game.save(ui, gs);
        ui.refresh();
    }

    /** Pick a pack folder without a game of the sheet. */
    static void pickPack(MainActivity ui) {
        // With no current game, packPicked accepts a pack of any title and reopens no sheet
        // afterwards.
        current = null;
        ui.pickFolder(PICK_PACK, "Pick the pack folder (the one with pack.tsv and shaders/)");
    }

    /** Handles the picker's result for this class's requests; true if consumed. */
    static boolean activityResult(MainActivity ui, int req, File dir) {
        // These codes are consumed even when the folder is rejected, since the error is shown
        // here.
        if (req == PICK_PACK) { packPicked(ui, dir); return true; }
        if (req == PICK_SAVE) { savePicked(ui, dir); return true; }
        return false;
    }

    /** The pack folder from the phone's picker. */
    private static void packPicked(MainActivity ui, File dir) {
        Pack pack;
        try { pack = Pack.read(dir); }
        catch (IOException e) { ui.error("Not a pack folder: " + e.getMessage()); return; }
        // A pack for a title with no profile is refused before it is matched against the game.
        String missing = Profile.missing(pack.titleId, "That pack's game");
        if (missing != null) { ui.error(missing); return; }
        Game g = current;
        // Without a current game this check is skipped.
        if (g != null && !pack.titleId.equals(g.titleId)) {
            ui.error("That pack is for " + pack.titleId + ", not " + g.name
                + " (" + g.titleId + ").");
            return;
        }
        // The pick is stored under the pack's own title ID, which equals the game's when a game is
        // current.
        pickedPack(ui, pack.titleId, dir.getPath());
        setPack(ui, pack.titleId, dir);
        /* Say whether the picked folder has the shader library. */
        String packProblem = Pack.libraryProblem(dir, pack.titleId);
        new AlertDialog.Builder(ui)
            .setTitle("Pack folder set")
            .setMessage(dir + "\n\n"
                + (packProblem == null
                    ? "It has this app's shader library (31b81e5c07ac): ready to play."
                    : packProblem))
            .setPositiveButton("OK", (d, w) -> {
                if (g != null) dialog(ui, new Game(g.titleId, g.name, g.gameDir, dir.getPath()));
            })
            .show();
    }

    /** The save folder from the phone's picker: copies the current save there
     *  when the picked folder is empty (the current folder is kept as it is), or
     *  uses it empty. */
    private static void savePicked(MainActivity ui, File dir) {
        // The game is taken from the field now, before anything asynchronous runs.
        Game g = current;
        if (g == null) return;
        String saveKey = "save_" + g.titleId;
        File currentSave = save(ui, g);
        // Picking the folder already in use changes nothing; the sheet is only reopened.
        if (currentSave != null && currentSave.getAbsolutePath().equals(dir.getAbsolutePath())) {
            dialog(ui, g);
            return;
        }
        // A copy is offered only into an empty folder from a non-empty one. Otherwise the folder
        // is used as it is.
        if (isEmpty(dir) && currentSave != null && !isEmpty(currentSave)) {
            new AlertDialog.Builder(ui)
                .setTitle("Copy the save?")
                .setMessage("The folder you picked is empty. Your current save is in " + currentSave
                        + ".\n\nCopy it into " + dir + "? The current folder stays as it is: nothing is deleted.")
                .setPositiveButton("Copy and use", (d, w) -> {
                    // The copy runs off the UI thread. The preference is written on the UI thread
                    // only after it succeeds, so a failed copy leaves the save key unchanged.
                    new Thread(() -> {
                        String err = null;
                        try { copyTree(currentSave, dir); } catch (IOException | RuntimeException e) { err = e.getMessage() != null ? e.getMessage() : e.toString(); }
                        String fin = err;
                        ui.runOnUiThread(() -> {
                            if (fin != null) { ui.error("The copy failed (" + fin + "); the save folder was not changed."); return; }
                            Prefs.folder(ui, saveKey, dir.getPath());
                            dialog(ui, g);
                        });
                    }, "nx-save-copy").start();
                })
                .setNeutralButton("Use it empty", (d, w) -> {
                    Prefs.folder(ui, saveKey, dir.getPath());
                    dialog(ui, g);
                })
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }
        Prefs.folder(ui, saveKey, dir.getPath());
        dialog(ui, g);
    }

    private static boolean isEmpty(File dir) {
        // list() returns null for a missing folder, a non-folder or an unreadable one, and each of
        // these counts as empty here.
        String[] a = dir.list();
        return a == null || a.length == 0;
    }

    /** Copies a tree, leaving files that already exist at the target as they are. */
    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing target folder is reused; only a folder that cannot be created stops the
            // copy.
            if (!dst.isDirectory() && !dst.mkdirs())
                throw new IOException("cannot create " + dst);
            File[] kids = src.listFiles();
            // A source folder that cannot be listed is skipped without an error.
            if (kids != null)
                for (File k : kids) copyTree(k, new File(dst, k.getName()));
        } else {
            // Existing target files are never overwritten, so a second run copies only what is
            // missing.
            if (!dst.exists()) Files.copy(src.toPath(), dst.toPath());
        }
    }
}

package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Starts a game sent by another app (a frontend): its .nup or game folder as
 *  the intent's data, its path as the extra "game", or its title ID as the
 *  extra "title_id". A game that is ready is played at once; otherwise Home
 *  opens with it. */
public final class FrontendLaunch extends Activity {

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated instance finishes; the launch was already handled by the first one.
        if (saved != null) { finish(); return; } // a recreated activity has nothing to launch
        Intent in = getIntent();
        // Without All files access the sent path cannot be read, so Home opens with no game.
        if (!Environment.isExternalStorageManager()) {
            Toast.makeText(this, "Turn on All files access for " + getString(R.string.app_name)
                + ", then start the game again.", Toast.LENGTH_LONG).show();
            home(null);
            return;
        }
        /* A title ID is looked up among the saved games before any path. */
        String tid = Frontend.titleId(in.getStringExtra("title_id"));
        // A title ID takes precedence over the intent's data and the "game" extra.
        if (tid != null) { byTitleId(tid); return; }
        String raw = pathOf(in);
        if (raw == null) {
            fail(in.getData() != null
                ? "The frontend sent " + in.getData() + ", which is not a file on this"
                    + " phone's storage by a path the app can read. Set the frontend to send"
                    + " the file's path, or its storage (SAF) URI from the phone's own storage."
                : "The frontend sent no game: send the .nup (or the game folder) as the"
                    + " intent's data, or the extra \"game\" with its path.");
            return;
        }
        File game = new File(Frontend.normal(raw));
        // A wrongly cased ".nup" name is reported before the file is checked for existence.
        if (Nup.wrongCase(game)) {
            fail(game.getName() + ": rename it so that its name ends in \".nup\" (lower case);"
                + " the game and the tools read only that name.");
            return;
        }
        if (!game.exists()) { fail(game + " is not there (the frontend sent " + raw + ")."); return; }
        if (!game.canRead()) { fail(game + " cannot be read. Check that All files access is on."); return; }
        // Reading the title ID opens the game file. ready() may also add a card, and both run on
        // this thread.
        new Thread(() -> {            // reads the game's title ID off the UI thread
            String id = null; String err = null;
            try { id = Pack.titleIdOf(game); } catch (IOException e) { err = e.getMessage(); }
            String ferr = err;
            Game g = (ferr == null) ? ready(game, id) : null;
            runOnUiThread(() -> {
                // Nothing is shown or started once the activity is finishing or gone (a rotation
                // destroys it without finishing; the new one reads the game again).
                if (isFinishing() || isDestroyed()) return;
                if (ferr != null) fail(ferr);
                else if (g != null) play(g);
                else home(game);        // not ready to play: Home takes over
            });
        }, "nx-frontend").start();
    }

    /** The path the frontend sent, or null: file URIs, content URIs resolved to
     *  a path (or carrying a path that exists), or an absolute "game" extra. */
    private String pathOf(Intent in) {
        Uri u = in.getData();
        if (u != null) {
            if ("file".equalsIgnoreCase(u.getScheme())) return Frontend.fileUri(u.toString());
            // Schemes other than file and content are rejected.
            if (!"content".equalsIgnoreCase(u.getScheme())) return null;
            String p = PathUtil.documentToPath(u);
            if (p != null) return p;
            /* Some URIs carry the file's path inside their own path. */
            p = Frontend.embeddedPath(u.getPath());
            // An embedded path is accepted only when it exists on disk; the caller normalizes it
            // again.
            return (p != null && new File(Frontend.normal(p)).exists()) ? p : null;
        }
        String s = in.getStringExtra("game");
        // Only absolute paths are accepted from the "game" extra.
        return (s != null && s.startsWith("/")) ? s : null;
    }

    /** The game ready to play, found without any UI (on a background thread), or
     *  null: no pack, an unreadable or mismatched one, a blocking check, a missing
     *  shader library, or a save store that is busy. */
    private Game ready(File game, String id) {
        if (Profile.missing(id, "This game") != null) return null;
        List<Game> games = Game.load(this);
        /* The saved card of this game, by the same match rules as elsewhere. */
        List<Integer> same = GameList.matches(games, id, game.getPath(),
            Game.key(game.getPath(), id), Game::key);
        // With several matching cards, the first one is used.
        Game g = same.isEmpty() ? null : games.get(same.get(0));
        /* The card's pack, or else the one found for this game. */
        File pack = g != null ? new File(g.packDir) : Folders.packFor(this, game, id);
        if (pack == null) return null;
        // A busy save store means Home has to handle this game.
        if (SaveUi.busy(id)) return null;
        Pack p;
        try {
            p = Pack.read(pack);
            // Unlike Folders, this title comparison ignores case.
            if (!p.titleId.equalsIgnoreCase(id)) return null;
            // A .nup reads its romfs path; a game folder reads its romfs.
            if (Nup.isNup(game) ? p.romfsPath(game) == null : p.romfs(game) == null) return null;
        } catch (IOException e) { return null; }
        if (PackCheck.blocking(this, p, game) != null || Pack.libraryProblem(pack, id) != null) return null;
        // A card is added only after every check has passed.
        if (g != null) return g;
        /* A game not on Home yet gets its card now. */
        return Game.put(this, new Game(id, p.name.isEmpty() ? id : p.name, game.getPath(), pack.getPath()));
    }

    /** Launch by title ID: the first saved game with that ID, from its saved path. */
    private void byTitleId(String tid) {
        for (Game g : Game.load(this)) {
            // The first card with a matching ID wins; ignoring case matches ready().
            if (!g.titleId.equalsIgnoreCase(tid)) continue;
            File game = new File(g.gameDir);
            new Thread(() -> {          // same rule as ready(): no I/O on the UI thread
                Game ok = ready(game, g.titleId);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (ok != null) play(ok); else home(game);
                });
            }, "nx-frontend").start();
            return;
        }
        fail("No game with title ID " + tid + " is on Home. Add it in "
            + getString(R.string.app_name) + " first, or send the game's file instead.");
    }

    /** Starts the game in a new task and closes this activity. */
    private void play(Game g) {
        // The game starts in its own task. The "frontend" extra marks how it was started.
        startActivity(new Intent(this, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("title_id", g.titleId).putExtra("name", g.name)
            .putExtra("game", g.gameDir).putExtra("pack", g.packDir)
            .putExtra("frontend", true));
        finish();
    }

    /** Opens Home, with the sent game if there is one, and closes this activity. */
    private void home(File game) {
        Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (game != null) i.putExtra("frontend_game", game.getPath());
        startActivity(i);
        finish();
    }

    private void fail(String message) {
        // Dismissing the dialog closes the activity, so a failure leaves nothing behind.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Cannot start the game")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setOnDismissListener(d -> finish())
            .show();
    }
}

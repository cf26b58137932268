package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One game, the way the front end shows it, with the file paths it needs to find its module again. */
final class Game implements GameList.View {
    /**
     * titleId is compared case-insensitively in this file, except in sameList, which uses exact
     * equals.
     */
    final String titleId, name, gameDir, packDir;
    // Last use time in ms; 0 when unknown.
    final long used;

    Game(String titleId, String name, String gameDir, String packDir) {
        this(titleId, name, gameDir, packDir, 0);
    }

    Game(String titleId, String name, String gameDir, String packDir, long used) {
        this.titleId = titleId; this.name = name; this.gameDir = gameDir; this.packDir = packDir;
        this.used = used;
    }

    public String titleId() { return titleId; }
    public String gameDir() { return gameDir; }
    @Override public long used() { return used; }

    /**
     * used is written only when positive, and fromJson reads a missing field as 0, so 0 always
     * round-trips as an absent field.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("title_id", titleId).put("name", name)
            .put("game", gameDir).put("pack", packDir);
        if (used > 0) o.put("used", used);
        return o;
    }

    /**
     * A missing title_id, name, game or pack throws JSONException, which load() catches.
     */
    static Game fromJson(JSONObject o) throws JSONException {
        return new Game(o.getString("title_id"), o.getString("name"),
            o.getString("game"), o.getString("pack"), o.optLong("used", 0));
    }

    private static SharedPreferences prefs(Context c) { return Prefs.open(c, "games"); }

    /**
     * On a parse error, the entries read before it are kept and the rest are dropped. A missing
     * list gives an empty one. The lock is the same one save() takes, and it is reentrant, so
     * put(), touch() and collapse() can call this while holding it.
     */
    static List<Game> load(Context c) {
        List<Game> out = new ArrayList<>();
        synchronized (Game.class) {
            try {
                JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    /**
     * The JSON is built before the lock is taken. commit() writes synchronously, so a load() after
     * this returns sees the new list.
     */
    static void save(Context c, List<Game> games) {
        JSONArray a = new JSONArray();
        try {
            for (Game g : games) a.put(g.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (Game.class) {
            prefs(c).edit().putString("list", a.toString()).commit();
        }
    }

    // Cache of game keys, held against the canonical path, title, size and mtime, so a changed file is
    // hashed again.
    private static final Map<String, String> keys = new HashMap<>();

    /**
     * A missing file gives length and mtime 0, so it still gets a cache id. Hashing runs outside
     * the lock so one slow hash doesn't block other lookups. Two threads may hash the same id at
     * once, and the later put overwrites. Entries are never removed.
     */
    static String key(String gameDir, String titleId) {
        File f = new File(gameDir);
        String id = GameList.canon(gameDir) + "|" + titleId + "|" + f.length() + "|" + f.lastModified();
        synchronized (keys) {
            if (keys.containsKey(id)) return keys.get(id);
        }
        String k = BuildCheck.gameKey(f, titleId);
        synchronized (keys) { keys.put(id, k); }
        return k;
    }

    static String key(Game g) {
        return key(g.gameDir, g.titleId);
    }

    /** Add, or update in place. One slot for one game, at the new game's place in the list. */
    static Game put(Context c, Game g, List<String> replace) {
        String k = key(g);
        // matches() only asks keyOf for entries with the same title, so priming those covers every
        // key it needs, unless the list or a file changes in between.
        for (Game x : load(c)) {
            if (x.titleId.equalsIgnoreCase(g.titleId)) key(x); // prime, so the locked part below never hashes
        }
        Game n;
        synchronized (Game.class) {
            // Reloaded under the lock so that a put() or touch() saved since the priming load
            // isn't lost.
            List<Game> list = load(c);
            // Entries for the same file, or the same title and key, share one slot.
            List<Integer> same = GameList.matches(list, g.titleId, g.gameDir, k, Game::key);
            long used = g.used;
            for (int i : same) used = Math.max(used, list.get(i).used); // keep the newest use time
            List<Game> out = new ArrayList<>();
            int at = -1;
            // replace paths are compared to gameDir exactly, without canon().
            for (int i = 0; i < list.size(); i++) {
                Game x = list.get(i);
                // Entries at replaced paths are dropped too.
                boolean drop = same.contains(i) || (replace != null && replace.contains(x.gameDir));
                // The slot takes the first dropped position.
                if (drop && at < 0) at = out.size();
                if (!drop) out.add(x);
            }
            // Name and pack come from g, so an update replaces the stored ones.
            n = new Game(g.titleId, g.name, g.gameDir, g.packDir, used);
            // Example: list [A, B, C] with B matching g gives [A, n, C]. With no match and no
            // replaced path, n goes last.
            if (at < 0) out.add(n); else out.add(at, n);
            save(c, out);
        }
        return n;
    }

    static Game put(Context c, Game g) {
        return put(c, g, null);
    }

    /** Marks the entries with these paths as used just now. */
    static void touch(Context c, Game g) {
        // Paths are compared as exact strings, without canon(). Every match is stamped, and the
        // list is saved even when none matched.
        synchronized (Game.class) {
            List<Game> list = load(c);
            for (int i = 0; i < list.size(); i++) {
                Game x = list.get(i);
                if (x.gameDir.equals(g.gameDir) && x.packDir.equals(g.packDir)) {
                    list.set(i, new Game(x.titleId, x.name, x.gameDir, x.packDir, System.currentTimeMillis()));
                }
            }
            save(c, list);
        }
    }

    /**
     * Merges duplicate entries in the stored list. Only the list changes; nothing is deleted from disk.
     * Returns true when the list was saved with fewer entries.
     */
    static boolean collapse(Context c) {
        // The collapse runs outside the lock because ready() reads and builds each pack. The lock
        // only guards the recheck and the save.
        List<Game> before = load(c);
        List<Game> after = GameList.collapse(before, Game::key, Game::ready);
        if (after.size() == before.size()) return false;
        synchronized (Game.class) {
            List<Game> now = load(c);
            if (!sameList(now, before)) return false; // somebody changed the list while we worked
            save(c, after);
        }
        for (Game g : before) {
            // Game doesn't override equals, so this is identity. It holds because
            // GameList.collapse returns the same objects it was given.
            if (!after.contains(g)) {
                Log.i("daltavik", "Home: duplicate entry merged: " + g.titleId + " "
                    + g.gameDir + " (pack " + g.packDir + "); nothing deleted");
            }
        }
        return true;
    }

    /**
     * Order matters, and only paths and title are compared. A changed name or use time doesn't
     * make the lists differ.
     */
    private static boolean sameList(List<Game> a, List<Game> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Game x = a.get(i), y = b.get(i);
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir)
                || !x.titleId.equals(y.titleId)) return false;
        }
        return true;
    }

    /** True when the pack matches the game, is finished, builds against the game folder and has a usable library. */
    static boolean ready(Game g) {
        // Any IOException or RuntimeException on the way counts as not ready.
        try {
            Pack p = Pack.read(new File(g.packDir));
            if (!p.titleId.equalsIgnoreCase(g.titleId) || p.unfinishedModule() != null) return false;
            if (!BuildCheck.build(p, new File(g.gameDir)).ok()) return false;
            File pd = new File(g.packDir);
            // Any one of the three library checks passing is enough.
            return Pack.libraryProblem(pd, g.titleId) == null
                || Pack.playableLibrary(pd, g.titleId) != null
                || Pack.legacyLibrary(pd, g.titleId) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}

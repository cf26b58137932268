package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the game's pack is, and how good it is. Candidate folders are the picked
 * pack, the app's own pack, a pack next to the game, and the android-pack and
 * <title>-work folders on the game's path, up to LEVELS folders up. Tiers: 0 ready,
 * 1 updatable, -1 unusable.
 */
final class PackFind {

    /** Shader tiers of a found pack. */
    static final int READY = 0, UPDATE = 1;

    /** How many folders above the game's folder are searched. */
    static final int LEVELS = 3;

    /** The most packs one search returns. */
    static final int MAX_PACKS = 48;

    private PackFind() {}

    /** The folders holding a pack.tsv, in the order they are preferred. */
    static List<File> candidates(File picked, File app, File game, String titleId,
            File reach) {
        // The LinkedHashSet keeps the first place of each folder and drops repeats. A folder
        // reached twice, inside the game folder and again at level 0, stays at its earlier, more
        // preferred spot.
        Set<File> c = new LinkedHashSet<>();
        if (picked != null) {
            c.add(picked.getAbsoluteFile());
        }
        if (app != null) {
            c.add(app.getAbsoluteFile());
        }
        // game must not be null. It may be the game's folder or a file in it; for a file,
        // the climb starts at its parent.
        File place = game.getAbsoluteFile();
        File named = Pack.find(place, titleId);
        if (named != null) {
            c.add(named.getAbsoluteFile());
        }
        if (place.isDirectory()) {
            // inside the game folder: the phone's pack is android-pack, the work
            // folders are <title>-work
            c.add(new File(place, "android-pack"));
            addWork(c, new File(place, titleId + "-work"));
        }
        // then the same names at each level above
        File dir = place.isDirectory() ? place : place.getParentFile();
        File top = reach == null ? null : reach.getAbsoluteFile();
        // level runs from 0 to LEVELS inclusive, so the climb covers the start folder and up to
        // three above it, four in all.
        for (int level = 0; dir != null && level <= LEVELS;
                dir = dir.getParentFile(), level++) {
            addWork(c, new File(dir, titleId + "-work"));
            c.add(new File(dir, "android-pack"));
            // The check comes after the adds, so the root's own android-pack and work folders are
            // still searched.
            if (dir.equals(top)) {
                break;         // no search climbs above the given root
            }
        }
        List<File> out = new ArrayList<>();
        for (File f : c) {
            // The cap counts only folders holding pack.tsv, not every candidate.
            if (out.size() >= MAX_PACKS) {
                break;
            }
            if (new File(f, "pack.tsv").isFile()) {
                out.add(f);
            }
        }
        return out;
    }

    /** Adds the visible subfolders of a work folder, in name order. */
    private static void addWork(Set<File> c, File titleDir) {
        // listFiles gives null when titleDir is missing or not a folder, and then nothing is
        // added.
        File[] slots = titleDir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (slots == null) {
            return;
        }
        // File order is path order, so slots come out in name order within the one folder.
        Arrays.sort(slots);
        for (File s : slots) {
            c.add(s);
        }
    }

    interface Judge {

        /** Why the pack must not be used, or null when it is fine. */
        String code(Pack p);
    }

    /** The first ready pack of the title, else the first updatable one, else null. */
    static Found best(List<File> candidates, String titleId, boolean engine, Judge judge) {
        Found playable = null;
        for (File d : candidates) {
            Pack p;
            try {
                p = Pack.read(d);
            } catch (IOException ignored) {
                continue;
            }
            // Packs marked simulated and packs of another title are never returned.
            if (p.simulated || !p.titleId.equals(titleId)) {
                continue;
            }
            int tier = shaderTier(d, titleId, engine);
            // The tier is worked out before the judge, so the judge only sees packs that could
            // still be picked.
            if (tier < 0 || tier == UPDATE && playable != null) {
                // unusable, or an updatable pack when one was already found
                continue;
            }
            if (judge.code(p) != null) {
                continue;
            }
            // A ready pack ends the search at once. An updatable one is only kept in case no ready
            // pack follows, so a later ready pack beats an earlier updatable one.
            if (tier == READY) {
                return new Found(d, p, READY);
            }
            if (playable == null) {
                playable = new Found(d, p, UPDATE);
            }
        }
        return playable;
    }

    /** READY (the library fits), UPDATE (its shaders are of an older library that
     * can be updated), or -1 (unusable). */
    static int shaderTier(File packDir, String titleId, boolean engine) {
        if (Pack.libraryProblem(packDir, titleId) == null) {
            return PackFind.READY;
        }
        Profile profile = Profile.of(titleId);
        if (profile == null) {
            return -1;
        }
        List<String> deprecated = ShaderLibs.older(packDir, titleId, BuildConfig.NX_DMSH_VK_CHAIN);
        // A stamp row counts only with exactly three colon-separated fields, and its first field
        // is matched against the older library names. For example, "x:1:2" with "x" among them
        // gives UPDATE.
        for (String row : profile.stamp.split(";")) {
            String[] c = row.trim().split(":");
            if (c.length == 3 && deprecated.contains(c[0])) {
                return PackFind.UPDATE;
            }
        }
        // with the dump tool at hand, a delta pack with readable shaders can be updated
        return engine && Pack.deltaShaders(packDir, titleId) >= 0
                ? PackFind.UPDATE : -1;
    }

    /** The top folder of the storage volume holding dir, or null. */
    static File volumeRoot(File dir) {
        File f = dir.getAbsoluteFile();
        while (f != null) {
            File parent = f.getParentFile();
            // Reaching the file system root without a match means dir is on no recognised volume.
            if (parent == null) {
                return null;
            }
            String p = parent.getPath();
            // && binds tighter than ||. Any child of /storage/emulated is returned, but a child of
            // /storage only when it is neither emulated nor self. So /storage/emulated/0/Games/a
            // gives /storage/emulated/0, and /storage/ABCD-1234/a gives /storage/ABCD-1234.
            if (p.equals("/storage/emulated") || p.equals("/storage")
                    && !f.getName().equals("emulated")
                    && !f.getName().equals("self")) {
                return f;
            }
            f = parent;
        }
        return null;
    }

    /** The games in dir: NSP files (also with a wrong-case name) and game folders
     * that are neither packs nor work folders. */
    static List<File> gamesIn(File dir) {
        List<File> out = new ArrayList<>();
        File[] l = dir.listFiles();
        if (l == null) {
            return out;
        }
        // Sorted so the games come out in path order.
        Arrays.sort(l);
        for (File f : l) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            // A folder counts as a game only when it isn't named like a work folder (sixteen hex
            // digits then -work, any case), holds no pack.tsv, and Pack.npdmOf finds something in
            // it.
            if (f.isFile() && (Nup.isNup(f) || Nup.wrongCase(f))) {
                out.add(f);
            } else if (f.isDirectory()
                    && !f.getName().matches("(?i)[0-9a-f]{16}-work")
                    && !new File(f, "pack.tsv").isFile()      // a pack, not a game folder
                    && Pack.npdmOf(f) != null) {
                out.add(f);
            }
        }
        return out;
    }

    static final class Found {
        final File dir;
        final Pack pack;
        final int tier;

        Found(File dir, Pack pack, int tier) {
            this.dir = dir;
            this.pack = pack;
            this.tier = tier;
        }
    }
}

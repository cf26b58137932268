package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** PackCheck.java: reading a launch.
    {@link #blocking} names what keeps a selected game from launching. */
final class PackCheck {

    /**
     * Loaded once under the class lock. A failed load stays null and is tried again on the next
     * call.
     */
    private static Map<String, byte[]> tools;
    /** Per pack, game, module keys and game.tsv: the result of {@link #codeNow}. */
    private static final Map<String, Boolean> codeCache = new HashMap<>();

    private PackCheck() {}

    /** A module of the game at a version (BuildCheck.mod). */
    static BuildCheck.Mod mod(File dir, String version, String module) {
        return BuildCheck.mod(dir, version, module);
    }

    /** Why {@code pack} must not start {@code dir} now; null when it may. */
    static String blocking(Context ctx, Pack pack, File dir) {
        // This order decides which message wins when both apply: a missing key is reported even
        // while a rewrite runs.
        String unfinished = pack.unfinishedModule();
        if (unfinished != null)
            return "The pack's game code is unfinished (" + unfinished + ".android.key is missing: "
                + "an update of the pack was stopped part way). Prepare again finishes it.";
        Job rewriting = rewriting(ctx, pack.dir, dir, pack.titleId);
        if (rewriting != null)
            return "The pack's game code is being rewritten (" + rewriting.name() + ": "
                + rewriting.statusText(false) + "). "
                + "Let preparing finish first.";
        return build(pack, dir);
    }

    /** A job, remembered by the launcher or in the game's work folder, that is
        rewriting this pack right now, or null. */
    static Job rewriting(Context ctx, File packDir, File dir, String titleId) {
        // Both the remembered job and the work folder's job are checked. A missing or unreadable
        // job file is skipped.
        for (File f : new File[] {
                Job.remembered(ctx), Job.fileOf(DumpCheck.workOf(dir, titleId))}) {
            if (f == null || !f.isFile()) continue;
            try {
                Job job = Job.read(f);
                // A job blocks only if it is on this same pack folder, is not done, and has its
                // rewrite step running.
                if (job.pack().getAbsolutePath().equals(packDir.getAbsolutePath())
                        && !"done".equals(job.state())
                        && "running".equals(job.stepState("rewrite")))
                    return job;
            } catch (IOException ignored) {}
        }
        return null;
    }

    /** BuildCheck's message over {@code pack} and its game. */
    static String build(Pack pack, File dir) {
        return BuildCheck.build(pack, dir).message;
    }

    /** Why the pack's shaders cannot be used, or null. */
    static String shaders(File dir, String titleId) {
        return Pack.libraryProblem(dir, titleId);
    }

    /** Whether the pack's game code keys match this build's tools against
        {@code dir}; null when that cannot be told. Cached per pack, game and keys. */
    static Boolean code(Context ctx, Pack pack, File dir) {
        String[] mods = pack.modules;
        String gv = pack.gameVersion(dir);
        // The key changes whenever a module's key file or stamp changes, or game.tsv changes size
        // or time. A missing file adds 0:0. Entries are never removed.
        StringBuilder k = new StringBuilder(pack.dir.getPath()).append('|')
            .append(dir.getPath());
        for (String m : mods) {
            File key = new File(pack.dir, m + ".android.key");
            k.append('|').append(key.length()).append(':').append(key.lastModified())
                .append(':').append(mod(dir, gv, m).stamp());
        }
        File gt = new File(pack.dir, "game.tsv");
        k.append('|').append(gt.length()).append(':').append(gt.lastModified());
        // Using containsKey lets a cached null stand, so undecidable results are not computed
        // again. Lookup and store take the lock separately, so two threads may both compute, and
        // the last put wins.
        synchronized (codeCache) {
            if (codeCache.containsKey(k.toString())) return codeCache.get(k.toString());
        }
        Boolean r = codeNow(ctx, pack, dir);
        synchronized (codeCache) { codeCache.put(k.toString(), r); }
        return r;
    }

    private static Boolean codeNow(Context ctx, Pack pack, File dir) {
        Map<String, byte[]> t = tools(ctx);
        // null means undecidable: the tools asset is unreadable or has no game.tsv for this title.
        if (t == null) return null;
        String gd = "dm/games/" + pack.titleId + "/";
        if (!t.containsKey(gd + "game.tsv")) return null;
        byte[] packGt = null;
        File gf = new File(pack.dir, "game.tsv");
        // A pack without a readable game.tsv passes null to the key calculation.
        try { if (gf.isFile()) packGt = Files.readAllBytes(gf.toPath()); }
        catch (IOException ignored) {}
        for (String m : pack.modules) {
            File kf = new File(pack.dir, m + ".android.key");
            BuildCheck.Mod nso = mod(dir, pack.gameVersion(dir), m);
            // A missing key file or module makes the answer unknown rather than a mismatch.
            if (!kf.isFile() || !nso.exists()) return null;
            try {
                String have = new String(Files.readAllBytes(kf.toPath()), StandardCharsets.UTF_8).trim();
                if (!RewriteKey.keys(t,
                    BuildConfig.NX_REWRITER.split(" "),
                    gd, m, nso::hash, packGt).contains(have)) return false;
            } catch (IOException e) { return null; }
        }
        return true;
    }

    private static Map<String, byte[]> tools(Context ctx) {
        synchronized (PackCheck.class) {
            if (tools != null) return tools;
            Map<String, byte[]> out = new HashMap<>();
            try (InputStream in = ctx.getAssets().open("pack/tools.zip");
                    ZipInputStream z = new ZipInputStream(in)) {
                ZipEntry e;
                while ((e = z.getNextEntry()) != null) {
                    String n = e.getName();
                    // 9 is the length of "dm/tools/". So only files directly in dm/tools/ and in
                    // dm/tools/rewriter_equiv/ are kept, plus each game's patches.py and game.tsv.
                    boolean want = (n.startsWith("dm/tools/") && n.indexOf('/', 9) < 0)
                        || (n.startsWith(RewriteKey.EQUIV)
                            && n.indexOf('/', RewriteKey.EQUIV.length()) < 0)
                        || (n.startsWith("dm/games/")
                            && (n.endsWith("/patches.py") || n.endsWith("/game.tsv")));
                    if (want && !e.isDirectory()) out.put(n, z.readAllBytes());
                }
            } catch (IOException e) { return null; }
            return tools = out;
        }
    }
}

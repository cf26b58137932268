package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The dedup rules for the game list. Two entries name one game when they point at the same file, or when
 * they share the title ID and a non-null key.
 */
final class GameList {
    private GameList() {}

    interface View {
        String titleId();
        String gameDir();
        /** Last use, ms; 0 when unknown. */
        long used();
    }

    // Normalized path, resolved to its canonical form when the file exists.
    static String canon(String path) {
        // null and empty come back unchanged. A path that doesn't exist, or can't be resolved, is
        // only normalized, so it may compare differently once the file appears.
        if (path == null || path.isEmpty()) return path;
        String n = Frontend.normal(path);
        try {
            File f = new File(n);
            if (f.exists()) n = Frontend.normal(f.getCanonicalPath());
        } catch (IOException | SecurityException ignored) {}
        return n;
    }

    /** True when both paths are non-null and name the same file after canon(). */
    static boolean samePath(String a, String b) {
        // Two nulls do not match.
        return a != null && b != null && canon(a).equals(canon(b));
    }

    /** Same file, or same title ID and the same non-null key. Keyless entries never match by title. */
    static boolean same(View a, String keyA, View b, String keyB) {
        if (samePath(a.gameDir(), b.gameDir())) return true; // same file, listed under two names
        // Title IDs compare case-insensitively. A null keyB makes equals false.
        return a.titleId().equalsIgnoreCase(b.titleId())
            && keyA != null && keyA.equals(keyB);
    }

    /** Every listed game in one slot: same file, or same game AND same fingerprint. */
    static <T extends View> List<Integer> matches(List<T> list, String titleId, String gameDir,
            String key, Function<T, String> keyOf) {
        List<Integer> out = new ArrayList<>();
        String c = canon(gameDir);
        for (int i = 0; i < list.size(); i++) {
            T g = list.get(i);
            // Indices come out ascending. keyOf is called only when key is non-null and the title
            // matches.
            if (canon(g.gameDir()).equals(c)) out.add(i);
            else if (key != null && g.titleId().equalsIgnoreCase(titleId) && key.equals(keyOf.apply(g))) out.add(i);
        }
        return out;
    }

    /** Listed entries for this game's ID that are NOT its slot. */
    static <T extends View> List<Integer> others(List<T> list, String titleId, String gameDir,
            String key, Function<T, String> keyOf) {
        List<Integer> same = matches(list, titleId, gameDir, key, keyOf);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Example: same-title entries at 0, 2 and 5 with slot {2} give [0, 5].
            if (!same.contains(i) && list.get(i).titleId().equalsIgnoreCase(titleId)) out.add(i);
        }
        return out;
    }

    /**
     * Collapse entries that name one game: same file (canon form), or same ID AND same fingerprint. This is
     * the game list only; removing an extra entry takes nothing off disk.
     */
    static <T extends View> List<T> collapse(List<T> list,
            Function<T, String> keyOf,
            Predicate<T> ready) {
        // Keys are computed once per entry, before the pairwise pass.
        int n = list.size();
        String[] keys = new String[n];
        // keyOf runs once per entry, but same() runs canon() on both paths for each of the
        // n(n-1)/2 pairs.
        for (int i = 0; i < n; i++) keys[i] = keyOf.apply(list.get(i));
        int[] g = new int[n];
        for (int i = 0; i < n; i++) g[i] = i;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Grouping is transitive. If A is the same file as B and B has C's key, all three
                // share a group even when A and C don't match.
                if (same(list.get(i), keys[i], list.get(j), keys[j])) union(g, i, j);
            }
        }
        // One survivor per group, chosen by better(); survivors keep their listed order.
        Boolean[] isReady = new Boolean[n];
        int[] best = new int[n];
        Arrays.fill(best, -1);
        for (int i = 0; i < n; i++) {
            int r = find(g, i);
            // i is always greater than best[r] here, so better()'s last rule gives a full tie to
            // the later entry.
            if (best[r] < 0 || better(list, ready, isReady, i, best[r])) best[r] = i;
        }
        List<T> out = new ArrayList<>();
        for (int i = 0; i < n; i++) if (best[find(g, i)] == i) out.add(list.get(i));
        return out;
    }

    /** A ready entry wins; then the most recently used; then the one listed later. */
    private static <T extends View> boolean better(List<T> list,
            Predicate<T> ready, Boolean[] isReady, int a, int b) {
        boolean ra = readyAt(list, ready, isReady, a), rb = readyAt(list, ready, isReady, b);
        if (ra != rb) return ra;
        long ua = list.get(a).used(), ub = list.get(b).used();
        if (ua != ub) return ua > ub;
        return a > b;
    }

    private static <T extends View> boolean readyAt(List<T> list,
            Predicate<T> ready, Boolean[] isReady, int i) {
        if (isReady[i] == null) isReady[i] = ready.test(list.get(i));
        return isReady[i];
    }

    private static int find(int[] g, int i) {
        while (g[i] != i) i = g[i] = g[g[i]];
        return i;
    }

    private static void union(int[] g, int a, int b) {
        int ra = find(g, a), rb = find(g, b);
        // The larger root goes under the smaller, so every root is the lowest index in its group.
        if (ra != rb) g[Math.max(ra, rb)] = Math.min(ra, rb);
    }
}

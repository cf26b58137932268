package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The per-game compatibility profiles as data, parsed once from a tab-separated table built into
 * the app. They carry what each game needs and how far it got.
 */
final class Profile {
    /** The known builds of a game, requirements and status, from the table. */
    final String titleId, name, shaderInputs, builds, reqs, status;
    final int shaderTotal;
    /** Launch overrides from column 7, or "". */
    String delta = "";
    /** The stamp from column 8, or "". */
    String stamp = "";
    /**
     * Per-game resolution mode: "" = none, "window" = pass the chosen window size,
     * "scale:SIZE=N/mode,SIZE=N/mode" = a graphics scale and operation mode per window size.
     */
    String resolution = "";
    /** The GPU timestamp mode, "submission" unless the table names another. */
    String gpuTs = "submission";
    /** The Window size from column 12, or "". */
    String window = "";
    /** The RomFS checks from column 10, or "". */
    String romfsChecks = "";

    Profile(String id, String name, int shaderTotal, String shaderInputs, String builds,
            String reqs, String status) {
        this.reqs = reqs;
        this.status = status;
        this.titleId = id;
        this.name = name;
        this.shaderTotal = shaderTotal;
        this.shaderInputs = shaderInputs;
        this.builds = builds;
    }

    /** True if the profile has a resolution mode. */
    boolean hasResolution() {
        // A value such as "scale" without the colon counts as no mode.
        return resolution.equals("window") || resolution.startsWith("scale:");
    }

    /**
     * The environment entries for the picked Window size: DM_WINDOW_SIZE in "window" mode, or
     * DM_GRAPHICS_SCALE and DM_OPMODE for a size listed in "scale:" mode.
     * Empty if this game has no such override.
     */
    List<String> resolutionEnv(String window) {
        List<String> env = new ArrayList<>();
        if (resolution.equals("window")) {
            // The window is passed as given, with no check against Prefs.WINDOWS.
            env.add("DM_WINDOW_SIZE=" + window);
        } else if (resolution.startsWith("scale:")) {
            // Find the entry for the picked size (SIZE=SCALE/mode, comma-separated); none, nothing.
            for (String pair : resolution.substring(6).split(",")) {
                int eq = pair.indexOf('='), slash = pair.indexOf('/');
                // This skips entries with no size before '=' and entries with no '/' after it
                // (indexOf gives -1). For example, "1920x1080=0/handheld" with window "1920x1080"
                // gives DM_GRAPHICS_SCALE=0 and DM_OPMODE=0; any mode word other than "handheld"
                // gives 1.
                if (eq <= 0 || slash < eq) continue;
                if (pair.substring(0, eq).equals(window)) {
                    env.add("DM_GRAPHICS_SCALE=" + pair.substring(eq + 1, slash));
                    env.add("DM_OPMODE=" + (pair.substring(slash + 1).equals("handheld") ? 0 : 1));
                    break;
                }
            }
        }
        return env;
    }

    /** True if any known profile has a resolution mode. */
    static boolean anyResolution() {
        for (Profile p : all()) if (p.hasResolution()) return true;
        return false;
    }

    /** Parses the tab-separated table; lines without a 16-digit hex title id are skipped. */
    static List<Profile> parse(String tsv) {
        List<Profile> out = new ArrayList<>();
        for (String line : tsv.split("\n")) {
            String[] c = line.split("\t", -1);
            // The -1 limit keeps trailing empty cells, so the tabs at the end of a row still count
            // as columns. Ids must be exactly 16 uppercase hex digits; lowercase ids are skipped.
            if (c.length < 5 || !c[0].matches("[0-9A-F]{16}")) continue;
            int total = 0;
            // A shader total that is not a number becomes 0 instead of dropping the row.
            try { total = Integer.parseInt(c[2]); } catch (NumberFormatException ignored) {}
            // An empty name cell falls back to the title id; columns 5 and 6 may be missing.
            Profile p = new Profile(c[0], c[1].isEmpty() ? c[0] : c[1], total, c[3], c[4],
                    c.length > 5 ? c[5] : "", c.length > 6 ? c[6] : "");
            p.delta = c.length > 7 ? c[7] : "";
            p.stamp = c.length > 8 ? c[8] : "";
            p.resolution = c.length > 9 ? c[9] : "";
            p.romfsChecks = c.length > 10 ? c[10] : "";
            // An empty GPU timestamp cell keeps the "submission" default.
            if (c.length > 11 && !c[11].isEmpty()) p.gpuTs = c[11];
            p.window = c.length > 12 ? c[12] : "";
            out.add(p);
        }
        return Collections.unmodifiableList(out);
    }

    /** The profiles built into the app, parsed on first use. */
    private static List<Profile> all;
    static synchronized List<Profile> all() {
        // Parsed once under the class lock; later calls share the same unmodifiable list.
        if (all != null) return all;
        all = parse(BuildConfig.NX_PROFILES);
        return all;
    }

    static Profile of(String titleId) {
        // The match is exact and case-sensitive; a null id matches nothing and gives null.
        for (Profile p : all()) if (p.titleId.equals(titleId)) return p;
        return null;
    }

    /** The first profile in the table. */
    static Profile first() { return all().get(0); }

    /**
     * What a dialog says when a game has no profile here: it lists the title ids this app runs.
     * Null when there is a profile.
     */
    static String missing(String titleId, String name) {
        if (of(titleId) != null) return null;
        List<String> supported = new ArrayList<>();
        for (Profile p : all()) supported.add(p.titleId);
        // With no name, the message starts with the title id alone.
        return (name == null ? titleId : name + " (" + titleId + ")")
                + " has no game profile in this app, so it cannot run here. This app runs: "
                + String.join(", ", supported) + ".";
    }

    static String versionName(long version) {
        // Version 0 is the base game; any other number reads as an update.
        return version == 0 ? "the base game" : "update " + version;
    }

    /** The message naming the builds of this game the app supports. */
    String supported() {
        List<String> versions = new ArrayList<>();
        // Builds are listed in builds-column order; buildMap is reparsed on each call.
        for (long v : buildMap().keySet()) versions.add(buildName(v));
        return "This app supports " + name + " (" + titleId + ") "
                + String.join(" or ", versions) + " only.";
    }

    /** A version in words: its @name if the table has one, the version, and the start of the main hash. */
    String buildName(long version) {
        String atName = display(version);
        String main = buildMap().getOrDefault(version, Map.of()).get("main");
        // A version missing from the map gets an empty map, so main is null and no tag is shown.
        // Longer hashes are cut to 16 characters plus an ellipsis.
        String tag = main == null ? "" : "main " + main.substring(0, Math.min(16, main.length())) + "\u2026";
        if (atName != null) {
            String number = version == 0 ? "the base game, version 0" : "update " + version;
            return atName + " (" + number + (tag.isEmpty() ? "" : ", " + tag) + ")";
        }
        return versionName(version) + (tag.isEmpty() ? "" : " (" + tag + ")");
    }

    /** The @name of a version in the builds column, null when it has none. */
    String display(long version) {
        for (String build : builds.split(";")) {
            String[] parts = build.trim().split(" ");
            // The version is compared as text, so "07" never matches 7, and only entries with more
            // than one token count. The first "@" token wins.
            if (parts.length > 1 && parts[0].equals(String.valueOf(version)))
                for (String segment : parts) if (segment.startsWith("@")) return segment.substring(1);
        }
        return null;
    }

    /** version -> module hashes, parsed from the builds column. */
    Map<Long, Map<String, String>> buildMap() {
        Map<Long, Map<String, String>> out = new LinkedHashMap<>();
        for (String build : builds.split(";")) {
            String[] parts = build.trim().split(" ");
            // The version must be all digits; one beyond the long range makes parseLong throw. A
            // repeated version replaces the earlier hashes but keeps its first position in the
            // map.
            if (parts.length < 2 || !parts[0].matches("\\d+")) continue;
            Map<String, String> tips = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // Tokens with no key before '=' (such as "@name") are ignored. Hashes are
                // lowercased; keys are not.
                if (eq > 0) tips.put(parts[i].substring(0, eq), parts[i].substring(eq + 1).toLowerCase(Locale.ROOT));
            }
            out.put(Long.parseLong(parts[0]), tips);
        }
        return out;
    }
}

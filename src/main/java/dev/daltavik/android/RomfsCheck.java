package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Verifies that a RomFS holds the expected data by comparing fixed lines of game
 * files against the checks in {@link Profile#romfsChecks}.
 */
final class RomfsCheck {
    private RomfsCheck() {}

    /**
     * @return an already-phrased error or {@code null} if every check passes. IO
     *         problems while reading a line are reported as a missing line.
     */
    static String check(Profile profile, String romfs, String mainId, long version) {
        if (profile == null || profile.romfsChecks.isEmpty() || romfs == null) return null;
        for (String entry : profile.romfsChecks.split(";")) {
            String[] parts = entry.split("\\|", -1);
            if (parts.length != 3) continue;
            int line;
            try { line = Integer.parseInt(parts[1]); } catch (NumberFormatException e) { continue; }
            // The word "main" compares the line with main's build ID instead of taking it
            // literally.
            boolean buildId = parts[2].equals("main");
            if (buildId && mainId == null) continue; // no build ID to compare against
            String got;
            try { got = line(romfs, parts[0], line); } catch (IOException e) { got = null; }
            boolean ok = got != null
                    && (buildId ? sameBuild(got, mainId) : got.equals(parts[2]));
            // The first failing check ends the scan with its message.
            if (!ok) {
                Nup.Ref n = Nup.parse(romfs);
                String layer = version == 0 ? "the base game's RomFS" : "version " + version + "'s full update RomFS";
                // Long lines are cut to 48 characters plus an ellipsis.
                String what = got == null ? "missing" : "line " + line + " is \"" + (got.length() > 48 ? got.substring(0, 48) + "\u2026" : got) + "\"";
                String expect = buildId ? "main's build ID " + mainId.substring(0, Math.min(16, mainId.length())) + "\u2026" : "\"" + parts[2] + "\"";
                return "This game " + (n != null ? ".nup" : "folder") + "'s " + (version == 0 ? "" : "update ") + "data is not " + layer
                        + " (" + parts[0] + ": " + what + ", expected " + expect + (got == null ? " on line " + line : "") + "). "
                        + "Dump or extract the " + (version == 0 ? "game" : "update") + " again as the patched RomFS"
                        + (n != null ? "." : ", or use the .nup.");
            }
        }
        return null;
    }

    /** A build hex (at least 16 hex digits) matches a module ID when one is a prefix of the other. */
    static boolean sameBuild(String hex, String moduleId) {
        hex = hex.trim().toLowerCase(Locale.ROOT);
        // Requiring 16 hex digits keeps short or empty lines from prefix-matching any ID.
        return hex.length() >= 16 && hex.matches("[0-9a-f]+")
                && (moduleId.toLowerCase(Locale.ROOT).startsWith(hex)
                        || hex.startsWith(moduleId.toLowerCase(Locale.ROOT)));
    }

    /** One line of a file from a RomFS, read from a {@code .nup} when the path names one. */
    static String line(String romfs, String sub, int n) throws IOException {
        byte[] data;
        Nup.Ref ref = Nup.parse(romfs);
        if (ref != null) {
            Nup nup = Nup.open(new File(ref.path));
            // Without a selector the newest package is read.
            Nup.Pkg pkg = ref.selector == null ? nup.newest() : nup.find(ref.selector);
            if (pkg == null) throw new IOException(romfs + ": no such package");
            // An empty sub-path inside the .nup defaults to the "romfs" directory.
            String rel = (ref.sub.isEmpty() ? "romfs" : ref.sub) + "/" + sub;
            Nup.Node node = nup.lookup(pkg, rel);
            if (node == null || node.dir) throw new IOException(romfs + "/" + sub + " is not there");
            data = nup.read(node, -1L);
        } else {
            File file = new File(romfs, sub);
            if (!file.isFile()) throw new IOException(file + " is not there");
            data = Files.readAllBytes(file.toPath());
        }
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n", -1);
        return n <= lines.length ? lines[n - 1].trim() : null;
    }
}

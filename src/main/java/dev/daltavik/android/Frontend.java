/*
 * Turns what other apps send into forms the rest of the app can compare: a checked title ID, a
 * decoded path from a file: URI, a storage path taken from a content URI's path, and a volume path
 * built from a document ID. normal() is the common end point. volumePath() runs its result through
 * it, and it folds the known primary-storage aliases into PRIMARY so that equal files compare
 * equal as strings. Everything here is string work with no file system access.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The path rules for games sent by other apps: title IDs, file: URIs, paths
 *  carried inside content URIs, and one spelling per path so that a game
 *  sent as /sdcard/x.nup matches the card saved as /storage/emulated/0/x.nup. */
final class Frontend {
    private Frontend() {}

    /** Where the phone's primary storage is written after normal(). */
    private static final String PRIMARY = "/storage/emulated/0";
    /** Other names of the primary storage, as frontends and file managers send them. */
    private static final String[] ALIASES = { "/sdcard", "/mnt/sdcard", "/storage/self/primary" };
    /** Where an absolute storage path can start inside a content URI's path. */
    private static final String[] ROOTS = { "/storage/", "/sdcard/", "/mnt/" };

    /** The title ID the extra names, upper-case as the profiles spell it, or null. */
    static String titleId(String extra) {
        // A trimmed, upper-cased ID must be exactly sixteen hex digits, so " 0123456789abcdef "
        // gives "0123456789ABCDEF", while "" or a seventeen-digit string gives null.
        if (extra == null) return null;
        // Frontends send the ID as they list it, often in lower case.
        String id = extra.trim().toUpperCase(Locale.ROOT);
        return id.matches("[0-9A-F]{16}") ? id : null;
    }

    /** The path with no doubled or trailing separators, no "." steps, and the
     *  primary storage under one name. normal(normal(p)) equals normal(p). */
    static String normal(String path) {
        StringBuilder b = new StringBuilder();
        // split drops trailing empty strings, and a leading slash yields a first empty step that
        // is skipped here. "/sdcard//Games/./x.nup/" builds "/sdcard/Games/x.nup", which the alias
        // loop turns into "/storage/emulated/0/Games/x.nup". A null path throws here.
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals(".")) continue;
            b.append('/').append(step);
        }
        // ".." is kept: only the file system knows what it leads to (canon() asks it).
        if (!path.startsWith("/")) return b.length() == 0 ? "" : b.substring(1);
        String n = b.length() == 0 ? "/" : b.toString();
        for (String a : ALIASES)
            if (n.equals(a) || n.startsWith(a + "/")) return PRIMARY + n.substring(a.length());
        return n;
    }

    /** The absolute path a file: URI names, or null. The whole rest of the
     *  string is the path: frontends send '#' and '?' in file names unescaped. */
    static String fileUri(String uri) {
        // The scheme is matched case-insensitively, so "FILE:/x" is accepted.
        if (uri == null || !uri.regionMatches(true, 0, "file:", 0, 5)) return null;
        String p = uri.substring(5);
        if (p.startsWith("//")) {
            // file://host/path: the authority (usually empty or "localhost") names no folder.
            int slash = p.indexOf('/', 2);
            if (slash < 0) return null;
            p = p.substring(slash);
        }
        if (!p.startsWith("/")) return null;
        // %XX is UTF-8; '+' is a plus in a path (URLDecoder would make it a space), and a '%'
        // not followed by two hex digits is a literal one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = p.getBytes(StandardCharsets.UTF_8);
        // Working on UTF-8 bytes lets "%C3%A9" become two bytes that join into one character when
        // the buffer turns back into a string. Bytes above 127 are negative here, so
        // Character.digit rejects them and they are copied as they are.
        for (int i = 0; i < in.length; i++) {
            // A '%' needs two bytes after it, so in "/a%2" it is copied literally.
            int hi = i + 2 < in.length && in[i] == '%' ? Character.digit(in[i + 1], 16) : -1;
            int lo = hi >= 0 ? Character.digit(in[i + 2], 16) : -1;
            if (lo >= 0) { out.write(hi * 16 + lo); i += 2; }
            else out.write(in[i]);
        }
        // The decoded path is returned without going through normal().
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The storage path inside a content URI's (decoded) path, such as
     *  /external_files/storage/emulated/0/Games/x.nup, or null. */
    static String embeddedPath(String uriPath) {
        if (uriPath == null) return null;
        int at = -1;
        // The earliest root wins, so /root/mnt/sdcard/x gives /mnt/sdcard/x.
        for (String r : ROOTS) {
            // Any occurrence counts, even one inside a file name.
            int i = uriPath.indexOf(r);
            if (i >= 0 && (at < 0 || i < at)) at = i;
        }
        return at < 0 ? null : uriPath.substring(at);
    }

    /** A volume root joined with a document ID's relative part, or null when
     *  that part steps out of the volume. */
    static String volumePath(String root, String rel) {
        // A content URI from another app can carry any ID; ".." would lead outside the volume.
        for (String step : rel.split("/")) if (step.equals("..")) return null;
        // Root "/sdcard" with rel "Games/x.nup" gives "/storage/emulated/0/Games/x.nup".
        return normal(rel.isEmpty() ? root : root + "/" + rel);
    }
}

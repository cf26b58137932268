/*
 * Reduces a parsed release list to the one update worth offering. pick() skips drafts and
 * prereleases, parses each tag with appVersion(), and keeps only versions above both the running
 * one and the best so far. It then takes the release's first .apk asset together with its sha256
 * digest. text() and mb() format the chosen version and size for display.
 */
package dev.daltavik.android;

import java.util.List;
import java.util.Locale;

/** Which release, if any, to offer: the release list as Updater reads it,
 *  compared with the running version. No network and no Android here. */
final class UpdateCheck {
    private UpdateCheck() {}

    static final class Asset {
        final String name, url;
        /** Bytes; 0 when the list gives no size. */
        final long size;
        /** "sha256:<hex>" as the list gives it, or null. */
        final String digest;
        Asset(String name, String url, long size, String digest) {
            this.name = name; this.url = url; this.size = size; this.digest = digest;
        }
    }

    static final class Release {
        final String tag, body;
        final boolean draft, prerelease;
        final List<Asset> assets;
        Release(String tag, boolean draft, boolean prerelease, String body, List<Asset> assets) {
            this.tag = tag; this.draft = draft; this.prerelease = prerelease; this.body = body; this.assets = assets;
        }
    }

    /** The release to offer, its APK, and what the download must hash to. */
    static final class Update {
        final Release release;
        final Asset apk;
        final int[] version;
        /** Lower-case hex without the "sha256:" prefix, or null when the release gives none. */
        final String sha256;
        Update(Release release, Asset apk, int[] version, String sha256) {
            this.release = release; this.apk = apk; this.version = version; this.sha256 = sha256;
        }
        String tag() { return release.tag; }
    }

    /** X.Y.Z as three numbers, or null. */
    static int[] appVersion(String v) {
        // Nine digits at most, so every part fits in an int.
        if (v == null || !v.matches("\\d{1,9}\\.\\d{1,9}\\.\\d{1,9}")) return null;
        // The regex has already fixed the form, so "01.2.3" gives [1, 2, 3], while "1.2" or
        // "1.2.3-rc" returned null above.
        String[] p = v.split("\\.");
        return new int[]{ Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
    }

    /** The newest published release newer than current that has an APK, or null. */
    static Update pick(List<Release> releases, int[] current) {
        Update best = null;
        for (Release r : releases) {
            if (r.draft || r.prerelease) continue;
            // Tags are written "v1.2.3" or "1.2.3".
            int[] v = appVersion(r.tag.startsWith("v") ? r.tag.substring(1) : r.tag);
            // The list's order is not trusted: the highest version wins, and of equal ones the first listed.
            if (v == null || compare(v, current) <= 0 || (best != null && compare(v, best.version) <= 0)) continue;
            Asset apk = null;
            // Only the first asset whose name ends in lower-case ".apk" is taken. A newer release
            // without one is passed over, so an older release with an APK can still win.
            for (Asset a : r.assets) if (a.name.endsWith(".apk")) { apk = a; break; }
            if (apk == null) continue;
            // Any sha256 digest is kept, even a malformed one: it then never matches and the
            // download is refused rather than installed unchecked.
            String sha = apk.digest != null && apk.digest.startsWith("sha256:")
                ? apk.digest.substring(7).toLowerCase(Locale.ROOT) : null;
            best = new Update(r, apk, v, sha);
        }
        return best;
    }

    private static int compare(int[] a, int[] b) {
        // The first part that differs decides, so 2.0.0 beats 1.9.9.
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    /** "X.Y.Z"; callers add the "v". */
    static String text(int[] v) {
        return v[0] + "." + v[1] + "." + v[2];
    }

    /** Bytes as megabytes with one decimal, e.g. "12.3 MB". */
    static String mb(long bytes) {
        // Locale.ROOT keeps '.' as the decimal mark: 12,900,000 bytes gives "12.3 MB", and a size
        // of 0 gives "0.0 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }
}

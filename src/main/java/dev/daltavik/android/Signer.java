package dev.daltavik.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * What a build is, computed from the signature it ships under, plus the build id and tag
 * strings shown in the frontend.
 */
final class Signer {
    private Signer() {}

    /** The SHA-256 of the certificate every official build is signed with. */
    static final String OFFICIAL = "ad232b1c519e8f14d1f6dbeaa2569847002714306bc93f18924dd3a7e8abe23e";

    /** SHA-256 of a DER certificate, as lowercase hex. */
    static String sha256(byte[] der) {
        try {
            // 32 digest bytes become 64 lowercase hex characters. The mask drops sign extension,
            // so the byte 0xAB (-85) gives "ab".
            byte[] h = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder s = new StringBuilder(64);
            for (byte b : h) {
                s.append(Character.forDigit((b >> 4) & 0xf, 16))
                        .append(Character.forDigit(b & 0xf, 16));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this path is not expected to be taken.
            throw new IllegalStateException(e);
        }
    }

    /** True when the single signer is the official key. */
    static boolean official(String[] signers) {
        // Exactly one signer is required, so the official key alongside any other signer is not
        // official. The hex comparison ignores case.
        return signers != null && signers.length == 1 && OFFICIAL.equalsIgnoreCase(signers[0]);
    }

    /** The short mark for the frontend: null when there is nothing worth showing. */
    static String mark(boolean play, String[] signers) {
        // Non-play builds get no mark at all.
        if (!play) return null;
        return official(signers) ? "official" : "unofficial build";
    }

    /**
     * The identity detail line: the signer fingerprint's first 16 hex, lowercased, plus a count
     * of any extra signers.
     */
    static String shortId(String[] signers) {
        // A fingerprint of fewer than 16 characters gives "unknown". Three signers give the first
        // 16 hex characters followed by "+2".
        if (signers == null || signers.length == 0 || signers[0] == null
                || signers[0].length() < 16) return "unknown";
        return signers[0].substring(0, 16).toLowerCase(Locale.ROOT)
                + (signers.length > 1 ? "+" + (signers.length - 1) : "");
    }

    /**
     * The build id: play builds show the release version plus the short commit; other builds
     * show the branch and the commit.
     */
    static String buildId(boolean play, String versionName, String commit, String dirty, String branch) {
        String c = commit;
        // A full commit is cut to 7 characters, but "unknown" is kept whole. The dirty suffix is
        // added after cutting.
        if (c.length() > 7 && !c.equals("unknown")) c = c.substring(0, 7);
        c += dirty;
        if (play) {
            // Keep the version up to its first '-'.
            int d = versionName.indexOf('-');
            return (d > 0 ? versionName.substring(0, d) : versionName) + " \u00b7 " + c;
        }
        // Strips the 8-character "android-" prefix, so "android-main" with commit "abc1234" gives
        // "main@abc1234".
        String b = branch.startsWith("android-") ? branch.substring(8) : branch;
        return b + "@" + c;
    }

    /** The ID line beside the wordmark; non-play builds are marked as test builds. */
    static String buildTag(boolean play, String buildId) {
        return "Banana Native " + (play ? "" : "test \u00b7 ") + buildId;
    }

    /** {@code tag} with the signing mark added, for a caption that is already a full line. */
    static String tag(String tag, boolean play, String[] signers) {
        String m = mark(play, signers);
        return m == null ? tag : tag + " \u00b7 " + m;
    }
}

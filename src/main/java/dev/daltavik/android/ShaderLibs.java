package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** One place for the on-disk shader-library layout (v-<version>/dmsh_vk.lib + inputs.tsv):
 *  the header reader, checksums, stamping, and re-stamping of a sibling library into the
 *  current version's directory. */
final class ShaderLibs {
    /** Offset and length of the version stamp field in the header. */
    static final int STAMP_VERSION_AT = 24, STAMP_VERSION_LEN = 16;
    /** Offset and length of the package ABI stamp field in the header. */
    static final int STAMP_ABI_AT = 116, STAMP_ABI_LEN = 12;

    static final String LEGACY_WARNING =
            "This game's shaders were made before versioned shader updates, so this app version " +
            "cannot update them in part. You can keep playing on them, but updating the shaders " +
            "once more with Prepare shaders is suggested: after that, shader fixes arrive as " +
            "small incremental updates.";

    /** Serialises re-stamps. */
    private static final Object RESTAMP = new Object();

    private ShaderLibs() {}

    static final int MAGIC = 0x4B56534D; // "MSVK" little-endian: identity is this value + VERSION, nothing else
    static final int VERSION = 1;

    /** Estimated minute range for translating n units of work. */
    static int[] minutes(int shaders) {
        // Worked example: shaders = 60000 gives low 5 + round(45) = 50 and high 9 + ceil(80) = 89;
        // shaders = 0 gives 5-9.
        int low = 5 + (int) Math.round(shaders * 0.045 / 60);
        int high = 9 + (int) Math.ceil(shaders * 0.08 / 60);
        // max() keeps the range at least one minute wide.
        return new int[] {low, Math.max(high, low + 1)};
    }

    /** The dialog sentence; the job text widens the same range. */
    static String minutesText(int shaders) {
        int[] r = minutes(shaders);
        return String.format(Locale.ROOT, "about %d-%d minutes", r[0], r[1]);
    }

    static String jobMinutesText(int shaders) {
        int[] r = minutes(shaders);
        // Same range, widened by 2 at the low end and 5 at the high end: shaders = 60000 reads
        // "about 52-94 minutes".
        return String.format(Locale.ROOT, "about %d-%d minutes", r[0] + 2, r[1] + 5);
    }

    /** Identity fields read from a library header. */
    static final class Header {
        String game, abi, chain, vkChain, inputs;
    }

    /**
     * Reads up to len bytes, stopping at the first NUL; at + len must lie within h.
     */
    private static String text(byte[] h, int at, int len) {
        int n = 0;
        while (n < len && h[at + n] != 0) n++;
        return new String(h, at, n, StandardCharsets.US_ASCII);
    }

    /** Strict read: magic, exact VERSION and a full 128-byte header, else no answer. */
    static Header header(File lib) {
        byte[] h = new byte[128];
        try (RandomAccessFile r = new RandomAccessFile(lib, "r")) {
            // readFully throws on files shorter than 128 bytes, so they yield null.
            r.readFully(h);
        } catch (IOException e) {
            return null;
        }
        // Both words are little-endian 32-bit values in bytes 0-3 and 4-7.
        int magic = (h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24;
        int ver = (h[4] & 0xff) | (h[5] & 0xff) << 8 | (h[6] & 0xff) << 16 | (h[7] & 0xff) << 24;
        if (magic != MAGIC || ver != VERSION) return null;
        Header out = new Header();
        out.chain = text(h, 8, 16);
        // vkChain occupies bytes 24-40, the same field that copyStamped overwrites as the version
        // stamp.
        out.vkChain = text(h, STAMP_VERSION_AT, STAMP_VERSION_LEN);
        out.game = text(h, 40, 16);
        out.inputs = text(h, 56, 16);
        String abi = text(h, STAMP_ABI_AT, STAMP_ABI_LEN);
        // An ABI that is not exactly 12 lowercase hex digits reads as "", which legacy() treats as
        // unstamped.
        out.abi = abi.matches("[0-9a-f]{12}") ? abi : "";
        return out;
    }

    /** v-<version> directories that hold a library, in no particular order. */
    private static File[] libraries(File packDir) {
        File[] dirs = new File(packDir, "shaders").listFiles(
                d -> d.getName().startsWith("v-") && new File(d, "dmsh_vk.lib").isFile());
        return dirs == null ? new File[0] : dirs;
    }

    /** The newest library outside v-<current> whose header names this title and carries the
     *  given package ABI; null if the ABI is not a valid stamp or nothing matches. */
    static File playable(File packDir, String game, String chainVersion, String packageAbi) {
        if (packageAbi == null || !packageAbi.matches("[0-9a-f]{12}")) return null;
        File best = null;
        for (File d : libraries(packDir)) {
            if (d.getName().equals("v-" + chainVersion)) continue;
            File lib = new File(d, "dmsh_vk.lib");
            Header h = header(lib);
            if (h != null && game.equals(h.game) && packageAbi.equals(h.abi)
                    && (best == null || lib.lastModified() > best.lastModified())) {
                best = lib;
            }
        }
        return best;
    }

    /** The newest library outside v-<current> for this title without an ABI stamp. */
    static File legacy(File packDir, String game, String chainVersion) {
        File best = null;
        for (File d : libraries(packDir)) {
            if (d.getName().equals("v-" + chainVersion)) continue;
            File lib = new File(d, "dmsh_vk.lib");
            Header h = header(lib);
            if (h == null || !game.equals(h.game) || !h.abi.isEmpty()) continue;
            if (best == null || lib.lastModified() > best.lastModified()) best = lib;
        }
        return best;
    }

    /** Versions other than the current one that hold a valid library for this title. */
    static List<String> older(File packDir, String game, String chainVersion) {
        List<String> out = new ArrayList<>();
        for (File d : libraries(packDir)) {
            String version = d.getName().substring(2);
            Header h = header(new File(d, "dmsh_vk.lib"));
            if (!version.equals(chainVersion) && h != null && game.equals(h.game)) out.add(version);
        }
        return out;
    }

    /** Smallest non-negative count among "version=N" cells of the delta whose version is in the
     *  given list; -1 when the delta is missing or nothing matches. */
    static int toTranslate(String delta, List<String> older) {
        if (delta == null) return -1;
        int fewest = -1;
        for (String cell : delta.split(",")) {
            int eq = cell.indexOf('=');
            // Skips cells with no '=' or an empty key; the key is trimmed before the lookup.
            if (eq <= 0 || !older.contains(cell.substring(0, eq).trim())) continue;
            try {
                int count = Integer.parseInt(cell.substring(eq + 1).trim());
                // Negative and unparsable counts are ignored. Example: "a=5,b=3,c=-1" with older
                // [a, b] gives 3.
                if (count >= 0 && (fewest < 0 || count < fewest)) fewest = count;
            } catch (NumberFormatException ignored) {
            }
        }
        return fewest;
    }

    /** Re-stamp a sibling library into v-<engineChain>. Each row of stamps is
     *  "version:source sha256:stamped sha256"; the source library must belong to this game and
     *  hash to the source digest, and the stamped copy must hash to the stamped digest.
     *  @return the source version, or null. */
    static String restamp(File packDir, String game, String engineChain, String packageAbi,
            String stamps) {
        // All arguments are checked before the disk is touched; any bad one means no re-stamp.
        if (stamps == null || stamps.isEmpty() || engineChain == null || !engineChain.matches("[0-9a-f]{12}")
                || packageAbi == null || !packageAbi.matches("[0-9a-f]{12}")) return null;
        File shaders = new File(packDir, "shaders");
        File target = new File(shaders, "v-" + engineChain);
        File partial = new File(shaders, ".restamp-" + engineChain);
        // The lock only serialises callers inside this process.
        synchronized (RESTAMP) {
            // Checked under the lock, so a second caller sees a library the first one just
            // produced.
            if (new File(target, "dmsh_vk.lib").isFile()) return null; // already present
            for (String row : stamps.split(";")) {
                String[] p = row.trim().split(":");
                // Rows naming the target version itself are skipped, as are malformed ones;
                // digests must be 64 lowercase hex digits.
                if (p.length != 3 || !p[0].matches("[0-9a-f]{12}") || p[0].equals(engineChain)
                        || !p[1].matches("[0-9a-f]{64}") || !p[2].matches("[0-9a-f]{64}")) continue;
                File src = new File(shaders, "v-" + p[0]);
                File lib = new File(src, "dmsh_vk.lib");
                Header h = header(lib);
                if (h == null || !game.equals(h.game)) continue;
                try {
                    if (!p[1].equals(sha256(lib))) continue; // pinned source library bytes
                    // Needs the library's size plus 64 MiB free; too little space ends the whole
                    // attempt rather than trying further rows.
                    if (shaders.getUsableSpace() < lib.length() + (64L << 20)) return null;
                    // A partial directory left by an earlier attempt is removed first.
                    deleteTree(partial);
                    if (!partial.mkdirs()) continue;
                    // The digest covers the bytes as written, so the copy is not read back.
                    if (!p[2].equals(copyStamped(lib, new File(partial, "dmsh_vk.lib"), engineChain, packageAbi))) {
                        deleteTree(partial);
                        continue; // stamped bytes do not match the row
                    }
                    File inputs = new File(src, "inputs.tsv");
                    if (inputs.isFile()) Files.copy(inputs.toPath(), new File(partial, "inputs.tsv").toPath());
                    // delete() only removes an empty directory. A non-empty leftover stays, and
                    // the rename below then fails for this row.
                    if (target.isDirectory()) target.delete();
                    // The partial directory's name does not start with "v-", so libraries() never
                    // lists it. The library only appears under v-<engineChain> once this rename
                    // succeeds.
                    if (!partial.renameTo(target)) {
                        deleteTree(partial);
                        continue;
                    }
                    return p[0];
                } catch (IOException | NoSuchAlgorithmException e) {
                    deleteTree(partial);
                }
            }
        }
        return null;
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    static String sha256(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    /** Copy with the new header (stamp zeroed, then the short ascii value padded with zeros);
     *  every byte is hashed as written. */
    private static String copyStamped(File from, File to, String value, String packageAbi)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            byte[] h = new byte[128];
            // read() may return fewer bytes than asked, so this loops until all 128 header bytes
            // are in.
            for (int off = 0; off < h.length; ) {
                int n = in.read(h, off, h.length - off);
                if (n < 0) throw new IOException("short library");
                off += n;
            }
            Arrays.fill(h, STAMP_VERSION_AT, STAMP_VERSION_AT + STAMP_VERSION_LEN, (byte) 0);
            byte[] stamp = value.getBytes(StandardCharsets.US_ASCII);
            // The value is cut at 16 bytes; a 12-hex-digit chain leaves 4 trailing zeros.
            System.arraycopy(stamp, 0, h, STAMP_VERSION_AT, Math.min(stamp.length, STAMP_VERSION_LEN));
            // Bytes between the two stamp fields are carried byte-identical;
            // only the two stamp fields are rewritten.
            Arrays.fill(h, STAMP_ABI_AT, STAMP_ABI_AT + STAMP_ABI_LEN, (byte) 0);
            byte[] abi = packageAbi.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(abi, 0, h, STAMP_ABI_AT, Math.min(abi.length, STAMP_ABI_LEN));
            out.write(h);
            md.update(h);
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
            // Synced before close, so the bytes reach storage before the caller renames the
            // directory.
            out.getFD().sync();
        }
        return hex(md.digest());
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}

package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reader of the NUP pack format. A pack is opened through its TOC, which is checked against the
 * TOC's SHA-256 in the header when the pack is opened, and every stored file read whole is checked
 * against the SHA-256 its TOC entry carries.
 *
 * A package of a pack is named by a ref:
 *
 *   archive.nup                   the newest package: the update when the pack has one, the base
 *                                 otherwise
 *   archive.nup:base              the base package, explicitly
 *   archive.nup:update/<version>  one update, by its version
 *   archive.nup:addon/<hex16>     one addon, by its title id
 *   archive.nup:<package>/<path>  a path inside a package
 */
final class Nup {

    /**
     * Also the suffix that parse splits a spec at, joined with ":".
     */
    static final String EXT = ".nup";

    static final int BASE = 0, UPDATE = 1, ADDON = 2;

    /** root/exefs/romfs directory ids of a package, or this when the package has no such directory. */
    static final long NONE = 0xFFFFFFFFL;

    /** One package of the pack. */
    static final class Pkg {
        final int index;
        final long titleId;
        final long rootDir, exefsDir, romfsDir;
        final long version;
        final int kind;
        final int flags;

        Pkg(int index, long titleId, long rootDir, long exefsDir, long romfsDir, long version, int kind, int flags) {
            this.index = index;
            this.titleId = titleId;
            this.rootDir = rootDir;
            this.exefsDir = exefsDir;
            this.romfsDir = romfsDir;
            this.version = version;
            this.kind = kind;
            this.flags = flags;
        }

        /** The package's ref, built from its kind, version and title id; null for any other kind. */
        String selector() {
            switch (kind) {
                case BASE: return "base";
                case UPDATE: return "update/" + version;
                // Lower-case hex, the same spelling parse gives an addon ref, so find can compare
                // the strings directly.
                case ADDON: return "addon/" + String.format(Locale.ROOT, "%016x", titleId);
                // Kinds 3 and 4 pass read's check but get no ref, so find never returns them.
                default: return null;
            }
        }
    }

    /** One node of the TOC's directory tree. size, extent and sha256 are meaningful on a file only. */
    static final class Node {
        final boolean dir;
        final long index;
        final String name;
        final long size;
        final long extentOffset;
        final long extentSize;
        final int codec;
        final byte[] sha256;
        final long firstChild, childCount;

        Node(boolean dir, long index, String name, long size, long extentOffset, long extentSize,
                int codec, byte[] sha256, long firstChild, long childCount) {
            this.dir = dir;
            this.index = index;
            this.name = name;
            this.size = size;
            this.extentOffset = extentOffset;
            this.extentSize = extentSize;
            this.codec = codec;
            this.sha256 = sha256;
            this.firstChild = firstChild;
            this.childCount = childCount;
        }
    }

    /** A parsed pack: the directory, not its blob. Holds no stream; every read opens its own. */
    final File file;
    final long fileSize;
    final long tocOffset, tocSize;
    final long blobOffset;
    final long dirCount, fileCount;
    final long poolOff, poolSize;
    final List<Pkg> packages;

    /* offFile/offDir are relative to the TOC; offKids only says where the nodes' children arrays
     * begin, the length of which the directory records give. */
    private final long offDir;

    private final long offFile;
    private final long offKids;

    /**
     * Group 1 is the package and group 2 the optional path after it; the whole rest must match.
     */
    private static final Pattern SEL = Pattern.compile("(base|update/[0-9]+|addon/[0-9a-fA-F]{16})(/.*)?");

    /**
     * Insertion order, not access order: open evicts the pack that was parsed longest ago, even if
     * it was just looked up.
     */
    private static final Map<String, Nup> cache = new LinkedHashMap<>();

    private Nup(File file, long fileSize, long tocOffset, long tocSize, long blobOffset,
            long dirCount, long fileCount, long poolOff, long poolSize, List<Pkg> packages) {
        this.file = file;
        this.fileSize = fileSize;
        this.tocOffset = tocOffset;
        this.tocSize = tocSize;
        this.blobOffset = blobOffset;
        this.dirCount = dirCount;
        this.fileCount = fileCount;
        this.poolOff = poolOff;
        this.poolSize = poolSize;
        this.packages = Collections.unmodifiableList(packages);
        // The TOC head is 48 bytes, then 64 per package, 24 per directory and 80 per file. With 2
        // packages, 10 directories and 30 files: offDir 176, offFile 416, offKids 2816.
        this.offDir = 48 + 64 * (long) packages.size();
        this.offFile = offDir + 24 * dirCount;
        this.offKids = offFile + 80 * fileCount;
    }

    /** True for a file named *.nup (more than the extension) that is not a directory. */
    static boolean isNup(File f) {
        // "x.nup" qualifies, but a file named only ".nup" does not.
        return f != null && f.getName().endsWith(EXT) && f.getName().length() > EXT.length()
                && !f.isDirectory();
    }

    /** A file whose name is a .nup with different casing. */
    static boolean wrongCase(File f) {
        // Matches "A.NUP" but not "a.nup", which isNup already accepts.
        return f != null && !f.getName().endsWith(EXT)
                && f.getName().toLowerCase(Locale.ROOT).endsWith(EXT) && f.isFile();
    }

    /** A parsed :ref. */
    static final class Ref {
        final String path;
        final String selector; // canonical, or null for the package default
        final String sub;

        Ref(String path, String selector, String sub) {
            this.path = path;
            this.selector = selector;
            this.sub = sub;
        }

        @Override
        public String toString() {
            return selector == null ? path : path + ":" + selector + (sub.isEmpty() ? "" : "/" + sub);
        }
    }

    /** Splits `path[:ref[/path-in-the-package]]` at the last `.nup:` and validates the ref's shape.
     *  Null when spec is null, or has no ref and does not name a .nup. */
    static Ref parse(String spec) {
        if (spec == null) return null;
        // The last occurrence, so a directory named like "x.nup:" earlier in the path stays part
        // of the path.
        int c = spec.lastIndexOf(EXT + ":");
        if (c < 0) {
            return spec.endsWith(EXT) && spec.length() > EXT.length() ? new Ref(spec, null, "") : null;
        }
        String path = spec.substring(0, c + EXT.length());
        String rest = spec.substring(c + EXT.length() + 1);
        // "a.nup:" with nothing after it means the package default, like "a.nup".
        if (rest.isEmpty()) return new Ref(path, null, "");
        Matcher m = SEL.matcher(rest);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a package of a .nup: \"" + rest +
                    "\" (base, update/<version> or addon/<16 hex digits>)");
        }
        String sel = m.group(1);
        // Title ids compare in lower case, as selector() prints them.
        if (sel.startsWith("addon/")) sel = sel.toLowerCase(Locale.ROOT);
        if (sel.startsWith("update/")) {
            // Too many digits for a long throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            sel = "update/" + Long.parseLong(sel.substring(7)); // no leading zeros: one spelling
        }
        String sub = m.group(2) == null ? "" : m.group(2).substring(1);
        while (sub.endsWith("/")) sub = sub.substring(0, sub.length() - 1);
        return new Ref(path, sel, sub);
    }

    /** The canonical ref of a version: base for 0, update/V otherwise. */
    static String versionSelector(long version) {
        // A version of 0 is written as base, never "update/0".
        return version == 0 ? "base" : "update/" + version;
    }

    /** A canonical spec of a package of a pack, with an optional path inside it. */
    static String spec(File nup, String selector, String sub) {
        return nup.getAbsolutePath() + ":" + selector + (sub == null || sub.isEmpty() ? "" : "/" + sub);
    }

    /** Parses a pack, keeping the last four that were parsed. The cache is keyed with the file's size
     *  and mtime, so a rebuilt pack -- same path, new content -- is parsed again rather than answered
     *  with the one it replaced. */
    static Nup open(File f) throws IOException {
        // The path alone would keep answering a replaced file with its old parse.
        String key = f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
        synchronized (cache) {
            Nup n = cache.get(key);
            if (n != null) return n;
        }
        // Parsed outside the lock so a slow read does not block other lookups. Two threads may
        // parse the same pack, and the later put wins.
        Nup n = read(f, true);
        synchronized (cache) {
            cache.put(key, n);
            while (cache.size() > 4) {
                String first = cache.keySet().iterator().next();
                cache.remove(first);
            }
        }
        return n;
    }

    /** Parses a pack without checking its TOC against the header's SHA-256, and without the cache. */
    static Nup peek(File f) throws IOException {
        return read(f, false);
    }

    private static Nup read(File f, boolean verify) throws IOException {
        if (!f.isFile()) throw new IOException(f + " is not a file");
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long fileLen = r.length();
            // The fixed header is 128 bytes, and headerSize may be larger.
            if (fileLen < 128) throw new IOException(f.getName() + " is too short for a .nup");
            byte[] header = new byte[128];
            r.readFully(header);
            if (header[0] != 'N' || header[1] != 'U' || header[2] != 'P') {
                throw new IOException(f.getName() + " is not a .nup (no NUP magic)");
            }
            if (header[3] != 1) {
                throw new IOException(f.getName() + " is .nup format " + (header[3] & 0xff) + "; this app reads format 1");
            }
            int headerSize = u16(header, 4);
            long tocOff = u64(header, 8);
            long tocSize = u64(header, 16);
            long blob = u64(header, 56);
            long size = u64(header, 64);
            long pkgCount = u32(header, 72);
            long flags = u32(header, 76);
            if (headerSize < 128) throw new IOException(f.getName() + ": header size " + headerSize);
            // Any header bytes past the first 128 are skipped by placing the TOC at headerSize.
            if (tocOff != headerSize) {
                throw new IOException(f.getName() + ": the TOC is not right after the header");
            }
            // The blob starts on a 16-byte boundary, after the whole TOC, and the TOC is at least
            // its 48-byte head.
            if ((blob & 15) != 0 || tocSize < 48 || blob < tocOff + tocSize) {
                throw new IOException(f.getName() + ": the TOC and blob offsets do not fit");
            }
            // Every extent check in node rests on fileSize being the true length.
            if (size != fileLen) {
                throw new IOException(f.getName() + " is " + fileLen + " bytes, its header says " + size +
                        ": it is incomplete (still being copied?) or damaged");
            }
            if (flags != 0) {
                throw new IOException(f.getName() + " has flags " + flags + " this app does not know");
            }
            // Capping at 65536 keeps 48 + 64 * pkgCount (at most 4194352) inside an int for the
            // array below.
            if (pkgCount < 1 || pkgCount > 65536) {
                throw new IOException(f.getName() + " has " + pkgCount + " packages");
            }
            if (48 + 64 * pkgCount > tocSize) {
                throw new IOException(f.getName() + ": the package records do not fit in the TOC");
            }
            // Only the head and package records; the directory and file tables are read per node
            // on demand.
            byte[] head = new byte[(int) (48 + 64 * pkgCount)];
            r.seek(tocOff);
            r.readFully(head);
            if (verify) {
                // the whole TOC against the header's hash, before anything computed from it is believed
                MessageDigest sha = sha256();
                sha.update(head);
                byte[] buf = new byte[65536];
                // The file position is already just past head, so this hashes the rest of the TOC
                // in order.
                long left = tocSize - head.length;
                while (left > 0) {
                    int n = r.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) throw new IOException(f.getName() + ": the TOC ends early");
                    sha.update(buf, 0, n);
                    left -= n;
                }
                // Header bytes 24 to 55 hold the TOC's SHA-256.
                if (!Arrays.equals(sha.digest(), Arrays.copyOfRange(header, 24, 56))) {
                    throw new IOException(f.getName() + ": its table of contents does not match its SHA-256: the file is damaged");
                }
            }
            // ...and only now the TOC-internal layout
            if (head[0] != 'T' || head[1] != 'O' || head[2] != 'C' || head[3] != 1) {
                throw new IOException(f.getName() + ": no TOC magic");
            }
            if (u32(head, 4) != pkgCount) {
                throw new IOException(f.getName() + ": the TOC and the header count different packages");
            }
            long dirs = u64(head, 8), files = u64(head, 16);
            long poolOff = u64(head, 24), poolSize = u64(head, 32);
            // where the tables these counts promise end, checked before the counts are believed
            long kidsEnd = 48 + 64 * pkgCount + dirs * 24 + files * 80;
            if (dirs > tocSize / 24 || files > tocSize / 80 || kidsEnd > tocSize ||
                    poolOff < kidsEnd || poolOff + poolSize > tocSize) {
                throw new IOException(f.getName() + ": the TOC's tables do not fit in it");
            }
            List<Pkg> pkgs = new ArrayList<>();
            int bases = 0;
            // The cast is exact, since pkgCount is at most 65536.
            for (int i = 0; i < (int) pkgCount; i++) {
                int off = 48 + 64 * i;
                int kind = head[off + 24] & 0xff;
                if (kind >= 5) {
                    throw new IOException(f.getName() + ": package " + i + " is of kind " + kind +
                            ", which this app does not know");
                }
                // The version is stored in 32 bits.
                Pkg p = new Pkg(i, u64(head, off), u32(head, off + 8), u32(head, off + 12), u32(head, off + 16),
                        u32(head, off + 20), kind, head[off + 25] & 0xff);
                // every directory a package names must be inside the directory table
                for (long id : new long[] {p.rootDir, p.exefsDir, p.romfsDir}) {
                    // NONE marks an absent directory and is exempt from the bound.
                    if (id != NONE && id >= dirs) {
                        throw new IOException(f.getName() + ": package " + i + " names a directory past the table");
                    }
                }
                if (p.rootDir == NONE) {
                    throw new IOException(f.getName() + ": package " + i + " has no root");
                }
                if (kind == BASE) bases++;
                pkgs.add(p);
            }
            // Zero bases is allowed; such a pack is updates or addons only.
            if (bases > 1) throw new IOException(f.getName() + " has " + bases + " base packages");
            return new Nup(f, fileLen, tocOff, tocSize, blob, dirs, files, poolOff, poolSize, pkgs);
        }
    }

    /** The BASE package, or null. */
    Pkg base() {
        for (Pkg p : packages) if (p.kind == BASE) return p;
        return null;
    }

    /** The packages of one kind. */
    List<Pkg> of(int kind) {
        List<Pkg> r = new ArrayList<>();
        for (Pkg p : packages) if (p.kind == kind) r.add(p);
        return r;
    }

    /** The package a canonical ref names, or null. */
    Pkg find(String selector) {
        for (Pkg p : packages) {
            if (selector.equals(p.selector())) return p;
        }
        return null;
    }

    /** The newest package: the update with the greatest version, else the base -- the default of a
     *  ref with no package part. */
    Pkg newest() {
        Pkg u = null;
        for (Pkg p : packages) {
            // Strictly greater, so among equal versions the first in table order wins.
            if (p.kind == UPDATE && (u == null || p.version > u.version)) u = p;
        }
        return u != null ? u : base();
    }

    /** A package ref against this pack, null-for-newest, or null when it names no package. */
    Pkg resolve(String selector) {
        return selector == null ? newest() : find(selector);
    }

    /** The program id of the pack, read off its base package, else its newest: its NPDM's, with
     *  the title id as the fallback. */
    String programId() throws IOException {
        Pkg p = base();
        if (p == null) p = newest();
        if (p == null) throw new IOException(file.getName() + " has neither a base package nor an update");
        Node npdm = lookup(p, "exefs/main.npdm");
        // The fallback is upper-case hex, unlike the lower-case spelling of addon refs.
        if (npdm == null || npdm.dir) return String.format(Locale.ROOT, "%016X", p.titleId);
        // A whole-file read, so the NPDM is hash-checked before it is parsed.
        return Pack.programId(read(npdm, -1), file.getName() + ":" + p.selector() + "/exefs/main.npdm");
    }

    /** The node of an id, read at call time: a directory below dirCount, a file after them. */
    private Node node(RandomAccessFile r, long id) throws IOException {
        // Ids below dirCount are directories, and file ids follow them. A file Node's index is its
        // position in the file table, not its id.
        if (id < dirCount) {
            byte[] rec = toc(r, offDir + 24 * id, 24);
            return new Node(true, id, name(r, u32(rec, 0), u32(rec, 4)), 0, 0, 0, 0, null,
                    u32(rec, 8), u32(rec, 12));
        }
        long fi = id - dirCount;
        if (fi >= fileCount) throw new IOException(file.getName() + ": node " + id + " past the tables");
        byte[] rec = toc(r, offFile + 80 * fi, 80);
        long size = u64(rec, 8), eo = u64(rec, 16), es = u64(rec, 24);
        int codec = rec[64] & 0xff;
        // Codec 0 is stored raw and codec 1 goes to Zstd.decode.
        if (codec > 1) {
            throw new IOException(file.getName() + ": a file of codec " + codec + ", which this app does not read");
        }
        // An empty extent skips the check. The eo + es < eo test catches a sum that overflows a
        // long.
        if (es > 0 && (eo < blobOffset || eo + es > fileSize || eo + es < eo)) {
            throw new IOException(file.getName() + ": a file's extent is outside the blob region");
        }
        return new Node(false, fi, name(r, u32(rec, 0), u32(rec, 4)), size, eo, es, codec,
                Arrays.copyOfRange(rec, 32, 64), 0, 0);
    }

    private String name(RandomAccessFile r, long off, long len) throws IOException {
        // Offsets are relative to the pool. The 4096-byte cap also keeps the int cast below exact.
        if (off + len > poolSize || len > 4096) {
            throw new IOException(file.getName() + ": a name outside the string pool");
        }
        return new String(toc(r, poolOff + off, (int) len), StandardCharsets.UTF_8);
    }

    /** n bytes at an offset into the TOC, refused when they would run past its end. */
    private byte[] toc(RandomAccessFile r, long off, int n) throws IOException {
        // An offset too large for the TOC fails here before any seek.
        if (n + off > tocSize) throw new IOException(file.getName() + ": a TOC read past its end");
        byte[] b = new byte[n];
        r.seek(tocOffset + off);
        r.readFully(b);
        return b;
    }

    /** The children of a directory; none of a file. */
    List<Node> children(Node dir) throws IOException {
        List<Node> out = new ArrayList<>();
        if (!dir.dir) return out;
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            // offKids and poolOff are both TOC-relative, so this compares like with like.
            long kids = offKids + 4 * (dir.firstChild + dir.childCount);
            // the children arrays end before the string pool
            if (kids > poolOff) {
                throw new IOException(file.getName() + ": a directory's children past the table");
            }
            byte[] ids = toc(r, offKids + 4 * dir.firstChild, (int) (4 * dir.childCount));
            // Each child id is a 4-byte little-endian entry.
            for (int i = 0; i < dir.childCount; i++) out.add(node(r, u32(ids, 4 * i)));
        }
        return out;
    }

    /** The node of a directory id, or null when the id is NONE. */
    Node dir(long index) throws IOException {
        if (index == NONE) return null;
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) { return node(r, index); }
    }

    /** A path in a package: starts with exefs/ or romfs/, or means the package's root. */
    Node lookup(Pkg p, String path) throws IOException {
        // A leading "/" makes the first part empty, so the path starts at the root; split also
        // drops trailing empty parts.
        String[] parts = path.isEmpty() ? new String[0] : path.split("/");
        Node node;
        int start = 0;
        if (parts.length > 0 && parts[0].equals("exefs")) {
            node = dir(p.exefsDir);
            start = 1;
        } else if (parts.length > 0 && parts[0].equals("romfs")) {
            node = dir(p.romfsDir);
            start = 1;
        } else {
            node = dir(p.rootDir);
        }
        // Null when a segment is missing, when a file is walked through (a file has no children),
        // or when the package lacks exefs or romfs.
        for (int i = start; node != null && i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            Node next = null;
            for (Node c : children(node)) {
                if (c.name.equals(parts[i])) { next = c; break; }
            }
            node = next;
        }
        return node;
    }

    /** The first `max` bytes of a file inside the pack, or the whole file when max is negative.
     *  Every read of a whole file is checked against the hash its TOC entry carries. */
    byte[] read(Node f, long max) throws IOException {
        if (f.dir) throw new IOException(f.name + " is a directory");
        if (f.size == 0) return new byte[0];
        // what is read into memory must fit in one array
        if (f.extentSize > 2147483631L || (max < 0 && f.size > 2147483631L)) {
            throw new IOException(f.name + " is too large to read into memory");
        }
        byte[] out;
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            if (f.codec == 0) {
                if (f.extentSize != f.size) {
                    throw new IOException(f.name + ": a raw extent of another size than the file");
                }
                // A max larger than the file is clamped to its size.
                int n = (int) (max < 0 ? f.size : Math.min(f.size, max));
                out = new byte[n];
                r.seek(f.extentOffset);
                r.readFully(out);
                // A prefix cannot be checked against a whole-file hash, so it returns unchecked.
                if (max >= 0) return out;
            } else {
                byte[] in = new byte[(int) f.extentSize];
                r.seek(f.extentOffset);
                r.readFully(in);
                out = Zstd.decode(in, 0, in.length, max);
                if (max >= 0) return out;
                // The size is compared only for whole reads, before the hash.
                if (out.length != f.size) {
                    throw new IOException(f.name + ": decompressed to " + out.length +
                            " bytes, the TOC says " + f.size);
                }
            }
        } catch (IOException e) {
            // The hash mismatch below is outside this try, so its message is not prefixed twice.
            throw new IOException(file.getName() + ": " + f.name + ": " + e.getMessage(), e);
        }
        if (!Arrays.equals(sha256().digest(out), f.sha256)) {
            throw new IOException(file.getName() + ": " + f.name +
                    " does not match its SHA-256: the file is damaged");
        }
        return out;
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // a JRE without SHA-256
        }
    }

    // little-endian reads
    static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }

    /**
     * Masked to an unsigned value, 0 to 4294967295.
     */
    static long u32(byte[] b, int o) { return Zstd.le32(b, o) & 0xffffffffL; }

    /**
     * Values of 2^63 and above come out negative, and the range checks then reject them.
     */
    static long u64(byte[] b, int o) { return u32(b, o) | (u32(b, o + 4) << 32); }
}

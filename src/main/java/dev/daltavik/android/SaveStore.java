package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Backs a save folder up, lists and cleans the backups, and puts a backup back into the save.
 *
 * A backup is a folder with a manifest file beside it that names every folder and file, with each file's
 * SHA-256 and size; a backup is trusted only while its files match its manifest. A save has a main part and,
 * when present, a device part beside it (the save's name with _device appended); a backup of layout 2 holds
 * one folder per part.
 *
 * A restore copies each part beside the save at name.restore, checks the copy against the backup, and then
 * swaps it in through marker files, so that a swap cut short is finished by recover.
 *
 * Every method that writes to a save holds the save's lock, a file beside the save folder.
 */
final class SaveStore {
    static final String MAIN = "main";
    static final String DEVICE = "device";
    static final String DEVICE_SUFFIX = "_device";
    /**
     * PARTIAL begins with a dot, so list never shows a backup still being written.
     */
    static final String PARTIAL = ".partial-";
    static final String RESTORE_SUFFIX = ".restore";
    static final String SET_SUFFIX = ".restore-set";
    static final String BEFORE_RESTORE = "-before-restore";
    static final String MANIFEST = ".manifest.tsv";
    /**
     * A partial copy older than this was abandoned (a failed backup deletes its own): it is promoted when it is
     * complete, and deleted otherwise.
     */
    static final long STALE_MS = 24L * 60 * 60 * 1000;

    private static final String HEAD = "# daltavik save backup 1";

    private SaveStore() {
    }

    /** The device half of a save, a sibling of it (it may not exist). */
    static File device(File save) {
        return new File(save.getPath() + DEVICE_SUFFIX);
    }

    /** The parts of a save by name: the main save, then the device save when it is a folder. */
    static Map<String, File> parts(File save) {
        Map<String, File> m = new LinkedHashMap<>();
        m.put(MAIN, save);
        if (device(save).isDirectory()) {
            m.put(DEVICE, device(save));
        }
        return m;
    }

    /** What a restore takes from: the folder of each part and the manifest they must match. */
    static final class Source {
        Manifest manifest;
        final Map<String, File> parts = new LinkedHashMap<>();
    }

    /** The suffixes of the folders beside a part that a swap may take the part's new files from. */
    static final String[] SWAP_SOURCES = {".new", ".re", RESTORE_SUFFIX};

    /** The folders beside a save that belong to the save's own work and are never a source to restore from. */
    private static final String[] SIBLINGS = {".new", ".re", ".work", ".old", RESTORE_SUFFIX};

    /** The result of a restore: the backup made before it, the parts restored and what the save holds now. */
    static final class Restored {
        Backup before;
        List<String> parts = new ArrayList<>();
        Manifest now;
    }

    /**
     * The parts to restore from a backup or a plain save folder. A backup with a manifest is checked against it
     * first and refused when it does not match.
     */
    static Source source(File from) throws IOException {
        Source s = new Source();
        File mf = new File(from.getParentFile(), from.getName() + MANIFEST);
        if (mf.isFile()) {
            Manifest m = readManifest(mf);
            // Damage in any part refuses the backup whole: a restore touches every part or none.
            String bad = m.diff(scan(from));
            if (bad != null) {
                throw new IOException("the backup " + from + " does not match its manifest (" + bad +
                        "): it is damaged, so it is not restored");
            }
            if (m.layout >= 2) {
                for (String part : new String[]{MAIN, DEVICE}) {
                    // Only parts the manifest names are taken; a backup without a device part
                    // leaves DEVICE out.
                    if (m.entries.containsKey(part)) {
                        s.parts.put(part, new File(from, part));
                    }
                }
                s.manifest = m;
            } else {
                // A backup made before the layout had parts: one folder of the main save.
                s.parts.put(MAIN, from);
                // A layout-1 backup is moved under "main", so the rest of restore sees the
                // layout-2 shape.
                s.manifest = new Manifest();
                s.manifest.add(MAIN, m);
            }
        } else {
            // A plain folder with no manifest: taken like a save, with its device part beside it if there is one.
            s.parts.put(MAIN, from);
            if (device(from).isDirectory()) {
                s.parts.put(DEVICE, device(from));
            }
            // Nothing to check a plain folder against here; the staged copies are compared with
            // this scan.
            s.manifest = scanParts(s.parts);
        }
        return s;
    }

    /** The path of the lock beside the save folder (never inside it). */
    static File lockFile(File save) {
        // Absolute, so a relative and an absolute path to one save reach the same lock. Beside the
        // save, so scan and copyTree never meet the lock file.
        return new File(save.getAbsoluteFile().getPath() + LOCK_SUFFIX);
    }

    /** A held lock on one save. Closing it gives the save up; the channel stays open for the process. */
    static final class Lock implements AutoCloseable {
        private final String key;
        private final FileLock lock;

        private Lock(String key, FileLock lock) {
            this.key = key;
            this.lock = lock;
        }

        @Override
        public void close() {
            // Same monitor as tryLock, so HELD and the file lock never disagree while another
            // thread asks.
            synchronized (CHANNELS) {
                try {
                    lock.release();
                } catch (IOException ignored) {
                }
                HELD.remove(key);
            }
        }
    }

    static final String LOCK_SUFFIX = ".lock";
    /** The process's lock-file channel per save, and which saves this process holds a lock on. */
    private static final Map<String, FileChannel> CHANNELS = new HashMap<>();
    private static final Set<String> HELD = new HashSet<>();

    /**
     * Locks one save at once, or returns null when it is held, by this process or another. The lock is a byte lock
     * on a file beside the save, keyed by the lock file's canonical path.
     */
    static Lock tryLock(File save) throws IOException {
        File lf = lockFile(save);
        // Keyed by the canonical path, so two File objects that reach the same save share one
        // entry.
        String key = canon(lf);
        synchronized (CHANNELS) {
            // Java file locks belong to the whole process, so a second tryLock on the same channel
            // throws instead of returning null. HELD answers for this process before that point.
            if (HELD.contains(key)) {
                return null;
            }
            // One channel per lock file is kept open. Closing a channel drops every lock taken
            // through it.
            FileChannel ch = CHANNELS.get(key);
            if (ch == null || !ch.isOpen()) {
                File parent = lf.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                ch = new RandomAccessFile(lf, "rw").getChannel();
                CHANNELS.put(key, ch);
            }
            FileLock fl;
            try {
                fl = ch.tryLock();
            } catch (OverlappingFileLockException busy) {
                // A lock already held within this JVM refuses like a foreign one.
                return null;
            }
            if (fl == null) {
                return null;
            }
            HELD.add(key);
            return new Lock(key, fl);
        }
    }

    /** tryLock, or the refusal as an error. */
    static Lock lock(File save) throws IOException {
        Lock l = tryLock(save);
        if (l != null) {
            return l;
        }
        throw new IOException("the save " + save + " is in use: its game is running (stop it first) " +
                "or a backup or restore of it is working");
    }

    /** Whether the save's lock is held elsewhere; asks without waiting. */
    static boolean inUse(File save) {
        try {
            // A free lock is taken and given back at once.
            Lock l = tryLock(save);
            if (l == null) {
                return true;
            }
            l.close();
            return false;
        } catch (IOException e) {
            // A lock file that cannot be made counts as not in use.
            return false;
        }
    }

    /**
     * The entries of a folder tree: "d" for a folder, "f hash size" for a file, keyed by the relative path,
     * with the file count and total size.
     */
    static final class Manifest {
        long bytes;
        int files;
        final TreeMap<String, String> entries = new TreeMap<>();
        /** The path of the save this came from. */
        String source = "";
        /** The backup's layout: 1 the backup folder is the main save, 2 the backup holds a folder per part. */
        int layout = 2;

        /** The first disagreement between two manifests, or null. */
        String diff(Manifest o) {
            return diff(o, false);
        }

        String diff(Manifest o, boolean caseless) {
            Map<String, String> mine = keyed(caseless);
            Map<String, String> theirs = o.keyed(caseless);
            // Reports the first key missing or different in o, in key order, before any key that
            // only o has.
            for (Map.Entry<String, String> e : mine.entrySet()) {
                String other = theirs.get(e.getKey());
                if (other == null) {
                    return e.getKey() + " is missing";
                }
                if (!other.equals(e.getValue())) {
                    return e.getKey() + " differs";
                }
            }
            for (String k : theirs.keySet()) {
                if (!mine.containsKey(k)) {
                    return k + " is extra";
                }
            }
            return null;
        }

        private Map<String, String> keyed(boolean caseless) {
            if (!caseless) {
                // The entries themselves, with no copy.
                return entries;
            }
            // Keys that differ only in case fall together here, and the later one in key order
            // wins.
            Map<String, String> low = new TreeMap<>();
            for (Map.Entry<String, String> e : entries.entrySet()) {
                low.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
            return low;
        }

        /** The entries under one part, with the part's own name gone: the part as a manifest of its own. */
        Manifest sub(String part) {
            Manifest m = new Manifest();
            // Slash included, so sub("main") turns "main/a/b" into "a/b", skips "main" itself
            // (length check) and leaves "mainx/c" out. An empty part takes every entry.
            String pre = part.isEmpty() ? "" : part + "/";
            for (Map.Entry<String, String> e : entries.entrySet()) {
                if (e.getKey().startsWith(pre) && e.getKey().length() != pre.length()) {
                    m.entries.put(e.getKey().substring(pre.length()), e.getValue());
                    if (e.getValue().startsWith("f ")) {
                        m.files++;
                        // The size is the last field of "f hash size".
                        m.bytes += Long.parseLong(e.getValue().substring(e.getValue().lastIndexOf(' ') + 1));
                    }
                }
            }
            return m;
        }

        /** Puts a part's manifest under its name in the top-level one. */
        void add(String part, Manifest m) {
            entries.put(part, "d");
            for (Map.Entry<String, String> e : m.entries.entrySet()) {
                entries.put(part + "/" + e.getKey(), e.getValue());
            }
            files += m.files;
            bytes += m.bytes;
        }
    }

    /** Scans every part into one manifest, each under its name. */
    static Manifest scanParts(Map<String, File> parts) throws IOException {
        Manifest m = new Manifest();
        for (Map.Entry<String, File> e : parts.entrySet()) {
            // A part that is not a folder on disk counts as empty.
            m.add(e.getKey(), e.getValue().isDirectory() ? scan(e.getValue()) : new Manifest());
        }
        return m;
    }

    /** The manifest of a folder tree. */
    static Manifest scan(File root) throws IOException {
        Manifest m = new Manifest();
        if (!root.isDirectory()) {
            throw new IOException(root + " is not a folder");
        }
        scan(root, "", m);
        return m;
    }

    /** Adds the entries under dir, in name order; links and anything but files and folders are refused. */
    private static void scan(File dir, String prefix, Manifest m) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("cannot list " + dir);
        }
        // Sorted so files are hashed and errors reported in a fixed order.
        Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            String rel = prefix.isEmpty() ? name : prefix + "/" + name;
            // Checked on the name itself, never on the path behind it.
            if (Files.isSymbolicLink(f.toPath())) {
                throw new IOException(rel + " is a link: a save folder holds files and folders only");
            }
            if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                m.entries.put(rel, "d");
                scan(f, rel, m);
            } else if (Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                long size = f.length();
                m.entries.put(rel, "f " + sha256(f) + " " + size);
                m.bytes += size;
                m.files++;
            } else {
                throw new IOException(rel + " is neither a file nor a folder");
            }
        }
    }

    /** The file's SHA-256 as lowercase hex, read in chunks so a large save never enters memory fully. */
    static String sha256(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at the end; 0 cannot occur with this non-empty buffer.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // The mask keeps a negative byte to two digits: -1 prints "ff", and 10 prints "0a".
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Writes a manifest: the header, the layout, source, file count and byte rows, then one row per entry
     * ("f" hash size path, or "d" path), through a temporary file renamed into place.
     */
    static void writeManifest(Manifest m, File to) throws IOException {
        StringBuilder s = new StringBuilder(HEAD).append('\n');
        s.append("layout\t").append(m.layout).append('\n');
        s.append("source\t").append(m.source).append('\n');
        s.append("files\t").append(m.files).append('\n');
        s.append("bytes\t").append(m.bytes).append('\n');
        for (Map.Entry<String, String> e : m.entries.entrySet()) {
            // The spaces in "f hash size" become tabs, giving the four columns readManifest
            // expects: "f", hash, size, path. A folder row is "d", path.
            s.append(e.getValue().replace(' ', '\t')).append('\t').append(e.getKey()).append('\n');
        }
        // Renamed into place, so a reader never finds a half-written manifest under the final
        // name.
        File tmp = new File(to.getPath() + ".tmp");
        writeSynced(tmp, s.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(to)) {
            throw new IOException("cannot write " + to);
        }
    }

    /** Reads a manifest back; one without a layout row is layout 1. */
    static Manifest readManifest(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).equals(HEAD)) {
            throw new IOException(f + " is not a save backup manifest");
        }
        Manifest m = new Manifest();
        // Set before the rows are read, so a manifest without a layout row stays layout 1.
        m.layout = 1;
        for (String line : lines.subList(1, lines.size())) {
            // The -1 keeps trailing empty fields, so a row "source" plus a tab splits into two
            // fields and reads back as an empty source.
            String[] p = line.split("\t", -1);
            // Rows of any other shape are skipped; files and bytes are counted again from the "f"
            // rows, never taken from their own rows.
            if (p[0].equals("source") && p.length == 2) {
                m.source = p[1];
            } else if (p[0].equals("layout") && p.length == 2) {
                m.layout = Integer.parseInt(p[1]);
            } else if (p[0].equals("f") && p.length == 4) {
                // Stored as "f hash size", the same form scan builds, so diff compares the two as
                // equal strings.
                m.entries.put(p[3], "f " + p[1] + " " + p[2]);
                m.files++;
                m.bytes += Long.parseLong(p[2]);
            } else if (p[0].equals("d") && p.length == 2) {
                m.entries.put(p[1], "d");
            }
        }
        return m;
    }

    /** A backup folder and what its manifest says about it. */
    static final class Backup {
        final File dir;
        final String name;
        final String source;
        final long bytes;
        final int files;
        final boolean device;

        Backup(File dir, Manifest m) {
            this.dir = dir;
            this.name = dir.getName();
            this.source = m.source;
            this.bytes = m.bytes;
            this.files = m.files;
            // A layout-1 backup never has a device part.
            this.device = m.layout >= 2 && m.entries.containsKey(DEVICE);
        }

        boolean beforeRestore() {
            return name.contains(BEFORE_RESTORE);
        }
    }

    /** The backups in a folder, by name in reverse order; only folders whose manifest can be read. */
    static List<Backup> list(File backups) {
        List<Backup> out = new ArrayList<>();
        // Partials and other dot names are never listed; a folder without a readable manifest is
        // dropped below.
        File[] dirs = backups.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) {
            return out;
        }
        // Names starting with the yyyymmdd-hhmmss stamp sort newest first.
        Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
        for (File d : dirs) {
            try {
                out.add(new Backup(d, readManifest(new File(backups, d.getName() + MANIFEST))));
            } catch (IOException | RuntimeException ignored) {
                // Not a backup of this app: it is left out of the list.
            }
        }
        return out;
    }

    /** A free backup name: name, then name + "-2", "-3"... while a backup, manifest or partial with it exists. */
    static String freeName(File backups, String name) {
        for (int i = 1; ; i++) {
            String tried = i == 1 ? name : name + "-" + i;
            // A partial holding the name also blocks it, so a backup in progress or a stale
            // partial is never overwritten.
            if (!new File(backups, tried).exists() && !new File(backups, tried + MANIFEST).exists()
                    && !new File(backups, PARTIAL + tried).exists()) {
                return tried;
            }
        }
    }

    /**
     * Cleans the backups folder of leftovers older than STALE_MS: a partial that matches its manifest is promoted
     * to its name; other partials, manifests without their folder and temporary manifests are deleted.
     * Returns what went.
     */
    static List<File> cleanStale(File backups, long now) {
        List<File> removed = new ArrayList<>();
        File[] all = backups.listFiles();
        if (all == null) {
            return removed;
        }
        for (File f : all) {
            String name = f.getName();
            if (name.startsWith(PARTIAL) && f.isDirectory() && now - f.lastModified() >= STALE_MS) {
                String display = name.substring(PARTIAL.length());
                File man = new File(backups, display + MANIFEST);
                File dst = new File(backups, display);
                // Only a partial whose files all match its manifest was completed before the rename.
                boolean complete = false;
                try {
                    // backupLocked writes the manifest before renaming the partial, so a crash
                    // between the two leaves a matching manifest and a complete partial. Only then
                    // is the partial promoted, and never over an existing folder.
                    complete = man.isFile() && !dst.exists() && readManifest(man).diff(scan(f)) == null;
                } catch (IOException | RuntimeException ignored) {
                }
                if (complete && f.renameTo(dst)) {
                    removed.add(f);
                }
            }
        }
        // Listed again so promoted partials are no longer seen under their partial name, and their
        // manifests now have a folder beside them and stay.
        all = backups.listFiles();
        if (all == null) {
            return removed;
        }
        for (File f : all) {
            String name = f.getName();
            if (now - f.lastModified() < STALE_MS) {
                continue;
            }
            boolean go = (name.startsWith(PARTIAL) && f.isDirectory())
                    || f.isFile() && ((name.endsWith(MANIFEST) && !new File(backups, name.substring(0, name.length() - MANIFEST.length())).isDirectory())
                    || name.endsWith(MANIFEST + ".tmp"));
            if (go) {
                deleteTree(f);
                removed.add(f);
            }
        }
        return removed;
    }

    /** Backs up one save into backups/name (or a free name like it), checked before it is kept. */
    static Backup backup(File save, File backups, String name) throws IOException {
        try (Lock lock = lock(save)) {
            return backupLocked(save, backups, name);
        }
    }

    /** backup for a caller that already holds save's lock. */
    private static Backup backupLocked(File save, File backups, String name) throws IOException {
        // A save caught halfway through a swap would otherwise be backed up in that state.
        recoverLocked(save);
        Map<String, File> parts = parts(save);
        // Without a main folder, a device save alone is still backed up.
        if (!save.isDirectory() && !parts.containsKey(DEVICE)) {
            throw new IOException("there is no save folder at " + save);
        }
        if (!save.isDirectory()) {
            parts.remove(MAIN);
        }
        if (!backups.isDirectory() && !backups.mkdirs()) {
            throw new IOException("cannot create " + backups);
        }
        for (File part : parts.values()) {
            // Checked both ways: a backups folder inside the save would be copied into itself, and
            // the reverse would scan the backups as save files.
            if (inside(backups, part) || inside(part, backups)) {
                throw new IOException("the backups folder " + backups + " and the save folder " + part + " overlap");
            }
        }
        // Run first, so a promoted partial already holds its name when freeName picks one.
        cleanStale(backups, System.currentTimeMillis());
        String finalName = freeName(backups, name);
        File tmp = new File(backups, PARTIAL + finalName);
        File dst = new File(backups, finalName);
        // Scanned before the copy; the second scan below is compared with this one.
        Manifest want = scanParts(parts);
        want.source = save.getAbsolutePath();
        try {
            if (!tmp.mkdirs()) {
                throw new IOException("cannot create " + tmp);
            }
            for (Map.Entry<String, File> p : parts.entrySet()) {
                // Each part goes into its own folder named after it, matching the entries of want,
                // which has layout 2.
                copyTree(p.getValue(), new File(tmp, p.getKey()));
            }
            String bad = want.diff(scan(tmp));
            if (bad != null) {
                throw new IOException("the copy does not match the save (" + bad + ")");
            }
            // A second scan of the save catches files that changed during the copy.
            Manifest again = scanParts(parts);
            String gone = want.diff(again);
            if (gone != null) {
                throw new IOException("the save changed while it was copied (" + gone + "): is the game running?");
            }
            // The manifest goes first; the rename of the partial folder publishes the backup.
            writeManifest(want, new File(backups, finalName + MANIFEST));
            if (!tmp.renameTo(dst)) {
                // Removed so no manifest is left without its folder.
                new File(backups, finalName + MANIFEST).delete();
                throw new IOException("cannot name the backup " + dst);
            }
        } finally {
            // After a successful rename the partial no longer exists; on any failure it is removed
            // here.
            if (tmp.exists()) {
                deleteTree(tmp);
            }
        }
        return new Backup(dst, want);
    }

    /**
     * Why from cannot be restored into save, or null: it overlaps a part of the save, or it is one of the save's
     * own working folders.
     */
    static String refuseSource(File from, File save) {
        for (File part : new File[]{save, device(save)}) {
            if (inside(from, part) || inside(part, from)) {
                return "the folder to restore from (" + from + ") and the save folder (" + part + ") overlap";
            }
            for (String state : SIBLINGS) {
                // The save's own working folders are refused. For example, a save /x/slot1 cannot
                // be restored from /x/slot1.old or /x/slot1.restore.
                if (same(from, new File(part.getPath() + state))) {
                    return from + " is a working folder of the save (" + state + "), not a save to restore";
                }
            }
        }
        return null;
    }

    /**
     * Puts a backup (or a plain save folder) into the save: every part whole, or none. A save with files is backed
     * up first as stamp + BEFORE_RESTORE. Each part is copied beside its save and checked against the backup before
     * anything is overwritten; then the parts are swapped in through markers that recover finishes after a crash.
     * @param from the backup folder, or a save folder whose device part (if any) sits beside it
     * @return the backup made before, the parts restored and what the save holds now
     */
    static Restored restore(File from, File save, File backups, String stamp) throws IOException {
        // Checked before the lock, so a refused source leaves no trace.
        String refused = refuseSource(from, save);
        if (refused != null) {
            throw new IOException(refused);
        }
        try (Lock lock = lock(save)) {
            // A swap left unfinished is completed before the before-restore backup copies the
            // save.
            recoverLocked(save);
            Source src = source(from);
            // Restoring the main save alone would pair it with a device save that belongs to another one.
            boolean device = src.parts.containsKey(DEVICE);
            // Only files count: an empty device folder does not block restoring a backup without
            // one.
            if (!device && hasFiles(device(save))) {
                throw new IOException(from + " has no device save, but " + device(save) + " has one: " +
                        "restoring only the main save would pair it with another device save, so it is not restored. " +
                        "A backup made by this app holds both");
            }
            Restored done = new Restored();
            boolean nonempty = false;
            // A save with nothing in it is not backed up first; backupLocked would refuse a save
            // with no folders at all.
            for (File p : parts(save).values()) {
                String[] list = p.list();
                if (list != null && list.length > 0) {
                    nonempty = true;
                }
            }
            if (nonempty) {
                done.before = backupLocked(save, backups, stamp + BEFORE_RESTORE);
            }
            Map<File, File> swaps = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, File> p : src.parts.entrySet()) {
                    File part = p.getKey().equals(MAIN) ? save : device(save);
                    // The staging sits in the part's own folder, because markerOk accepts only a
                    // source with the same parent and stage 2 moves files by rename.
                    File staging = new File(part.getAbsoluteFile().getParentFile(), part.getName() + RESTORE_SUFFIX);
                    if (staging.exists()) {
                        deleteTree(staging);
                    }
                    // Checked again because deleteTree reports no failure.
                    if (staging.exists()) {
                        throw new IOException("cannot clear " + staging);
                    }
                    copyTree(p.getValue(), staging);
                    // Registered before the check, so the catch below also removes this staging
                    // when it does not match.
                    swaps.put(part, staging);
                    // A staged copy that does not match the backup never replaces the save.
                    String bad = src.manifest.sub(p.getKey()).diff(scan(staging));
                    if (bad != null) {
                        throw new IOException("the copy beside the save does not match the backup (" + bad +
                                "): the save was not changed");
                    }
                    // A part that did not exist yet, such as a new device save, gets an empty
                    // folder for the swap to fill.
                    if (!part.isDirectory() && !part.mkdirs()) {
                        throw new IOException("cannot create " + part);
                    }
                    done.parts.add(p.getKey());
                }
            } catch (IOException | RuntimeException e) {
                // No marker exists yet, so the save is untouched: the stagings just go.
                for (File s : swaps.values()) {
                    deleteTree(s);
                }
                throw e;
            }
            // The set names every part and its staging before any marker is written; recover turns a set left
            // behind by a crash into markers, so the parts are swapped all or none.
            StringBuilder set = new StringBuilder();
            for (Map.Entry<File, File> pair : swaps.entrySet()) {
                set.append(pair.getKey().getAbsolutePath()).append('\t')
                        .append(pair.getValue().getAbsolutePath()).append('\n');
            }
            // Order matters: the set is synced, then every marker, and only then is the set
            // removed. A crash before the set goes leaves it for recoverLocked, which writes any
            // marker still missing, so either every part swaps or none does.
            writeSynced(setFile(save), set.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<File, File> pair : swaps.entrySet()) {
                writeSynced(marker(pair.getKey(), 1), pair.getValue().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            }
            if (!setFile(save).delete()) {
                throw new IOException("cannot remove " + setFile(save));
            }
            for (Map.Entry<File, File> pair : swaps.entrySet()) {
                apply(pair.getValue(), pair.getKey(), true);
                deleteTree(pair.getValue());
            }
            Map<String, File> nowParts = new LinkedHashMap<>();
            for (String name : done.parts) {
                nowParts.put(name, name.equals(MAIN) ? save : device(save));
            }
            done.now = scanParts(nowParts);
            Manifest restored = new Manifest();
            for (String part : done.parts) {
                restored.add(part, src.manifest.sub(part));
            }
            // Paths are compared ignoring case, so names that differ only in case still match
            // here.
            String bad = restored.diff(done.now, true);
            if (bad != null) {
                throw new IOException("the save does not match the backup after the restore (" + bad + ")");
            }
            return done;
        }
    }

    /** The marker of a swap into part at the given stage (1 or 2); it holds the path of the swap's source. */
    static File marker(File part, int stage) {
        return new File(part.getPath() + ".pend" + stage);
    }

    /** The list of parts and their stagings written while a restore places its markers. */
    static File setFile(File save) {
        return new File(save.getPath() + SET_SUFFIX);
    }

    /** Whether a swap or a restore set is left to finish: a marker of either part, or the set file. */
    static boolean pending(File save) {
        for (File part : new File[]{save, device(save)}) {
            if (marker(part, 1).exists() || marker(part, 2).exists()) {
                return true;
            }
        }
        return setFile(save).exists();
    }

    /**
     * Replaces the contents of b with those of a (a folder beside b named by one of SWAP_SOURCES), marked first
     * so that recover finishes it after a crash; a is removed afterwards.
     */
    static void swap(File a, File b) throws IOException {
        writeSynced(marker(b, 1), a.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        apply(a, b, true);
        deleteTree(a);
    }

    /**
     * The rest of a marked swap: stage 1 (when asked) and marker 2, then marker 1 goes, stage 2 moves the files
     * over, and marker 2 goes.
     */
    private static void apply(File a, File b, boolean stage1) throws IOException {
        // Stage 1 must never run again once stage 2 has started. Stage 2 moves files out of a, so
        // a rerun of stage 1 would delete from b every file already moved there. Marker 2 is
        // written after stage 1 and before marker 1 goes, so recover resumes at stage 2 only.
        if (stage1) {
            stage1(a, b);
            writeSynced(marker(b, 2), a.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        }
        // A marker already gone counts as removed; only one still present is an error.
        if (!marker(b, 1).delete() && marker(b, 1).exists()) {
            throw new IOException("cannot remove " + marker(b, 1));
        }
        // The removal of marker 1 is made durable before any file moves.
        dirSync(b);
        stage2(a, b);
        if (!marker(b, 2).delete() && marker(b, 2).exists()) {
            throw new IOException("cannot remove " + marker(b, 2));
        }
    }

    /** Whether a may be the source of a swap into b: b's name with a SWAP_SOURCES suffix, in the same folder. */
    static boolean markerOk(File a, File b) {
        boolean name = false;
        for (String source : SWAP_SOURCES) {
            if (a.getName().equals(b.getName() + source)) {
                name = true;
            }
        }
        File pa = a.getAbsoluteFile().getParentFile();
        File pb = b.getAbsoluteFile().getParentFile();
        return name && pa != null && pb != null && same(pa, pb);
    }

    /** Finishes whatever a crash left of a restore or swap of the save, under its lock. */
    static boolean recover(File save) throws IOException {
        try (Lock lock = lock(save)) {
            return recoverLocked(save);
        }
    }

    /**
     * recover for a caller that already holds save's lock. A restore set left behind is turned into markers for
     * the parts whose staging is still there, then each part's swap is finished. Returns whether anything was done.
     */
    static boolean recoverLocked(File save) throws IOException {
        boolean did = false;
        File set = setFile(save);
        if (set.isFile()) {
            for (String line : Files.readAllLines(set.toPath(), StandardCharsets.UTF_8)) {
                String[] c = line.split("\t");
                if (c.length != 2) {
                    continue;
                }
                File b = new File(c[0]);
                File a = new File(c[1]);
                // A set that names anything but this save's two parts and their .restore folders
                // stops recovery rather than moving files elsewhere.
                if (!same(b, save) && !same(b, device(save)) || !a.getName().equals(b.getName() + RESTORE_SUFFIX)
                        || !markerOk(a, b)) {
                    throw new IOException(set + " names " + line.replace('\t', ' ')
                            + ", not this save's parts: the save is left as it is; move that file away to use the save");
                }
                // No marker is written for a staging that is gone, for a part already at stage 2,
                // or where marker 1 already names this staging.
                if (a.isDirectory() && !marker(b, 2).exists() && !names(marker(b, 1), a, b)) {
                    writeSynced(marker(b, 1), a.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (!set.delete()) {
                throw new IOException("cannot remove " + set);
            }
            did = true;
        }
        for (File b : new File[]{save, device(save)}) {
            did |= recoverPart(b);
        }
        return did;
    }

    /** Whether the marker m already names a as the source of a swap into b. */
    private static boolean names(File m, File a, File b) {
        try {
            if (!m.isFile()) {
                return false;
            }
            File x = new File(new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8).trim());
            return markerOk(x, b) && same(x, a);
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether d holds a file anywhere below it (empty folders do not count). */
    static boolean hasFiles(File d) {
        String[] list = d.list();
        if (list == null) {
            return false;
        }
        for (String name : list) {
            File f = new File(d, name);
            // Anything that is not a folder, including a link, counts as a file.
            if (!Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS) || hasFiles(f)) {
                return true;
            }
        }
        return false;
    }

    /** Makes the entries of b's parent folder durable; best effort. */
    static void dirSync(File b) {
        File d = b.getAbsoluteFile().getParentFile();
        if (d == null) {
            return;
        }
        try (FileChannel ch = FileChannel.open(d.toPath(), StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException | RuntimeException ignored) {
            // Not every filesystem can sync a folder.
        }
    }

    /**
     * Finishes an interrupted swap into part b: a leftover b.old is moved back or removed, then the highest
     * marker decides. A stage-1 marker whose source holds no files while b does means stage 1 never took
     * anything, so the swap is dropped; otherwise the swap is run on from its stage.
     */
    private static boolean recoverPart(File b) throws IOException {
        boolean did = false;
        // If b is gone, b.old is moved back to b; if both exist, b.old goes.
        File old = new File(b.getPath() + ".old");
        if (Files.exists(old.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.exists(b.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                if (!old.renameTo(b)) {
                    throw new IOException("cannot move " + old + " back to " + b);
                }
            } else {
                deleteTree(old);
            }
            did = true;
        }
        // Marker 2 is looked at first: when it exists, stage 1 has finished and only the moves
        // remain, even if marker 1 is still there.
        for (int stage = 2; stage >= 1; stage--) {
            File m = marker(b, stage);
            if (!m.isFile()) {
                continue;
            }
            String names = new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8).trim();
            // Nothing can be finished without a source path.
            if (names.isEmpty()) {
                // A marker that names no source is dropped.
                m.delete();
                did = true;
                continue;
            }
            File src = new File(names);
            if (!markerOk(src, b)) {
                throw new IOException(m + " names " + names + ", not " + b.getName() +
                        ".new / .re / .restore: the save is left as it is; move that marker away to use the save");
            }
            // A stage-1 swap needs its source in full; at stage 2 the source may already be
            // emptied and removed, and stage2 then moves nothing.
            if (stage == 1 && !src.isDirectory()) {
                throw new IOException(m + " names " + names + ", which is gone: the save is left as it is; " +
                        "move that marker away to use the save");
            }
            // Stage 1 against an empty source would leave b empty. If b still holds files, the
            // swap is dropped and b is kept as it is.
            if (stage == 1 && !hasFiles(src) && hasFiles(b)) {
                if (!m.delete()) {
                    throw new IOException("cannot remove " + m);
                }
                dirSync(b);
                deleteTree(src);
                did = true;
                // Only the highest marker is acted on; apply removes marker 1 as well, so marker 1
                // is never read after marker 2.
                break;
            }
            if (!b.isDirectory() && !b.mkdirs()) {
                throw new IOException("cannot create " + b);
            }
            apply(src, b, stage == 1);
            if (src.exists()) {
                deleteTree(src);
            }
            did = true;
            break;
        }
        return did;
    }

    /**
     * First swap stage, safe to repeat: removes from b everything that a does not have, or has as the other
     * kind (file or folder), going down into folders both have.
     */
    private static void stage1(File a, File b) throws IOException {
        String[] names = b.list();
        if (names == null) {
            return;
        }
        for (String n : names) {
            File pa = new File(a, n);
            File pb = new File(b, n);
            boolean da = Files.isDirectory(pa.toPath(), LinkOption.NOFOLLOW_LINKS);
            boolean db = Files.isDirectory(pb.toPath(), LinkOption.NOFOLLOW_LINKS);
            // An entry that is a file on one side and a folder on the other is removed, so stage
            // 2's rename or mkdir does not collide with it.
            if (!Files.exists(pa.toPath(), LinkOption.NOFOLLOW_LINKS) || da != db) {
                deleteTree(pb);
            } else if (db) {
                stage1(pa, pb);
            }
        }
    }

    /**
     * Second swap stage, safe to repeat: moves every file of a to the same place in b, creating folders as
     * needed, and removes a's folders once they are empty.
     */
    private static void stage2(File a, File b) throws IOException {
        String[] names = a.list();
        if (names == null) {
            return;
        }
        for (String n : names) {
            File pa = new File(a, n);
            File pb = new File(b, n);
            if (Files.isDirectory(pa.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                if (!pb.isDirectory() && !pb.mkdir()) {
                    throw new IOException("cannot create " + pb);
                }
                stage2(pa, pb);
                // Failure is ignored: a folder that still holds something stays, and is removed
                // later with a.
                pa.delete();
            } else {
                // Relies on rename replacing a file b already holds under the name. Stage 1 has
                // removed anything in b of the other kind.
                if (!pa.renameTo(pb)) {
                    throw new IOException("cannot move " + pa + " to " + pb);
                }
            }
        }
    }

    /** Copies a file or folder tree; links are refused. */
    static void copyTree(File from, File to) throws IOException {
        if (Files.isSymbolicLink(from.toPath())) {
            throw new IOException(from + " is a link");
        }
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            String[] list = from.list();
            if (list == null) {
                throw new IOException("cannot list " + from);
            }
            for (String n : list) {
                copyTree(new File(from, n), new File(to, n));
            }
        } else {
            try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
                // Each copied file is synced before the copy is trusted.
                out.getFD().sync();
            }
        }
    }

    /** Writes a file and syncs it to disk before returning. */
    private static void writeSynced(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            out.getFD().sync();
        }
    }

    /** Removes a file or folder tree without following links. */
    static void deleteTree(File f) {
        if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteTree(c);
                }
            }
        }
        // The result is ignored; callers that need the file gone check that it no longer exists.
        f.delete();
    }

    /** The canonical path, or the absolute one when it cannot be found. */
    static String canon(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /** Whether two files have the same canonical path. */
    static boolean same(File a, File b) {
        return canon(a).equals(canon(b));
    }

    /** Whether f is dir or lies under it (compared on canonical paths with a trailing slash). */
    static boolean inside(File f, File dir) {
        // The trailing slash keeps sibling prefixes apart: /x/save2/ does not start with /x/save/.
        String a = canon(f) + "/";
        String d = canon(dir) + "/";
        return a.startsWith(d);
    }

    /** A byte count in bytes, KB, MB or GB. */
    static String size(long bytes) {
        // For example, 1536 bytes gives "1.5 KB".
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** A name that starts with a yyyymmdd-hhmmss stamp as a date and time; other names as they are. */
    static String when(String name) {
        if (!name.matches("\\d{8}-\\d{6}.*")) {
            return name;
        }
        // Index 8 is the dash between date and time; each pair of digits after it is taken by
        // position.
        String d = name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6, 8) + " "
                + name.substring(9, 11) + ":" + name.substring(11, 13) + ":" + name.substring(13, 15);
        return d + (name.contains(BEFORE_RESTORE) ? " (automatic, before a restore)" : "");
    }
}

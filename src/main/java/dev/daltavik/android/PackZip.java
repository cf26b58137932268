package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** A pack zip the user exported or brought back in, into and out of the library.
 *
 *  The export is the folder's bytes in a plain zip: no compression at all,
 *  and every entry carries its size and CRC32 before its bytes, so the zip
 *  can be read back and checked through ZipFile.
 *
 *  On import the zip may hold the pack at its root or under one top folder;
 *  every write path stays under the staging folder and every link is
 *  refused. */
final class PackZip
{
    /**
     * Holds only static helpers and is never instantiated.
     */
    private PackZip() {}

    /** The marker under which an extracted import waits until its checks
     *  pass; and the one under which a replaced pack waits until its
     *  successor holds its name. */
    static final String PARTIAL = ".partial";
    static final String REPLACED = ".replaced";

    /** banana-pack-<title>-<version>.zip, with every character outside
     *  0-9 A-Z a-z . _ - in the version replaced by _. */
    static String exportName(Pack pack)
    {
        // Only the version is cleaned, not the title ID: version "1.2 beta/3" gives
        // "banana-pack-<title>-1.2_beta_3.zip".
        return "banana-pack-" + pack.titleId + "-"
            + pack.version.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /** Every regular file under dir by its relative path: symlinks and
     *  anything else that is neither a file nor a folder stop the export —
     *  nothing is silently left out of a pack. */
    static TreeMap<String, File> files(File dir) throws IOException
    {
        TreeMap<String, File> out = new TreeMap<>();
        files(dir, "", out);
        return out;
    }

    private static void files(File dir, String rel,
        TreeMap<String, File> out) throws IOException
    {
        // list() answers null when dir is not a folder or cannot be read; that stops the export
        // instead of passing for an empty folder.
        String[] names = dir.list();
        if (names == null) throw new IOException(
            "cannot list " + dir);
        for (String name : names)
        {
            File entry = new File(dir, name);
            String relPath = rel.isEmpty() ? name : rel + "/" + name;
            // Links are caught before the NOFOLLOW_LINKS tests, so a link to a folder gets this
            // message rather than "neither a file nor a folder".
            if (Files.isSymbolicLink(entry.toPath())) throw new IOException(
                relPath + " is a link: a pack holds files and folders only");
            if (Files.isDirectory(entry.toPath(),
                LinkOption.NOFOLLOW_LINKS))
                files(entry, relPath, out);
            else if (Files.isRegularFile(entry.toPath(),
                LinkOption.NOFOLLOW_LINKS))
                out.put(relPath, entry);
            else throw new IOException(relPath
                + " is neither a file nor a folder");
        }
    }

    private static long crc(File f) throws IOException
    {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(f))
        {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0;)
                crc.update(buffer, 0, n);
        }
        return crc.getValue();
    }

    /** The first free name: taken when the final file or its partial
     *  marker is there. */
    static File freeFile(File dir, String name)
    {
        File file = new File(dir, name);
        String stem = name.endsWith(".zip")
            ? name.substring(0, name.length() - 4) : name;
        // The first candidate is the name itself, then the stem with -2, -3, and so on: "p.zip",
        // "p-2.zip", "p-3.zip". A leftover .partial also keeps its name taken.
        for (int n = 2; file.exists()
            || new File(file.getPath() + PARTIAL).exists(); n++)
            file = new File(dir, stem + "-" + n + ".zip");
        return file;
    }

    /** Writes the pack folder out as a zip under a free name in outDir and
     *  returns the file. The bytes are written under a partial name and read
     *  back whole before the zip takes its own name. Whatever goes wrong —
     *  a write fault or a read-back mismatch — drops the partial and
     *  throws. */
    static File export(File packDir, File outDir) throws IOException
    {
        Pack pack = Pack.read(packDir);
        // Refused up front, as the message says; otherwise the zip would land among the pack's own
        // files.
        if (SaveStore.inside(outDir, packDir)) throw new IOException(
            "the zip cannot go inside the pack folder " + packDir);
        if (!(outDir.isDirectory() || outDir.mkdirs()))
            throw new IOException("cannot create " + outDir);
        // The files are listed before the partial zip exists, so the zip never lists itself.
        TreeMap<String, File> sources = files(packDir);
        File dest = freeFile(outDir, exportName(pack));
        File tmp = new File(dest.getPath() + PARTIAL);
        try
        {
            TreeMap<String, long[]> want = new TreeMap<>();
            try (FileOutputStream fo = new FileOutputStream(tmp);
                ZipOutputStream zos = new ZipOutputStream(fo))
            {
                // STORED entries must carry size, compressed size and CRC before putNextEntry, or
                // ZipOutputStream throws; so each file is read once for its CRC and a second time
                // for its bytes.
                zos.setMethod(ZipOutputStream.STORED);
                byte[] buffer = new byte[65536];
                for (Map.Entry<String, File> e : sources.entrySet())
                {
                    File f = e.getValue();
                    long size = f.length();
                    ZipEntry ze = new ZipEntry(e.getKey());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(size);
                    ze.setCompressedSize(size);
                    ze.setCrc(crc(f));
                    ze.setTime(f.lastModified());
                    zos.putNextEntry(ze);
                    long written = 0;
                    try (InputStream in = new FileInputStream(f))
                    {
                        for (int n; (n = in.read(buffer)) > 0;)
                        {
                            zos.write(buffer, 0, n);
                            written += n;
                        }
                    }
                    // Checked before closeEntry: a file that grew or shrank between the CRC pass
                    // and the copy stops the export.
                    if (written != size) throw new IOException(e.getKey()
                        + " changed while it was written");
                    zos.closeEntry();
                    // Size and CRC kept by name for the read-back below.
                    want.put(e.getKey(), new long[] { size, ze.getCrc() });
                }
                // finish writes the central directory, and sync puts the bytes on disk before the
                // zip is read back and renamed.
                zos.finish();
                fo.getFD().sync();
            }
            // Every entry must be one that was written, with the same size and CRC, and the count
            // must match, so no file is missing.
            try (ZipFile zf = new ZipFile(tmp))
            {
                int seen = 0;
                for (Enumeration<? extends ZipEntry> en
                    = zf.entries(); en.hasMoreElements();)
                {
                    ZipEntry ze = en.nextElement();
                    long[] exp = want.get(ze.getName());
                    if (exp == null || exp[0] != ze.getSize()
                        || exp[1] != ze.getCrc()) throw new IOException(
                        "the zip does not match the pack at " + ze.getName());
                    seen++;
                }
                if (seen != want.size()) throw new IOException(
                    "the zip has " + seen + " files, the pack "
                    + want.size());
            }
            // The zip takes its own name only after the read-back passed.
            if (!tmp.renameTo(dest)) throw new IOException(
                "cannot name the zip " + dest);
        }
        finally
        {
            // After a successful rename tmp is gone, so only a failed run removes anything here.
            if (tmp.exists()) tmp.delete();
        }
        return dest;
    }

    /** Whether the name stays inside the pack: backslashes, absolute or
     *  drive paths, NUL characters and every "." or ".." segment are
     *  refused. The prefix, if any, is stripped; trailing slashes go, and
     *  null is returned for an empty rest. */
    static String safeName(String name, String prefix) throws IOException
    {
        // split with -1 keeps empty trailing segments; "a/./b", "../x", "/x", "C:x" and "a\\b" are
        // all refused, while "a//b" passes.
        if (name.indexOf('\\') >= 0 || name.startsWith("/")
            || name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*")
            || java.util.Arrays.stream(name.split("/", -1))
                .anyMatch(s -> s.equals("..") || s.equals(".")))
            throw new IOException("the zip has an entry outside the pack ("
                + name + "): it is not imported");
        if (!prefix.isEmpty())
        {
            if (!name.startsWith(prefix)) throw new IOException(
                "the zip has files beside its top folder (" + name + ")");
            name = name.substring(prefix.length());
        }
        // With prefix "P/", "P/shaders/" becomes "shaders", and "P/" itself becomes null.
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        return name.isEmpty() ? null : name;
    }

    /** The prefix to strip — "" when pack.tsv stands at the root, else the
     *  one top folder. A zip with no pack.tsv anywhere is no pack. */
    static String prefix(ZipFile zf) throws IOException
    {
        // A root pack.tsv means no prefix, whatever else the zip holds.
        if (zf.getEntry("pack.tsv") != null) return "";
        String top = null;
        for (Enumeration<? extends ZipEntry> en
            = zf.entries(); en.hasMoreElements();)
        {
            String n = en.nextElement().getName();
            int slash = n.indexOf('/');
            String t = slash < 0 ? null : n.substring(0, slash + 1);
            // Every entry needs a slash and the same first segment; one file at the root or a
            // second top folder fails. The prefix keeps its slash, as in "P/".
            if (t == null || (top != null && !top.equals(t)))
                throw new IOException("the zip has no pack.tsv at its root");
            top = t;
        }
        // An empty zip leaves top null and is refused here.
        if (top == null || zf.getEntry(top + "pack.tsv") == null)
            throw new IOException("the zip has no pack.tsv "
                + "(it is not a pack made by Export pack…)");
        return top;
    }

    /** The title ID pack.tsv names — in the zip or in the folder a user may
     *  have brought back in as such. */
    static String titleOf(File source) throws IOException
    {
        byte[] tsv;
        if (source.isDirectory())
        {
            File file = new File(source, "pack.tsv");
            if (!file.isFile()) throw new IOException(
                source + " has no pack.tsv: not a pack folder");
            tsv = Files.readAllBytes(file.toPath());
        }
        else try (ZipFile zf = new ZipFile(source);
            InputStream in = zf.getInputStream(zf.getEntry(
                prefix(zf) + "pack.tsv")))
        {
            tsv = in.readAllBytes();
        }
        catch (ZipException e)
        {
            throw new IOException(source.getName()
                + " is not a zip file (" + e.getMessage() + ")");
        }
        for (String line : new String(tsv, StandardCharsets.UTF_8)
            .split("\n"))
            if (line.startsWith("title_id\t"))
                return line.substring(9).trim().toUpperCase(Locale.ROOT);
        throw new IOException("pack.tsv has no title_id");
    }

    /** Extracts the zip into a new folder to. Any zip fault anywhere throws;
     *  the caller removes to. */
    static void extract(File zip, File to) throws IOException
    {
        try (ZipFile zf = new ZipFile(zip))
        {
            String prefix = prefix(zf);
            List<ZipEntry> all = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> en
                = zf.entries(); en.hasMoreElements();)
                all.add(en.nextElement());
            // All names are checked before anything is created, so a bad entry throws before to
            // exists.
            for (ZipEntry e : all) safeName(e.getName(), prefix);
            // mkdirs answers false when to already exists, so extraction only goes into a fresh
            // folder.
            if (!to.mkdirs()) throw new IOException("cannot create " + to);
            // The trailing separator keeps a sibling such as "X.partial2" from passing as inside
            // "X.partial".
            String root = to.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[65536];
            for (ZipEntry e : all)
            {
                String name = safeName(e.getName(), prefix);
                // The top folder's own entry strips to nothing and is skipped.
                if (name == null) continue;
                File out = new File(to, name);
                if (!out.getCanonicalPath().startsWith(root))
                    throw new IOException("the zip has an entry outside "
                        + "the pack (" + e.getName()
                        + "): it is not imported");
                if (e.isDirectory())
                {
                    if (!(out.isDirectory() || out.mkdirs()))
                        throw new IOException("cannot create " + out);
                    continue;
                }
                File parent = out.getParentFile();
                if (!(parent.isDirectory() || parent.mkdirs()))
                    throw new IOException("cannot create " + parent);
                // two entries meaning one path must not glue into one file
                if (out.exists())
                    throw new IOException("the zip has " + name + " twice");
                try (InputStream in = zf.getInputStream(e);
                    FileOutputStream fo = new FileOutputStream(out))
                {
                    for (int n; (n = in.read(buffer)) > 0;)
                        fo.write(buffer, 0, n);
                    fo.getFD().sync();
                }
            }
        }
        catch (ZipException e)
        {
            // Also covers a fault met while reading entries, not only while opening.
            throw new IOException(zip.getName() + " is not a whole zip file ("
                + e.getMessage() + ")");
        }
    }

    /** Copies or extracts the pack into packs/<titleId>.partial and checks
     *  it: the title (and, when want is given, that it is that title), the
     *  game's profile, a finished module with .android.key and a shader
     *  library. A failed check removes the folder; a staged one is left for
     *  the caller to name or remove. */
    static Pack stage(File source, File packs, String want)
        throws IOException
    {
        String title = titleOf(source);
        // titleOf has already upper-cased it, so 16 hex digits in upper case is the only accepted
        // form.
        if (!title.matches("[0-9A-F]{16}")) throw new IOException(
            "pack.tsv names the title " + title + ", not a title ID");
        // A non-null answer is the message to show, and the import stops.
        String missing = Profile.missing(title, "That pack's game");
        if (missing != null) throw new IOException(missing);
        if (want != null && !want.equals(title))
            throw new IOException("that pack is for " + title
                + ", not " + want);
        File to = new File(packs, title);
        File part = new File(packs, title + PARTIAL);
        // Checked both ways: a source inside packs, or holding it, would be copied into itself.
        if (SaveStore.inside(source, packs)
            || SaveStore.inside(packs, source))
            throw new IOException(source
                + " is the app's own pack folder (or holds it): "
                + "nothing to import");
        // A partial left by an earlier run is cleared; it is checked again because the copy must
        // start in an empty folder.
        if (part.exists()) SaveStore.deleteTree(part);
        if (part.exists()) throw new IOException(
            "cannot clear " + part);
        try
        {
            if (source.isDirectory())
            {
                if (!part.mkdirs()) throw new IOException(
                    "cannot create " + part);
                for (Map.Entry<String, File> e
                    : files(source).entrySet())
                {
                    File out = new File(part, e.getKey());
                    if (!out.getParentFile().isDirectory()
                        && !out.getParentFile().mkdirs())
                        throw new IOException("cannot create "
                            + out.getParentFile());
                    SaveStore.copyTree(e.getValue(), out);
                }
            }
            else extract(source, part);
            Pack pack = Pack.read(part);
            // The staged pack.tsv must name the same title that titleOf read from the source.
            if (!pack.titleId.equals(title))
                throw new IOException("pack.tsv names " + pack.titleId);
            if (pack.simulated) throw new IOException(
                "that pack is a placeholder of the simulated engine, "
                + "not a pack to play");
            String unfinished = pack.unfinishedModule();
            if (unfinished != null) throw new IOException(
                "the pack's code is unfinished (" + unfinished
                + " has no .android.key): prepare it again where it was made");
            // Either a current library or at least one versioned one is enough.
            if (Pack.libraryOf(part) == null && Pack.libraryVersions(part)
                .isEmpty()) throw new IOException("the pack has no shader"
                + " library (shaders/v-<version>/dmsh_vk.lib)");
            return pack;
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure removes the partial. Runtime faults are wrapped so that callers only
            // handle IOException.
            SaveStore.deleteTree(part);
            throw e instanceof IOException ? (IOException)e
                : new IOException(e.getMessage(), e);
        }
    }

    /** Swaps the staged pack in for the current one; a displaced pack
     *  stands under its marker until its successor holds its name. When the
     *  successor cannot be named, the old pack is moved back. */
    static void swapIn(File part, File target) throws IOException
    {
        File old = new File(target.getPath() + REPLACED);
        // Must run before the marker is deleted: if an earlier swap left target empty, the marker
        // holds the only copy of the old pack.
        recover(target);
        if (old.exists()) SaveStore.deleteTree(old);
        if (target.exists() && !target.renameTo(old)) throw new IOException(
            "cannot move the current pack " + target + " aside");
        if (!part.renameTo(target))
        {
            // When there was no old pack, nothing is moved back and the second message is thrown.
            if (old.exists() && !old.renameTo(target))
                throw new IOException("cannot name the new pack "
                    + target + ", and the old one stays as " + old);
            throw new IOException("cannot name the new pack "
                + target + "; the old one is kept");
        }
        // The old pack is deleted only once the new one holds the name.
        SaveStore.deleteTree(old);
    }

    /** A replaced pack whose target name stands empty is moved back under
     *  that name. */
    static void recover(File target)
    {
        File old = new File(target.getPath() + REPLACED);
        // A failed rename is ignored here; the marker stays for a later call.
        if (!target.exists() && old.isDirectory()) old.renameTo(target);
    }
}

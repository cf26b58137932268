package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Installs a driver zip into a directory the caller owns.
 *
 *    - entry names are collapsed to their leaf file name: the folder
 *      structure inside the zip is never recreated;
 *    - the file count and unpacked total are capped, and the whole
 *      install runs under one lock, so two concurrent imports cannot
 *      double the cap or write the final directory at the same time;
 *    - a complete import replaces the previous one; the old one is put
 *      back if the new one cannot be moved into place;
 *    - crash leftovers (the install marker, a stashed replaced copy)
 *      are recovered at the start of the next install;
 *    - dot-named entries are skipped. */
final class DriverZip {

  /** Parses meta.json bytes, returning {name, library} or null. The
   *  caller supplies the policy (keeps this class free of driver
   *  knowledge). */
  interface MetaReader {
    /**
     * Returns {name, library}, or null when the bytes are not acceptable meta.
     */
    String[] read(byte[] meta);
  }

  /**
   * 512 MiB unpacked across all entries together.
   */
  static final long MAX_BYTES = 512L * 1024 * 1024;
  static final int MAX_FILES = 256;
  static final int MAX_META = 64 * 1024;
  /**
   * safe() strips leading dots, so no installed driver name can collide with this staging dir or
   * the REPLACED prefix.
   */
  static final String INSTALLING = ".installing";
  static final String REPLACED = ".replaced-";

  /**
   * One static lock serializes installs into every root within this process.
   */
  private static final Object LOCK = new Object();

  private DriverZip() {}

  /**
   * Recursive and best-effort: a failed delete is ignored. listFiles() gives null for a plain
   * file, which is then deleted directly.
   */
  static void deleteTree(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File c : kids) deleteTree(c);
    f.delete();
  }

  /** Sanitizes a name to [A-Za-z0-9._-], leading dots and underscores
   *  removed (no hidden dirs, no ../ escapes), capped at 64 characters. */
  static String safe(String in) {
    // "../Turnip v24!" becomes ".._Turnip_v24_" and then "Turnip_v24_". Input made only of dots or
    // underscores yields "".
    String s = in.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+", "");
    return s.length() > 64 ? s.substring(0, 64) : s;
  }

  /** Put the driver dir back together after a crash:
   *  - a surviving .installing/ is a zip that never finished unpacking;
   *  - a surviving .replaced-<name>/ is the previous version: it is put
   *    back when the new one never arrived (power loss between the two
   *    renames), deleted otherwise. */
  static void recover(File root) {
    File[] kids = root.listFiles();
    if (kids == null) return;
    for (File e : kids) {
      String n = e.getName();
      if (n.equals(INSTALLING)) {
        deleteTree(e);
      } else if (n.startsWith(REPLACED)) {
        File dst = new File(root, n.substring(REPLACED.length()));
        // If the target exists, the new version arrived and the stash is dropped. Otherwise the
        // stash is restored, or dropped if the rename fails.
        if (dst.exists() || !e.renameTo(dst)) deleteTree(e);
      }
    }
  }

  /** The file's contents, or null when missing, oversize, or not a file. */
  static byte[] readMeta(File m) {
    // Length is checked before reading, so at most 64 KiB is ever held in memory.
    if (!m.isFile() || m.length() > MAX_META) return null;
    try (InputStream in = new FileInputStream(m)) {
      return in.readAllBytes();
    } catch (IOException | SecurityException e) {
      return null;
    }
  }

  /** Validates and installs the zip. Returns the installed directory.
   *  @param fallbackName name used when meta.json has none; run
   *  through safe().
   *  Throws IOException (with a message safe to show) on corrupt or
   *  oversized input - nothing partial survives in `root`. */
  static File install(File root, InputStream zin, String fallbackName, MetaReader meta)
      throws IOException {
    // The lock covers recovery, unpacking and the directory swap together.
    synchronized (LOCK) {
      if (!root.isDirectory() && !root.mkdirs())
        throw new IOException("cannot create " + root);
      recover(root);  // stale .installing / .replaced-* from a crash
      File tmp = new File(root, INSTALLING);
      // mkdirs() fails if the dir exists, which recover() has just ruled out.
      if (!tmp.mkdirs()) throw new IOException("cannot create " + tmp);
      try {
        return unpack(root, tmp, zin, fallbackName, meta);
      } catch (IOException e) {
        // Messages raised here already read well. Only message-less exceptions get the generic
        // wording.
        if (e.getMessage() != null && !e.getMessage().isEmpty()) throw e;
        throw new IOException("the zip cannot be read (damaged or cut short: "
            + e.getClass().getSimpleName() + ")", e);
      } catch (RuntimeException e) {
        // java.util.zip throws RuntimeException for some zip-format
        // problems, e.g. a file name that is not valid UTF-8.
        throw new IOException("the zip cannot be read (damaged, or a file name in it is not UTF-8): "
            + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
      } finally {
        deleteTree(tmp);  // the final dir was renamed away already
      }
    }
  }

  private static File unpack(File root, File tmp, InputStream zin,
                             String fallbackName, MetaReader meta) throws IOException {
    // Closing the ZipInputStream also closes the caller's stream.
    try (ZipInputStream zip = new ZipInputStream(zin)) {
      byte[] buf = new byte[65536];
      int files = 0; long total = 0;
      ZipEntry e;
      while ((e = zip.getNextEntry()) != null) {
        if (e.isDirectory()) continue;
        // Folder structure inside the zip is dropped: the install is
        // a single flat directory.
        String n = new File(e.getName().replace('\\', '/')).getName();
        // Skipped entries do not count toward MAX_FILES.
        if (n.isEmpty() || n.startsWith(".")) continue;  // no hidden/escape names
        if (++files > MAX_FILES)
          throw new IOException("more than " + MAX_FILES + " files: not a driver zip");
        // Two entries with the same leaf name overwrite each other, and the last one wins. Both
        // still count toward the caps.
        try (OutputStream out = new FileOutputStream(new File(tmp, n))) {
          int len;
          while ((len = zip.read(buf)) > 0) {
            total += len;
            if (total > MAX_BYTES)
              throw new IOException("more than 512 MB unpacked: not a driver zip");
            out.write(buf, 0, len);
          }
        }
      }
    }
    // Flattening means meta.json may come from any folder in the zip.
    byte[] mj = readMeta(new File(tmp, "meta.json"));
    String[] m = mj == null ? null : meta.read(mj);
    if (m == null)
      throw new IOException("no meta.json in the zip: not a driver package (or not a zip)");
    String lib = m[1] == null ? "" : m[1];
    // The library must be a bare file name present in the flattened dir.
    if (lib.isEmpty() || lib.contains("/") || lib.contains("\\")
        || !new File(tmp, lib).isFile())
      throw new IOException("meta.json names "
          + (lib.isEmpty() ? "no library" : lib + ", which is not in the zip"));
    // Name order: meta.json's name, then the fallback, then "driver".
    String name = safe(m[0] != null ? m[0] : "");
    if (name.isEmpty()) name = safe(fallbackName);
    if (name.isEmpty()) name = "driver";
    File dir = new File(root, name);
    File old = new File(root, REPLACED + name);
    deleteTree(old);              // stale, from a crash during an earlier swap
    // Order matters. The old copy moves aside, the new one moves in, then the old one is deleted.
    // A crash in between leaves REPLACED, which recover() restores.
    if (dir.exists() && !dir.renameTo(old))
      throw new IOException("cannot replace the installed " + name);
    if (!tmp.renameTo(dir)) {
      // If the old copy cannot be put back, it stays under REPLACED, and the next install's
      // recover() restores it.
      if (old.exists() && !old.renameTo(dir))
        throw new IOException("cannot move the driver to " + dir
            + " (the earlier one is kept as " + old + ")");
      throw new IOException("cannot move the driver to " + dir);
    }
    deleteTree(old);              // new version live
    return dir;
  }
}

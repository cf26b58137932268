package dev.daltavik.android;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The read-only front door of Prepare: one pass that decides, from the
 *  dump alone, whether this dump can be prepared, and states the free
 *  space of the work area beside it. The layout detail lives in
 *  DumpLayout; these methods stay as the entry points other classes call.
 */
final class DumpCheck {

  /** Free space Prepare needs beside the dump. */
  static final long NEED_BYTES = 2L * 1024 * 1024 * 1024;

  private DumpCheck() {}

  /** Where a state-directory file lives in an installed version folder -
   *  delegates to DumpLayout. */
  static String versionPath(File dump, long version, String sub) {
    return DumpLayout.path(dump, version, sub);
  }

  /** The work area: `<titleId>-work`, a sibling of the dump, so cleanup
   *  can never touch the dump by accident. */
  static File workOf(File dump, String titleId) {
    File parent = dump.getAbsoluteFile().getParentFile();
    // For /sdcard/dumps/game this gives /sdcard/dumps/<titleId>-work. Only at a filesystem root
    // does the work area end up inside the dump.
    return new File(parent != null ? parent : dump, titleId + "-work");
  }

  /** One pass over the dump. error == null means Prepare may start. */
  static final class Result {
    File dump;
    String titleId;
    long version;
    /**
     * -1 means no build was found.
     */
    long build = -1;
    Map<String, String> buildIds = new LinkedHashMap<>();
    int dlc;
    File work;
    long free;
    String error;                               // null: Prepare may start
    boolean ok() { return error == null; }
  }

  /** Full pass. needFree false is the status probe: every layout and
   *  declaration check still applies, the free-space rule is waived. */
  static Result check(File dump, boolean needFree) {
    Result r = new Result();
    r.dump = dump;
    // The error string doubles as the ok flag.
    r.error = check(r, needFree);
    return r;
  }

  private static String check(Result r, boolean needFree) {
    DumpLayout.Found f = DumpLayout.find(r.dump);
    // Kept even when the layout check fails.
    r.titleId = f.titleId;
    if (f.error != null) return f.error;
    r.version = f.version;
    r.build = f.build;
    // Copied into the Result's own map.
    for (Map.Entry<String, String> e : f.buildIds.entrySet())
      r.buildIds.put(e.getKey(), e.getValue());
    r.dlc = f.dlc;

    return space(r, needFree);
  }

  private static String space(Result r, boolean needFree) {
    File dump = r.dump;
    // Available bytes of the work folder (or of its parent before
    // first start). The free-space rule is waived for status checks.
    r.work = workOf(dump, r.titleId);
    // Before the first run the work dir does not exist, so its parent is probed. A missing path
    // makes StatFs throw.
    File probe = r.work.isDirectory() ? r.work : r.work.getParentFile();
    try {
      r.free = new StatFs(probe.getPath()).getAvailableBytes();
    } catch (IllegalArgumentException e) {
      return "Cannot read the free space of " + probe + ".";
    }
    // With 1.5 GiB free, the message reads "needs 2.0 GB ... has 1.50 GB free".
    if (needFree && r.free < NEED_BYTES)
      return String.format(Locale.ROOT,
          "Preparing needs %.1f GB free beside the dump; %s has %.2f GB free.",
          (double) NEED_BYTES / (1 << 30),
          probe, r.free / (double) (1 << 30));

    // The work area must be writable from the very first step.
    File ondevice = new File(r.work, "ondevice");
    // Runs for status probes too, so even a probe creates the work folders.
    if (!ondevice.isDirectory() && !ondevice.mkdirs())
      return "Cannot make " + ondevice + ": the folder beside the dump is not writable.";
    return null;
  }

  /** The build-ID of an NSO, read from its first 96 bytes. */
  static String nsoBuildId(File nso) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(nso, "r")) {
      byte[] header = new byte[96];
      // Throws EOFException when the file is shorter than 96 bytes.
      raf.readFully(header);
      return nsoBuildId(header, nso.getName());
    }
  }

  /** The parsing itself lives in BuildCheck; delegated, not duplicated. */
  static String nsoBuildId(byte[] p, String name) throws IOException {
    return BuildCheck.nsoBuildId(p, name);
  }

}

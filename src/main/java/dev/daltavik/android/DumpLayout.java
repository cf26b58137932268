package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Can this dump enter the queue, and why, when it cannot.
 *
 * A dump is a game only when its base folder OR a folder under updates/
 * holds the game code.
 *
 *   {@code dump/}
 *     {@code base/exefs/main (with main.npdm and the other modules)}
 *     {@code base/romfs/}
 *     {@code updates/100/exefs/main}
 *     {@code updates/100/romfs/}
 *     {@code dlc/<id>/  the add-on packages}
 *
 * or an {@code .nup}, the dump as one file, holding the same parts as
 * packages.
 */
final class DumpLayout {
  private DumpLayout() {}

  /**
   * Every version holding its own exefs/main, oldest first.
   *
   * Reading the dump can fail at any point; a failure leaves the list as
   * far as it got instead of throwing.
   */
  static List<Long> versions(File dump) {
    List<Long> out = new ArrayList<>();
    try {
      if (Nup.isNup(dump)) {
        // Base (kind 0) and update (kind 1) packages only.
        Nup n = Nup.open(dump);
        for (Nup.Pkg p : n.packages) {
          if ((p.kind == Nup.BASE || p.kind == Nup.UPDATE)
              && isFile(n, p, "exefs/main")) {
            // The base package counts as version 0 whatever version it carries; an update counts
            // by its own version.
            out.add(p.kind == Nup.BASE ? 0L : p.version);
          }
        }
      } else {
        if (new File(dump, "base/exefs/main").isFile()) out.add(0L);
        File[] ups = new File(dump, "updates").listFiles(File::isDirectory);
        if (ups != null) {
          for (File u : ups) {
            // Only all-digit names are versions. A name too long for a long makes parseLong throw,
            // which ends the scan with the list as far as it got.
            if (u.getName().matches("\\d+")
                && new File(u, "exefs/main").isFile()) {
              out.add(Long.parseLong(u.getName()));
            }
          }
        }
      }
    } catch (IOException | RuntimeException ignored) {
    }
    // Neither listFiles nor the package list promises an order. Sorting gives oldest first, e.g.
    // [100, 0, 65536] becomes [0, 100, 65536].
    out.sort(null);
    return out;
  }

  private static boolean isFile(Nup n, Nup.Pkg p, String path)
      throws IOException {
    Nup.Node x = n.lookup(p, path);
    return x != null && !x.dir;
  }

  /** The newest version, or -1. */
  static long newest(File dump) {
    List<Long> v = versions(dump);
    // After the sort in versions, the last entry is the newest.
    return v.isEmpty() ? -1L : v.get(v.size() - 1);
  }

  /** The base or one update's folder. The base of a flattened dump IS the dump. */
  private static File dir(File dump, long v) {
    if (v != 0) return new File(dump, "updates/" + v);
    File b = new File(dump, "base");
    // A folder with exefs/ directly inside and no base/ is taken as a flattened base. When base/
    // exists, it wins.
    return b.isDirectory() || !new File(dump, "exefs").isDirectory() ? b : dump;
  }

  private static boolean nonEmpty(File d) {
    String[] l = d.list();
    return l != null && l.length > 0;
  }

  /**
   * The tools' path for {@code sub} at a version.
   *
   * For a .nup, an entry spec inside it. For an update folder that lacks
   * {@code sub} (or, for {@code romfs}, a RomFS with files), the base's is
   * used when the base has it.
   */
  static String path(File dump, long v, String sub) {
    boolean romfs = sub.equals("romfs") || sub.startsWith("romfs/");
    if (Nup.isNup(dump)) {
      return Nup.spec(dump, selector(dump, v, romfs), sub);
    }
    File own = dir(dump, v);
    File base = dir(dump, 0);
    // The base is used only when the update folder exists. A missing update folder still yields
    // its own path, so callers get a path that does not exist.
    if (v != 0 && own.isDirectory() && !has(own, romfs, sub)
        && has(base, romfs, sub)) {
      return new File(base, sub).getPath();
    }
    return new File(own, sub).getPath();
  }

  private static boolean has(File verDir, boolean romfs, String sub) {
    // For RomFS paths the test is whether the version's romfs folder has entries, not whether sub
    // itself exists. Every romfs path of a version so comes from the same folder.
    return romfs ? nonEmpty(new File(verDir, "romfs")) : new File(verDir, sub).exists();
  }

  /**
   * The selector the tools use for {@code v}: the version's own, or "base".
   *
   * An update's package is used when it has the part the operation reads
   * (its exefs, or a RomFS with files); otherwise the base's when the base
   * has it.
   */
  static String selector(File nup, long v, boolean romfs) {
    String own = Nup.versionSelector(v);
    if (v == 0) return own;
    try {
      Nup n = Nup.open(nup);
      Nup.Pkg p = n.find(own);
      Nup.Pkg b = n.base();
      // An exefsDir of 0xFFFFFFFF is taken as no exefs in that package.
      if (p != null && (romfs ? hasRomfs(n, p) : p.exefsDir != Nup.NONE)) return own;
      // "base" is chosen only when the update package itself exists. A missing update package
      // keeps its own selector.
      if (p != null && b != null && (romfs ? hasRomfs(n, b) : b.exefsDir != Nup.NONE)) return "base";
    } catch (IOException ignored) {
    }
    // When the file cannot be read, the version's own selector is returned and the lookup that
    // follows decides.
    return own;
  }

  private static boolean hasRomfs(Nup n, Nup.Pkg p) throws IOException {
    Nup.Node d = n.dir(p.romfsDir);
    return d != null && d.childCount > 0;
  }

  /** Does the version ship a RomFS with files, its own or its base's? */
  static boolean hasRomfs(File dump, long v) {
    try {
      if (Nup.isNup(dump)) {
        Nup n = Nup.open(dump);
        // Selects with romfs true, so the fallback follows the RomFS rule rather than the exefs
        // one.
        Nup.Pkg p = n.find(selector(dump, v, true));
        return p != null && hasRomfs(n, p);
      }
      return nonEmpty(new File(path(dump, v, "romfs")));
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Can this dump take a pack?
   *
   * True when some version has an exefs/main.npdm and a RomFS with files.
   * The build is not checked here.
   */
  static boolean preparable(File dump) {
    for (long v : versions(dump)) {
      // The npdm and the RomFS must both resolve at the same version. One version with only an
      // npdm and another with only a RomFS do not qualify.
      if (exists(dump, v, "exefs/main.npdm") && hasRomfs(dump, v)) return true;
    }
    return false;
  }

  /** Is {@code sub} a file at a version, in a folder or a .nup? */
  static boolean exists(File dump, long v, String sub) {
    if (!Nup.isNup(dump)) return new File(path(dump, v, sub)).isFile();
    try {
      Nup n = Nup.open(dump);
      Nup.Pkg p = n.find(selector(dump, v, sub.startsWith("romfs")));
      return p != null && isFile(n, p, sub);
    } catch (IOException e) {
      return false;
    }
  }

  static String name(long v) {
    return v == 0 ? "the base" : "update " + v;
  }

  /** "the base", "the base and update 100"… or why there is no game. */
  static String describe(File dump) {
    List<Long> vs = versions(dump);
    if (vs.isEmpty()) return "no game code (no exefs/main in the base or an update)";
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < vs.size(); i++) {
      long v = vs.get(i);
      // Separators give "the base", "the base and update 100", "the base, update 100 and update
      // 200".
      s.append(i == 0 ? "" : (i == vs.size() - 1 ? " and " : ", ")).append(name(v));
      String id = mainBuild(dump, v);
      // mainBuild gives 32 characters; only the first 16 are shown.
      if (id != null) s.append(" (main ").append(id, 0, 16).append("…)");
    }
    return s.toString();
  }

  /** What a dump check found. */
  static final class Found {
    /** The dump's title id, or null. */
    String titleId;
    /** The newest version whose code matches a supported build, or -1. */
    long version = -1L;
    /** The matched build's key in the profile, or -1. */
    long build = -1L;
    /**
     * The add-on count: kind-2 packages in a .nup, subfolders of dlc/ in a folder.
     */
    int dlc;
    /** Why the dump cannot be used, or null. */
    String error;
    /** The matched build id of each module. */
    final Map<String, String> buildIds = new LinkedHashMap<>();
  }

  /**
   * Checks a dump: game code, a supported build, its npdm, its RomFS, and
   * counts its DLC.
   */
  static Found find(File dump) {
    Found f = new Found();
    f.error = find(f, dump);
    return f;
  }

  private static String find(Found f, File dump) {
    String fn = dump.getName();
    boolean nup = Nup.isNup(dump);
    // Checked before any reading, since a wrongly cased name is refused whatever its contents.
    if (Nup.wrongCase(dump)) {
      return fn + ": rename it so that its name ends in \".nup\" (lower case); the tools and the game read only that name.";
    }
    if (nup) {
      if (!dump.isFile() || !dump.canRead()) {
        return dump + " is not a file this app can read. Check that All files access is on.";
      }
      // Opening the file says whether it can be used at all.
      try {
        // Only a failure matters here; the opened file is not kept.
        Nup.open(dump);
      } catch (IOException ioe) {
        return fn + " cannot be used: " + ioe.getMessage();
      }
    } else if (!dump.isDirectory()) {
      return dump + " is not a folder this app can read. Check that All files access is on.";
    }
    List<Long> have = versions(dump);
    if (have.isEmpty()) {
      // An npdm at the top with no base/ or updates/ means a version folder was picked instead of
      // the dump.
      if (!nup && new File(dump, "exefs/main.npdm").isFile()) {
        return fn + " is one version's folder. Pick the dump folder above it, the one with base/ (and updates/).";
      }
      return nup
          ? fn + " holds no game code: no exefs/main in its base or an update package."
          : dump + " is not a dump folder: it has no base/exefs/main and no updates/<version>/exefs/main. Pick the folder with base/ or updates/ (and dlc/).";
    }
    try {
      f.titleId = Pack.titleIdOf(dump);
    } catch (IOException e) {
      return e.getMessage();
    }
    Profile prof = Profile.of(f.titleId);
    if (prof == null) return Profile.missing(f.titleId, "This dump");
    // Newest version first, against every build the profile defines. A
    // version fits a build only when all of the build's modules match.
    Map<Long, Map<String, String>> builds = prof.buildMap();
    // The outer loop stops at the newest version that fits any build. Within a version, the first
    // fitting build in the profile's map order wins.
    for (int i = have.size() - 1; i >= 0 && f.version < 0; i--) {
      long v = have.get(i);
      for (Map.Entry<Long, Map<String, String>> row : builds.entrySet()) {
        Map<String, String> ids = ids(dump, v, row.getValue());
        if (ids != null) {
          f.version = v;
          f.build = row.getKey();
          f.buildIds.putAll(ids);
          break;
        }
      }
    }
    if (f.version < 0) {
      return fn + " holds " + prof.name + " " + describe(dump) + ", not a build this app supports. "
          + prof.supported() + " A pack is made for one exact build: another version's code and shaders differ and it has not been tested here, so Prepare does not start from it. Dump that version, or use a pack made for this version elsewhere (scripts/build_ipa_from_nsp.py on a Mac makes one from a profile derived for it).";
    }
    long v = f.version;
    // For a .nup this gives the file name and the exefs selector, so a fallback to "base" shows in
    // the messages.
    String where = nup ? fn + ":" + selector(dump, v, false)
        : name(v);
    if (!exists(dump, v, "exefs/main.npdm")) {
      return where + " has no exefs/main.npdm: the dump is incomplete.";
    }
    // Its own RomFS or the base's. Without any, the pack would have no
    // archives for the game to read.
    if (!hasRomfs(dump, v)) {
      return name(v) + " of " + fn + " has no RomFS with files (neither its own nor the base's): the dump is incomplete.";
    }
    try {
      String id = npdmTitle(dump, v);
      // The npdm read is the one the selector or path resolves, possibly the base's. Its title
      // must match the dump's.
      if (!id.equals(f.titleId)) {
        return where + " is of " + id + ", the game is " + f.titleId + ".";
      }
      if (nup) f.dlc = Nup.open(dump).of(Nup.ADDON).size();
    } catch (IOException e) {
      return where + ": " + e.getMessage();
    }
    if (!nup) {
      File[] dlc = new File(dump, "dlc").listFiles(File::isDirectory);
      f.dlc = dlc != null ? dlc.length : 0;
    }
    // The RomFS contents are checked against the profile too.
    return RomfsCheck.check(prof, path(dump, v, "romfs"), f.buildIds.get("main"), v);
  }

  /** The newest version whose code matches {@code build}, or -1. */
  static long versionWith(File dump, Map<String, String> build) {
    // A null or empty build matches nothing.
    if (build == null || build.isEmpty()) return -1;
    List<Long> vs = versions(dump);
    for (int i = vs.size() - 1; i >= 0; i--) {
      if (ids(dump, vs.get(i), build) != null) return vs.get(i);
    }
    return -1;
  }

  /** The build id of each module in {@code row}, or null unless all match their prefixes. */
  private static Map<String, String> ids(File dump, long v, Map<String, String> row) {
    Map<String, String> out = new LinkedHashMap<>();
    // An empty row would otherwise match every version.
    if (row.isEmpty()) return null;
    for (Map.Entry<String, String> m : row.entrySet()) {
      try {
        BuildCheck.Mod mod = BuildCheck.mod(dump, String.valueOf(v), m.getKey());
        if (!mod.exists()) return null;
        String id = BuildCheck.nsoBuildId(mod.head(0x60), mod.label);
        // A prefix match: the profile may hold only the leading part of an id.
        if (!id.startsWith(m.getValue())) return null;
        out.put(m.getKey(), id);
      } catch (IOException e) {
        return null;
      }
    }
    return out;
  }

  /** The title id in the version's exefs/main.npdm. */
  static String npdmTitle(File dump, long v) throws IOException {
    if (!Nup.isNup(dump)) {
      return Pack.programId(new File(path(dump, v, "exefs/main.npdm")));
    }
    Nup n = Nup.open(dump);
    String sel = selector(dump, v, false);
    Nup.Pkg p = n.find(sel);
    Nup.Node x = p == null ? null : n.lookup(p, "exefs/main.npdm");
    if (x == null || x.dir) throw new IOException("no exefs/main.npdm");
    return Pack.programId(n.read(x, -1L), dump.getName() + ":" + sel + "/exefs/main.npdm");
  }

  /** The main image's build id, 32 lower-case hex characters, or null. */
  static String mainBuild(File dump, long v) {
    try {
      BuildCheck.Mod m = BuildCheck.mod(dump, String.valueOf(v), "main");
      if (!m.exists()) return null;
      // A build id shorter than 32 characters throws in substring and ends as null through the
      // catch.
      return BuildCheck.nsoBuildId(m.head(0x60), m.label).substring(0, 32)
          .toLowerCase(Locale.ROOT);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}

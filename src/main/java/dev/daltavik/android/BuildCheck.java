package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks a pack against the dumped game before anything is installed.
 *
 * In order:
 * 1. **build id**: every module build id the pack records ([Pack.builds]) must
 *    be a prefix of the id in the game's NSO header.
 * 2. **supported builds**: when the title's profile lists builds, the pack's
 *    ids must match one of them.
 * 3. **romfs**: the game data is checked by [RomfsCheck].
 */
final class BuildCheck {

  private BuildCheck() {}

  static final class Result {
    final Kind kind;
    /** The player-facing message. */
    final String message;
    /** What went wrong, for the log. */
    final String detail;

    Result(Kind kind, String message, String detail) {
      this.kind = kind;
      this.message = message;
      this.detail = detail;
    }

    boolean ok() {
      return kind == Kind.OK;
    }

    /** Short label for the game list. */
    String label() {
      switch (kind) {
        case MISSING:
          return "Pack is for another update";
        case OTHER_BUILD:
          return "Pack is for another build";
        case ROMFS:
          return "Game data of another version";
        case UNREADABLE:
          return "Game file cannot be read";
        case UNSUPPORTED:
          return "Update not supported";
        default:
          return null;
      }
    }
  }

  enum Kind {
    OK,
    OTHER_BUILD,
    MISSING,
    UNREADABLE,
    /** The pack's build is not one the title's profile supports. */
    UNSUPPORTED,
    /** The game data does not pass [RomfsCheck]. */
    ROMFS
  }

  /**
   * The file of module m for the given version: the update's exefs module when it exists, else the base exefs module,
   * else the update's path.
   */
  static File module(File game, String version, String m) {
    long v;
    try {
      v = Long.parseLong(version);
    } catch (NumberFormatException notAnUpdate) {
      // Not a numeric version: look under updates/ by name.
      return new File(game, "updates/" + version + "/exefs/" + m);
    }
    File upd = new File(DumpLayout.path(game, v, "exefs/" + m));
    if (upd.isFile()) {
      return upd;
    }
    File base = new File(game, "exefs/" + m);
    // A miss returns the update's path, so the message names where the module was expected.
    return base.isFile() ? base : upd; // a miss, shown under this name
  }

  /**
   * One module, either a loose file of the game folder or a node inside a NUP. label names it in messages and logs.
   */
  static Mod mod(File game, String version, String m) {
    if (!Nup.isNup(game)) {
      File f = module(game, version, m);
      return new Mod(f, null, null, rel(game, f), null);
    }
    long v = -1;
    try {
      v = Long.parseLong(version);
    } catch (NumberFormatException ignored) {
      // Not numeric: the update is selected by name.
    }
    // v stays -1 for a non-numeric version, which selects the update by name.
    String sel = v < 0 ? "update/" + version : DumpLayout.selector(game, v, false);
    String label = sel + "/exefs/" + m;
    try {
      Nup n = Nup.open(game);
      Nup.Pkg p = n.find(sel);
      // An unknown package leaves node null, so exists() is false and build() reports MISSING
      // rather than UNREADABLE.
      return new Mod(null, n, p == null ? null : n.lookup(p, "exefs/" + m), label, null);
    } catch (IOException e) {
      return new Mod(null, null, null, label, e.getMessage());
    }
  }

  /** The module's path relative to the game folder: the label a log line names a file by. */
  private static String rel(File game, File f) {
    String g = game.getPath() + "/";
    String p = f.getPath();
    // A file outside the game folder keeps its full path.
    return p.startsWith(g) ? p.substring(g.length()) : p;
  }

  /**
   * A module in the game: [file] when it is a loose file, otherwise [node] inside [nup].
   * [error] is set when the game could not be read at all.
   */
  static final class Mod {
    final File file;
    final Nup nup;
    final Nup.Node node;
    final String label;
    final String error;

    private Mod(File file, Nup nup, Nup.Node node, String label, String error) {
      this.file = file;
      this.nup = nup;
      this.node = node;
      this.label = label;
      this.error = error;
    }

    boolean exists() {
      return file != null ? file.isFile() : node != null && !node.dir;
    }

    /** The module's first n bytes (fewer when the file is smaller), from the container it lives in. */
    byte[] head(int n) throws IOException {
      if (error != null) {
        throw new IOException(error);
      }
      if (nup != null) {
        return nup.read(node, n);
      }
      try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
        // n is an int, so the cast cannot truncate; a short file gives a short array, which
        // nsoBuildId rejects.
        byte[] b = new byte[(int) Math.min(n, r.length())];
        r.readFully(b);
        return b;
      }
    }

    /** Feed the module's bytes to h. */
    void hash(MessageDigest h) throws IOException {
      if (error != null) {
        throw new IOException(error);
      }
      if (nup != null) {
        h.update(nup.read(node, -1L));
        return;
      }
      try (InputStream in = new FileInputStream(file)) {
        byte[] buf = new byte[65536];
        // read returns -1 at the end of the stream, and 0 cannot occur with a non-empty buffer.
        for (int k; (k = in.read(buf)) > 0; ) {
          h.update(buf, 0, k);
        }
      }
    }

    /** Size and mtime of the file, plus the label inside a NUP. */
    String stamp() {
      if (file != null) {
        return file.length() + ":" + file.lastModified();
      }
      // Every module of a NUP shares one file, so the label is what tells their stamps apart.
      return nup == null ? "none" : nup.file.length() + ":" + nup.file.lastModified() + ":" + label;
    }
  }

  /**
   * Checks the NSO0 magic and returns the 32-byte build ID at offset 0x40 as lowercase hex.
   */
  static String nsoBuildId(byte[] head, String m) throws IOException {
    // 96 bytes is 0x60, the end of the 32-byte build ID, so the loop below stays inside head.
    if (head.length < 96 || head[0] != 'N' || head[1] != 'S' || head[2] != 'O' || head[3] != '0') {
      throw new IOException(m + " is not an NSO");
    }
    StringBuilder b = new StringBuilder();
    for (int i = 0x40; i < 0x60; i++) b.append(String.format(java.util.Locale.ROOT, "%02x", head[i] & 0xFF));
    return b.toString();
  }

  /** The pack's own map of its module builds: module → lowercase hex build id prefix. */
  static Map<String, String> builds(Pack p) {
    Map<String, String> out = new LinkedHashMap<>();
    for (String b : p.builds) {
      int eq = b.indexOf('=');
      // Entries without '=' or with an empty module name are skipped, and a repeated module keeps
      // the last id. The map keeps the pack's order.
      if (eq > 0) out.put(b.substring(0, eq), b.substring(eq + 1).toLowerCase(java.util.Locale.ROOT));
    }
    return out;
  }

  private static String shortId(String id) {
    return id.length() > 16 ? id.substring(0, 16) : id;
  }

  /**
   * Compare the pack's build IDs with the game's NSOs, then with the builds the title's profile supports, then check
   * the game data.
   */
  static Result build(Pack p, File game) {
    Map<String, String> want = builds(p);
    // This also skips the supported-build and romfs checks.
    if (want.isEmpty()) return OK; // no build ids recorded: nothing to check against
    String name = p.name.isEmpty() ? p.titleId : p.name;
    StringBuilder diff = new StringBuilder();
    String firstMod = null, firstWant = null, firstHave = null;
    String gv = p.gameVersion(game);
    // Unreadable or missing modules end the check at once, while build mismatches are gathered
    // over all modules before reporting.
    for (Map.Entry<String, String> e : want.entrySet()) {
      Mod nso = mod(game, gv, e.getKey());
      if (nso.error != null) {
        return new Result(Kind.UNREADABLE, nso.error, nso.label + ": " + nso.error);
      }
      if (!nso.exists()) {
        return new Result(
            Kind.MISSING,
            "The pack is for "
                + name
                + " "
                + Profile.versionName(parse(p.version))
                + ", but the game "
                + (nso.nup == null ? "folder" : ".nup")
                + " has no "
                + nso.label
                + ". Pick the dump that has that update, or Prepare again from this one.",
            "no " + nso.label + " (pack version " + p.version + ")");
      }
      String id;
      try {
        id = nsoBuildId(nso.head(96), nso.label);
      } catch (IOException ex) {
        return new Result(
            Kind.UNREADABLE,
            nso.label + " cannot be read: " + ex.getMessage(),
            nso.label + ": " + ex.getMessage());
      }
      // The pack's id is a prefix: a pack value of "ab12" accepts any game id that starts with
      // ab12.
      if (!id.startsWith(e.getValue())) {
        if (diff.length() > 0) diff.append("; ");
        diff.append(e.getKey())
            .append(": pack ")
            .append(shortId(e.getValue()))
            .append(", game ")
            .append(shortId(id))
            .append(" (")
            .append(nso.label)
            .append(')');
        if (firstMod == null) {
          firstMod = e.getKey();
          firstWant = e.getValue();
          firstHave = id;
        }
      }
    }
    if (firstMod != null) {
      return new Result(
          Kind.OTHER_BUILD,
          "The pack was made from another build of "
              + name
              + " ("
              + firstMod
              + " "
              + shortId(firstWant)
              + "…) than the one in the game "
              + (!Nup.isNup(game) ? "folder" : ".nup")
              + " ("
              + shortId(firstHave)
              + "…, "
              + Profile.versionName(parse(p.version))
              + "). Its code would crash with this game: Prepare again makes a pack from this dump.\n\n"
              + "Build IDs that differ: "
              + diff,
          diff.toString());
    }

    // The pack is accepted when its ids match any build the profile supports.
    Profile pf = Profile.of(p.titleId);
    Map<Long, Map<String, String>> sup = pf == null ? Map.of() : pf.buildMap();
    if (!sup.isEmpty()) {
      boolean ok = false;
      for (Map<String, String> row : sup.values()) {
        // Prefixes match in either direction here, and any one row is enough.
        ok |= sameBuild(row, want);
      }
      if (!ok) {
        // The row for the pack's own version only explains which ids differ; without one, the
        // detail lists the supported versions.
        Map<String, String> row = sup.get(parse(p.version));
        StringBuilder bad = new StringBuilder();
        if (row != null) {
          for (Map.Entry<String, String> e : row.entrySet()) {
            String have = want.get(e.getKey());
            if (have != null && !have.startsWith(e.getValue()) && !e.getValue().startsWith(have)) {
              if (bad.length() > 0) bad.append("; ");
              bad.append(e.getKey())
                  .append(": pack ")
                  .append(shortId(have))
                  .append(", app ")
                  .append(shortId(e.getValue()));
            }
          }
        }
        StringBuilder s = new StringBuilder();
        for (Long v : sup.keySet()) {
          s.append(s.length() == 0 ? "" : ", ").append(v);
        }
        // pf is non-null here, because sup is empty whenever pf is null.
        return new Result(
            Kind.UNSUPPORTED,
            "The pack is for a build of "
                + name
                + " this app does not support ("
                + Profile.versionName(parse(p.version))
                + "). "
                + pf.supported()
                + " Dump that build and Prepare it.",
            row == null ? "pack version " + p.version + ", app supports " + s : bad.toString());
      }
    }

    String romfs = null;
    try {
      romfs = p.romfsPath(game);
    } catch (IOException ignored) {
      // romfs path unknown: the check runs with null.
    }
    // pf and romfs may be null, and the version is -1 when gv is not numeric.
    String bad = RomfsCheck.check(pf, romfs, want.get("main"), parse(gv));
    if (bad != null) {
      // The detail is the text in the message's parentheses, when there is one.
      int a = bad.indexOf('('), b = bad.lastIndexOf(").");
      return new Result(Kind.ROMFS, bad, a >= 0 && b > a ? bad.substring(a + 1, b) : bad);
    }
    return OK;
  }

  /**
   * True when the row is not empty and every module it names that the pack also names has a matching id: either
   * one may be a prefix of the other.
   */
  private static boolean sameBuild(Map<String, String> row, Map<String, String> want) {
    // An empty row would otherwise match every pack.
    if (row.isEmpty()) return false;
    for (Map.Entry<String, String> e : row.entrySet()) {
      String have = want.get(e.getKey());
      if (have != null && !have.startsWith(e.getValue()) && !e.getValue().startsWith(have)) {
        return false;
      }
    }
    return true;
  }

  private static long parse(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      // -1 marks a non-numeric version.
      return -1;
    }
  }

  /**
   * The message is null, and label() also returns null for OK.
   */
  static final Result OK = new Result(Kind.OK, null, "");

  /**
   * A key for the dumped game: the title id, the newest update's version and the first 32 hex digits of main's
   * build ID. Null when any of it cannot be read.
   */
  static String gameKey(File game, String titleId) {
    try {
      long v = DumpLayout.newest(game);
      if (v < 0) return null;
      String version = String.valueOf(v);
      Mod m = mod(game, version, "main");
      if (!m.exists()) return null;
      String id = nsoBuildId(m.head(96), m.label);
      // The ID is always 64 hex digits, so the first 32 (16 bytes) are present.
      return titleId.toUpperCase(java.util.Locale.ROOT) + ":" + version + ":" + id.substring(0, 32);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}

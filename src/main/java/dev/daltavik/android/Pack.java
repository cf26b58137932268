package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pack.java: what the launcher reads out of one pack folder.
    {@code pack.tsv} is written by scripts/pack_android.py, and the format
    number in it must be one this launcher knows. */
final class Pack {

    static final int FORMAT = 1;

    /** Add-on index -> the dump item it comes from. */
    final Map<Integer, String> aoc = new LinkedHashMap<>();
    final File dir;
    final String titleId;
    final String name;
    /** The game version the pack was made for. */
    final String version;
    final String romfsRel;
    /** The shaders the pack names, or null when it names none. */
    final String shadersRel;
    /** A simulated pack. */
    final boolean simulated;
    /** The game code modules of the pack; each has a {@code <module>.patched.bin}. */
    final String[] modules;
    /** The pack's build rows; empty when it has none. */
    final List<String> builds;
    /** What made the pack, or empty. */
    final String packer;

    private Pack(File dir, Map<String, List<String>> t) throws IOException {
        this.dir = dir;
        String format = one(t, "format");
        // The format row must read exactly "1". A value such as "01" or " 1" is refused like any
        // other number.
        if (!String.valueOf(FORMAT).equals(format))
            throw new IOException("pack format " + format + ", this launcher reads "
                + FORMAT + ": pack again with this commit's scripts/pack_android.py");
        if (!"android".equals(one(t, "target")))
            throw new IOException("not an Android pack (target " + one(t, "target") + ")");
        titleId = one(t, "title_id").toUpperCase(Locale.ROOT);
        name = one(t, "name");
        version = one(t, "version");
        romfsRel = one(t, "romfs");
        List<String> sh = t.get("shaders");
        // A missing shaders row, or a shaders row with an empty value, leaves shadersRel null.
        shadersRel = sh == null || sh.isEmpty() || sh.get(0).isEmpty() ? null : sh.get(0);
        // Only the presence of a simulated row counts. Its value is never read.
        simulated = t.containsKey("simulated");
        for (String line : t.getOrDefault("aoc", List.of())) {
            // The limit of 2 keeps any further tabs in the item path. Rows without a tab are
            // skipped, a repeated index keeps the last row, and a non-numeric index throws
            // NumberFormatException out of read.
            String[] f = line.split("\t", 2);
            if (f.length == 2) aoc.put(Integer.parseInt(f[0]), f[1]);
        }
        // Module names are split on single spaces, and every one must have its patched file or the
        // pack is refused.
        modules = one(t, "modules").split(" ");
        for (String m : modules)
            if (!new File(dir, m + ".patched.bin").isFile())
                throw new IOException("the pack has no " + m + ".patched.bin");
        builds = t.getOrDefault("build", List.of());
        List<String> pk = t.get("packer");
        packer = pk == null || pk.isEmpty() ? "" : pk.get(0);
    }

    /** The shader library this pack ships, or null. */
    File library() { return libraryOf(dir); }

    /** The shader library in a pack folder, or null. */
    static File libraryOf(File dir) {
        File lib = new File(dir, "shaders/v-" + BuildConfig.NX_DMSH_VK_CHAIN + "/dmsh_vk.lib");
        return lib.isFile() ? lib : null;
    }

    /** Restamps this pack's library (see ShaderLibs.restamp); null on an unknown title. */
    static String restamp(File dir, String titleId) {
        Profile p = Profile.of(titleId);
        // An unknown title returns null before ShaderLibs is called.
        return p == null ? null : ShaderLibs.restamp(dir, titleId, BuildConfig.NX_DMSH_VK_CHAIN, BuildConfig.NX_DMSH_VK_ABI, p.stamp);
    }

    /** Shaders still to translate (ShaderLibs.toTranslate); -1 on an unknown title. */
    static int deltaShaders(File dir, String titleId) {
        Profile p = Profile.of(titleId);
        // -1 keeps an unknown title apart from a known one with nothing left to translate (0).
        return p == null ? -1 : ShaderLibs.toTranslate(p.delta,
            ShaderLibs.older(dir, titleId, BuildConfig.NX_DMSH_VK_CHAIN));
    }

    /** A playable shader library of this game, or null (see ShaderLibs.playable). */
    static File playableLibrary(File dir, String titleId) {
        return ShaderLibs.playable(dir, titleId, BuildConfig.NX_DMSH_VK_CHAIN, BuildConfig.NX_DMSH_VK_ABI);
    }

    /** The game's library in the legacy layout (ShaderLibs.legacy). */
    static File legacyLibrary(File dir, String titleId) {
        return ShaderLibs.legacy(dir, titleId, BuildConfig.NX_DMSH_VK_CHAIN);
    }

    /** The first module without its {@code .android.key}, or null. */
    String unfinishedModule() {
        for (String m : modules)
            if (!new File(dir, m + ".android.key").isFile()) return m;
        return null;
    }

    /** The versions present under {@code shaders/}, from the folders as they are. */
    static List<String> libraryVersions(File dir) {
        List<String> out = new ArrayList<>();
        // Only v- folders that hold a dmsh_vk.lib count. A missing shaders folder gives an empty
        // list, and the order is whatever listFiles returns.
        File[] l = new File(dir, "shaders").listFiles(
            f -> f.getName().startsWith("v-") && new File(f, "dmsh_vk.lib").isFile());
        // substring(2) drops the "v-" prefix, so "v-abc" gives "abc".
        if (l != null) for (File f : l) out.add(f.getName().substring(2));
        return out;
    }

    /** The reason the pack's shader library cannot be used here, or null
        when it can. */
    static String libraryProblem(File dir, String titleId) {
        Profile prof = Profile.of(titleId);
        String inputs = prof == null ? "unknown" : prof.shaderInputs;
        File lib = libraryOf(dir);
        if (lib != null) {
            // Without a known profile the inputs cannot be compared, so any library that is
            // present is accepted.
            if ("unknown".equals(inputs)) return null;
            Map<String, String> st = new LinkedHashMap<>();
            try {
                for (String l : Files.readAllLines(
                        new File(lib.getParentFile(), "inputs.tsv").toPath(), StandardCharsets.UTF_8)) {
                    // Lines with no tab, a tab first, or a leading # are skipped. Values are
                    // trimmed, and a repeated key keeps its last value.
                    int t = l.indexOf('\t');
                    if (t > 0 && !l.startsWith("#")) st.put(l.substring(0, t), l.substring(t + 1).trim());
                }
            } catch (IOException e) {
                // No inputs.tsv: the library's header carries the inputs too.
                try (RandomAccessFile r = new RandomAccessFile(lib, "r")) {
                    // The inputs field is bytes 56 to 71 of the header: 16 ASCII bytes with NUL
                    // padding removed. A library shorter than 72 bytes fails readFully and is
                    // reported as unreadable.
                    byte[] h = new byte[72];
                    r.readFully(h);
                    st.put("inputs", new String(h, 56, 16, StandardCharsets.US_ASCII).replace("\0", "").trim());
                } catch (IOException e2) {
                    return "The pack's shader library (" + lib + ") cannot be read: " + e2.getMessage();
                }
            }
            // An inputs.tsv without an inputs row leaves null here. That never equals the
            // profile's value, so it is reported as a mismatch.
            if (!inputs.equals(st.get("inputs")))
                return "The pack's shader library was built from other shader tables (inputs "
                    + st.get("inputs") + ") than this app's (" + inputs + "): its shaders need making again.";
            return null;
        }
        // With no library at the needed version, the versions that are present are listed to
        // explain the refusal.
        List<String> have = libraryVersions(dir);
        String need = BuildConfig.NX_DMSH_VK_CHAIN;
        if (have.isEmpty())
            return "The pack folder " + dir + " has no shader library: this app needs shaders/v-"
                + need + "/dmsh_vk.lib in it.";
        return "The pack folder " + dir + " has the shader library version " + String.join(", ", have)
            + ", but this app needs version " + need + " (shaders/v-" + need + "/dmsh_vk.lib).";
    }

    /**
     * Gives the first value of a key, and later rows with the same key are ignored. A missing key
     * fails the whole read.
     */
    private static String one(Map<String, List<String>> t, String key) throws IOException {
        List<String> v = t.get(key);
        if (v == null || v.isEmpty()) throw new IOException("pack.tsv has no " + key);
        return v.get(0);
    }

    static Pack read(File dir) throws IOException {
        File f = new File(dir, "pack.tsv");
        if (!f.isFile()) throw new IOException(dir + " has no pack.tsv");
        Map<String, List<String>> t = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // The key is everything before the first tab, and the value keeps the rest, tabs
            // included. Lines without a tab or starting with one are skipped. Repeated keys
            // collect their values in file order.
            int k = line.indexOf('\t');
            if (k > 0) t.computeIfAbsent(line.substring(0, k), x -> new ArrayList<>())
                .add(line.substring(k + 1));
        }
        return new Pack(dir, t);
    }

    /** A dump that can be prepared (see DumpLayout). */
    static boolean isDump(File dir) { return DumpLayout.preparable(dir); }

    /** Title id of a program's main.npdm: the NPDM prefix carries the ACI0 offset
        at 0x70, and ACI0 carries the program id at +0x10. */
    static String programId(File npdm) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(npdm, "r")) {
            byte[] h = new byte[0x80];
            r.readFully(h);
            if (h[0] != 'M' || h[1] != 'E' || h[2] != 'T' || h[3] != 'A')
                throw new IOException(npdm + ": not an NPDM");
            // The offset is read unsigned. An offset past the end of the file makes the readFully
            // below throw EOFException.
            long off = readLe32(h, 0x70);
            byte[] aci = new byte[0x18];
            r.seek(off);
            r.readFully(aci);
            return aciProgramId(aci, npdm.toString());
        }
    }

    /** The same, over the npdm's bytes. */
    static String programId(byte[] npdm, String name) throws IOException {
        if (npdm.length < 0x80 || npdm[0] != 'M' || npdm[1] != 'E' || npdm[2] != 'T' || npdm[3] != 'A')
            throw new IOException(name + ": not an NPDM");
        long off = readLe32(npdm, 0x70);
        // The check is done in long arithmetic, so an offset near 2^32 cannot wrap. Once it
        // passes, both int casts fit.
        if (off + 0x18 > npdm.length) throw new IOException(name + ": no ACI0 section");
        return aciProgramId(Arrays.copyOfRange(npdm, (int) off, (int) off + 0x18), name);
    }

    private static String aciProgramId(byte[] aci, String name) throws IOException {
        if (aci[0] != 'A' || aci[1] != 'C' || aci[2] != 'I' || aci[3] != '0')
            throw new IOException(name + ": no ACI0 section");
        // The low and high little-endian halves form one 64-bit id, printed as 16 upper-case hex
        // digits. For example, low 0x00000001 and high 0x01000000 give "0100000000000001".
        return String.format(Locale.ROOT, "%016X",
            readLe32(aci, 0x10) | (readLe32(aci, 0x14) << 32));
    }

    /** The game's main.npdm: in base/exefs/ or exefs/, else in the newest
        update's exefs/; null when there is none. */
    static File npdmOf(File dir) {
        // base/exefs is tried before exefs, and the first file found wins.
        for (String p : new String[] {"base/exefs/main.npdm", "exefs/main.npdm"}) {
            File f = new File(dir, p);
            if (f.isFile()) return f;
        }
        // Only a positive newest version is looked up. Anything else means there is no update to
        // fall back on.
        long v = DumpLayout.newest(dir);
        File f = v > 0 ? new File(dir, "updates/" + v + "/exefs/main.npdm") : null;
        return f != null && f.isFile() ? f : null;
    }

    static String titleIdOf(File dir) throws IOException {
        // For a package, any failure is rethrown with the folder name, and the cause is kept.
        if (Nup.isNup(dir)) {
            try {
                return Nup.open(dir).programId();
            } catch (IOException e) {
                throw new IOException(dir.getName() + " cannot be used: " + e.getMessage(), e);
            }
        }
        File npdm = npdmOf(dir);
        if (npdm == null)
            throw new IOException(dir + " has no main.npdm (base/exefs/, updates/<version>/exefs/"
                + " or exefs/).");
        return programId(npdm);
    }

    private static long readLe32(byte[] b, int o) {
        // Masking with 0xFFL stops sign extension: byte 0x80 adds 128, not -128, so the result
        // stays in 0..2^32-1.
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16
            | (b[o + 3] & 0xFFL) << 24;
    }

    /** Where a game's pack lives: {@code <id>-work/android-pack} beside the game,
        {@code android-pack} or {@code <id>-work/android-pack} in the game's folder,
        or one of the game's subfolders; the first holding a pack.tsv, else null. */
    static File find(File dir, String titleId) {
        // Candidates are tried in this order and the first holding a pack.tsv wins. Subfolders
        // come last, in listFiles order.
        List<File> c = new ArrayList<>();
        File parent = dir.getParentFile();
        if (parent != null) c.add(new File(parent, titleId + "-work/android-pack"));
        c.add(new File(dir, "android-pack"));
        c.add(new File(dir, titleId + "-work/android-pack"));
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs != null) for (File s : subs) c.add(s);
        for (File d : c)
            if (new File(d, "pack.tsv").isFile()) return d;
        return null;
    }

    /** The game's romfs folder: the one the pack names, else {@code romfs},
        else the newest update's, with base/ as the lowest fallback. */
    File romfs(File dir) {
        // romfsRel is resolved against the game folder passed in, not against the pack folder.
        File f = new File(dir, romfsRel);
        if (f.isDirectory()) return f;
        if ((f = new File(dir, "romfs")).isDirectory()) return f;
        File[] ups = new File(dir, "updates").listFiles(
            u -> u.isDirectory());
        File best = null;
        // Only all-digit update folders that have a romfs compete. They are compared as numbers,
        // so "10" beats "9".
        if (ups != null) for (File u : ups)
            if (u.getName().matches("\\d+") && new File(u, "romfs").isDirectory()
                    && (best == null || Long.parseLong(u.getName()) > Long.parseLong(best.getName())))
                best = u;
        if (best != null) return new File(best, "romfs");
        return (f = new File(dir, "base/romfs")).isDirectory() ? f : null;
    }

    /** The game version the pack's builds match in the dump, else the pack's version. */
    String gameVersion(File dir) {
        long v = DumpLayout.versionWith(dir, BuildCheck.builds(this));
        return v >= 0 ? String.valueOf(v) : version;
    }

    /** The romfs to play with, or null when the game has none for its version. */
    String romfsPath(File dir) throws IOException {
        String gv = gameVersion(dir);
        // A gv that differs from version can only come from versionWith, so it is numeric and
        // parseLong holds.
        if (!gv.equals(version)) {
            long v = Long.parseLong(gv);
            if (!DumpLayout.hasRomfs(dir, v)) return null;
            return Nup.isNup(dir)
                ? Nup.spec(dir, DumpLayout.selector(dir, v, true), "romfs")
                : DumpLayout.path(dir, v, "romfs");
        }
        if (!Nup.isNup(dir)) {
            File f = romfs(dir);
            return f != null ? f.getPath() : null;
        }
        String sel = romfsSelector();
        Nup n = Nup.open(dir);
        Nup.Pkg p = n.find(sel);
        // A romfsDir of 0xFFFFFFFF counts as no romfs. An update without one is retried under the
        // selector for that package's version.
        if (p != null && p.romfsDir == Nup.NONE && sel.startsWith("update/")) {
            sel = DumpLayout.selector(dir, p.version, true);
            p = n.find(sel);
        }
        return p != null && p.romfsDir != Nup.NONE ? Nup.spec(dir, sel, "romfs") : null;
    }

    String romfsSelector() {
        Nup.Ref r = null;
        // A romfsRel that does not parse, or carries no selector, falls back to the pack's
        // version. A non-numeric version becomes 0.
        try { r = Nup.parse(romfsRel); } catch (IllegalArgumentException ignored) {}
        if (r != null && r.selector != null) return r.selector;
        long v = 0;
        try { v = Long.parseLong(version); } catch (NumberFormatException ignored) {}
        return Nup.versionSelector(v);
    }

    /** Whether the package carries a content of this add-on. */
    private static boolean hasAddon(File nup, int index) {
        // The add-on index is the low 12 bits of the content's title id, so an id ending in 0x005
        // matches index 5. A package that cannot be read counts as lacking the add-on.
        try {
            for (Nup.Pkg p : Nup.open(nup).of(Nup.ADDON))
                if ((p.titleId & 0xFFFL) == index) return true;
        } catch (IOException ignored) {}
        return false;
    }

    /** Where the add-ons come from for a play: against a loose dump a folder in
        the dump; against a package, the package beside it that the pack names
        when this one lacks the add-on, else the package itself. */
    Map<String, String> aocLinks(File dir) {
        Map<String, String> out = new LinkedHashMap<>();
        boolean nup = Nup.isNup(dir);
        for (Map.Entry<Integer, String> e : aoc.entrySet()) {
            if (!nup) {
                File f = new File(dir, e.getValue());
                // A missing add-on folder is skipped, so the map holds only folders that exist.
                if (f.isDirectory()) out.put(String.valueOf(e.getKey()), f.getPath());
                continue;
            }
            // The package itself is the default source. A sibling replaces it only when this
            // package lacks the add-on.
            File target = dir.getAbsoluteFile();
            if (!hasAddon(dir, e.getKey())) {
                try {
                    Nup.Ref r = Nup.parse(e.getValue());
                    File parent = dir.getAbsoluteFile().getParentFile();
                    // The named sibling must be an existing package file. Otherwise the package
                    // itself stays the target.
                    if (r != null && parent != null && Nup.isNup(new File(parent, r.path))
                            && new File(parent, r.path).isFile())
                        target = new File(parent, r.path);
                } catch (IllegalArgumentException ignored) {}
            }
            // The ".nup" suffix on the index marks a package source rather than a folder.
            out.put(e.getKey() + ".nup", target.getPath());
        }
        return out;
    }
}

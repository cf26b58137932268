// Fixtures: ready
package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The small games, packs and saves the tests play with, written in the formats the app reads:
 *  NSO headers and main.npdm (BuildCheck, Pack.programId), the dump folders (DumpLayout), the
 *  .nup container (Nup), pack.tsv with its modules and keys (Pack.read, PackCheck) and the shader
 *  library (ShaderLibs). Every title's build is the first row of its profile in Profile's table. */
final class Fixtures {
    private Fixtures() {}

    /**
     * The title most tests use; every builder here reads its profile with Profile.of(titleId).
     */
    static final String DKB = "040074A01BF12000";

    /** A folder dump of the title in dir, named after the title id: base/ (main.npdm, a main of
     *  another build, a RomFS) and updates/<version>/ holding the profile's build, whose RomFS
     *  passes the profile's checks. */
    static File dump(File dir, String titleId) throws IOException {
        File d = new File(dir, titleId);
        // parts lists base first, then the update folder; each file lands at d/<folder>/<path>.
        for (Map.Entry<String, Map<String, byte[]>> v : parts(titleId).entrySet())
            for (Map.Entry<String, byte[]> f : v.getValue().entrySet())
                write(new File(d, v.getKey() + "/" + f.getKey()), f.getValue());
        return d;
    }

    /** The same game as one .nup in dir: a base package and an update package, stored raw. */
    static File nup(File dir, String titleId) throws IOException {
        File out = new File(dir, titleId + ".nup");
        // Each version folder becomes one root; collect appends every root's folders (root first,
        // depth first) and files to the shared lists, so each is numbered by its place across all
        // packages.
        List<Node> dirs = new ArrayList<>(), files = new ArrayList<>(), roots = new ArrayList<>();
        for (Map<String, byte[]> v : parts(titleId).values()) {
            Node root = new Node("", null);
            for (Map.Entry<String, byte[]> f : v.entrySet()) root.put(f.getKey(), f.getValue());
            root.collect(dirs, files);
            roots.add(root);
        }
        // pool holds every child's UTF-8 name back to back, and nameAt holds its offset there;
        // roots are nobody's child, so they have no name in it.
        ByteArrayOutputStream pool = new ByteArrayOutputStream(), blob = new ByteArrayOutputStream();
        Map<Node, Integer> nameAt = new HashMap<>();
        int kidCount = 0;
        for (Node n : dirs) for (Node k : n.kids) {
            nameAt.put(k, pool.size());
            pool.write(k.name.getBytes(StandardCharsets.UTF_8));
            kidCount++;
        }
        // The TOC is a 48-byte head, 64 bytes per package, 24 per folder, 80 per file, 4 per child
        // index, then the name pool; with two packages head is 48 + 128 = 176.
        int head = 48 + 64 * roots.size();
        long kidsAt = head + 24L * dirs.size() + 80L * files.size();
        long poolAt = kidsAt + 4L * kidCount;
        long tocSize = poolAt + pool.size();
        // File data starts at the first 16-byte boundary at or after the 128-byte header and the
        // TOC: a 500-byte TOC ends at 628, and (628 + 15) & ~15 is 640.
        long blobAt = (128 + tocSize + 15) & ~15L;
        ByteBuffer toc = le((int) tocSize);
        toc.put("TOC".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putInt(roots.size())
                .putLong(dirs.size()).putLong(files.size()).putLong(poolAt).putLong(pool.size());
        // version is set only for an update and never reset, so the base record reads 0 only
        // because parts lists the base first.
        long id = Long.parseUnsignedLong(titleId, 16), version = 0;
        int i = 0;
        // parts builds the same folders in the same order each call, which is what pairs each key
        // with roots.get(i).
        for (String v : parts(titleId).keySet()) {
            Node root = roots.get(i);
            toc.position(48 + 64 * i++);
            // Packages after the base are updates, with the update's title id.
            boolean base = v.equals("base");
            if (!base) version = Long.parseLong(v.substring("updates/".length()));
            toc.putLong(base ? id : id + 0x800).putInt(dirs.indexOf(root))
                    .putInt(index(dirs, root.kid("exefs"))).putInt(index(dirs, root.kid("romfs")))
                    .putInt((int) version).put((byte) (base ? Nup.BASE : Nup.UPDATE));
        }
        toc.position(head);
        int first = 0;
        ByteBuffer kids = le(4 * kidCount);
        for (Node n : dirs) {
            toc.putInt(nameAt.getOrDefault(n, 0)).putInt(n.name.getBytes(StandardCharsets.UTF_8).length)
                    .putInt(first).putInt(n.kids.size()).putLong(0);
            first += n.kids.size();
            // Children share one number space: a folder is its index in dirs, a file is
            // dirs.size() plus its index in files, so with 6 folders the first file is 6.
            for (Node k : n.kids) kids.putInt(k.data == null ? dirs.indexOf(k) : dirs.size() + files.indexOf(k));
        }
        // blob grows in the order of files, so blobAt + blob.size() is this file's offset in the
        // .nup; poolAt counts from the TOC's start and name offsets from the pool's.
        for (Node f : files) {
            toc.putInt(nameAt.get(f)).putInt(f.name.getBytes(StandardCharsets.UTF_8).length)
                    .putLong(f.data.length).putLong(blobAt + blob.size()).putLong(f.data.length)
                    .put(Nup.sha256().digest(f.data)).put(new byte[16]);
            blob.write(f.data);
        }
        toc.put(kids.array()).put(pool.toByteArray());
        // The TOC is written right after this 128-byte header, hence its offset 128; the header
        // also carries a SHA-256 of the whole TOC and the data's start and end.
        ByteBuffer h = le(128);
        h.put("NUP".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putShort((short) 128).putShort((short) 0)
                .putLong(128).putLong(tocSize).put(Nup.sha256().digest(toc.array()))
                .putLong(blobAt).putLong(blobAt + blob.size()).putInt(roots.size()).putInt(0);
        out.getParentFile().mkdirs();
        // setLength(0) drops an older file of the same name; the seek skips the padding up to
        // blobAt.
        try (RandomAccessFile r = new RandomAccessFile(out, "rw")) {
            r.setLength(0);
            r.write(h.array());
            r.write(toc.array());
            r.seek(blobAt);
            r.write(blob.toByteArray());
        }
        return out;
    }

    private static int index(List<Node> dirs, Node d) {
        return d == null ? (int) Nup.NONE : dirs.indexOf(d);
    }

    /** A pack of the title made from this dump (from the title's own build when dump is null),
     *  where the app finds a dump's pack when dir holds the dump: dir/<id>-work/android-pack. Its
     *  build rows are the profile's, every module has its patched code and the key this app's
     *  tools give (PackCheck.code is true), and the shader library is the current version with the
     *  profile's inputs: the card of a dump() reads "Ready". */
    static File readyPack(File dir, String titleId, File dump) throws IOException {
        // The profile's first build is the one parts puts in the dump, so rows, modules and romfs
        // match it; for DKB the romfs row reads updates/458752/romfs.
        Profile p = Profile.of(titleId);
        File pack = new File(dir, titleId + "-work/android-pack");
        Map.Entry<Long, Map<String, String>> build = p.buildMap().entrySet().iterator().next();
        Map<String, byte[]> code = parts(titleId).get(versionDir(build.getKey()));
        StringBuilder tsv = new StringBuilder("format\t1\ntarget\tandroid\ntitle_id\t" + titleId
                + "\nname\t" + p.name + "\nversion\t" + build.getKey()
                + "\nmodules\t" + String.join(" ", build.getValue().keySet())
                + "\nromfs\t" + versionDir(build.getKey()) + "/romfs\n");
        Map<String, byte[]> tools = tools();
        for (Map.Entry<String, String> m : build.getValue().entrySet()) {
            tsv.append("build\t").append(m.getKey()).append('=').append(m.getValue()).append('\n');
            // The patched module is the dump's own NSO byte for byte, from a fresh parts() of the
            // same build.
            byte[] nso = code.get("exefs/" + m.getKey());
            write(new File(pack, m.getKey() + ".patched.bin"), nso);
            // Keyed on the dump's own module, as PackCheck reads it (the made one without a dump).
            RewriteKey.Module mod = dump == null ? h -> h.update(nso)
                    : BuildCheck.mod(dump, String.valueOf(build.getKey()), m.getKey())::hash;
            // Only the first key RewriteKey.keys returns is written, with a trailing newline.
            String key = RewriteKey.keys(tools, BuildConfig.NX_REWRITER.split(" "),
                    "dm/games/" + titleId + "/", m.getKey(), mod, null).get(0);
            write(new File(pack, m.getKey() + ".android.key"), (key + "\n").getBytes(StandardCharsets.UTF_8));
        }
        tsv.append("shaders\tshaders/v-").append(BuildConfig.NX_DMSH_VK_CHAIN).append("/dmsh_vk.lib\n");
        write(new File(pack, "pack.tsv"), tsv.toString().getBytes(StandardCharsets.UTF_8));
        shaders(pack, titleId, BuildConfig.NX_DMSH_VK_CHAIN);
        return pack;
    }

    /** A shader library of the title under pack/shaders/v-<version>/: the 128-byte header
     *  ShaderLibs reads (stamped with the package ABI) and its inputs.tsv. */
    static File shaders(File pack, String titleId, String version) throws IOException {
        File lib = new File(pack, "shaders/v-" + version + "/dmsh_vk.lib");
        // A zero-filled 256-byte buffer: magic and version fill the first eight bytes, and the
        // text fields start 16 apart, at 8 through 56.
        ByteBuffer h = le(256);
        h.putInt(ShaderLibs.MAGIC).putInt(ShaderLibs.VERSION);
        // ascii writes in place and cuts nothing, so a value must end before the next field; a
        // 16-digit title id fills its slot exactly.
        ascii(h, 8, BuildConfig.NX_DMSH_CHAIN);
        ascii(h, 24, version);
        ascii(h, 40, titleId);
        ascii(h, 56, Profile.of(titleId).shaderInputs);
        ascii(h, ShaderLibs.STAMP_ABI_AT, BuildConfig.NX_DMSH_VK_ABI);
        write(lib, h.array());
        write(new File(lib.getParentFile(), "inputs.tsv"),
                ("inputs\t" + Profile.of(titleId).shaderInputs + "\n").getBytes(StandardCharsets.UTF_8));
        return lib;
    }

    /** The game on the home page's list, as adding it leaves it. */
    static Game listed(Context c, String titleId, File game, File pack) {
        return Game.put(c, new Game(titleId, Profile.of(titleId).name, game.getPath(), pack.getPath()));
    }

    /** An NSO header carrying this build id (hex, zero-padded to 32 bytes). */
    static byte[] nso(String buildHex) {
        ByteBuffer b = le(0x100);
        b.put("NSO0".getBytes(StandardCharsets.US_ASCII));
        // Each hex pair becomes one byte from offset 0x40 on, and an odd last digit is dropped:
        // nso("b0") sets only 0x40, to 0xB0.
        for (int i = 0; i < buildHex.length() / 2; i++)
            b.put(0x40 + i, (byte) Integer.parseInt(buildHex.substring(2 * i, 2 * i + 2), 16));
        return b.array();
    }

    /** A main.npdm whose ACI0 carries this program id. */
    static byte[] npdm(String titleId) {
        ByteBuffer b = le(0x80 + 0x40);
        // 0x80 goes at 0x70, the offset the ACI0 block is then written at; the id sits at 0x90,
        // parsed unsigned so a set top bit fits.
        b.put("META".getBytes(StandardCharsets.US_ASCII)).putInt(0x70, 0x80);
        b.position(0x80);
        b.put("ACI0".getBytes(StandardCharsets.US_ASCII)).putLong(0x90, Long.parseUnsignedLong(titleId, 16));
        return b.array();
    }

    /** The game's files by version folder ("base", "updates/<v>") and path in it. */
    private static Map<String, Map<String, byte[]>> parts(String titleId) throws IOException {
        Profile p = Profile.of(titleId);
        Map.Entry<Long, Map<String, String>> build = p.buildMap().entrySet().iterator().next();
        // LinkedHashMap keeps base ahead of the update, which nup relies on; each folder's files
        // are a TreeMap, so paths come out sorted.
        Map<String, Map<String, byte[]>> out = new LinkedHashMap<>();
        Map<String, byte[]> base = new TreeMap<>();
        base.put("exefs/main.npdm", npdm(titleId));
        base.put("romfs/Data/base.txt", "base\n".getBytes(StandardCharsets.UTF_8));
        out.put("base", base);
        // A first build of version 0 puts its modules straight into base; any other version gets
        // an updates/<v> folder with its own main.npdm.
        Map<String, byte[]> v = build.getKey() == 0 ? base : new TreeMap<>();
        if (v != base) {
            // The base of another build, so only the update fits the profile.
            base.put("exefs/main", nso("b0"));
            v.put("exefs/main.npdm", npdm(titleId));
            out.put(versionDir(build.getKey()), v);
        }
        for (Map.Entry<String, String> m : build.getValue().entrySet())
            v.put("exefs/" + m.getKey(), nso(m.getValue()));
        v.put("romfs/Data/game.txt", "game\n".getBytes(StandardCharsets.UTF_8));
        // Read back from the NSO just made, so a check whose value is "main" holds the build id
        // the dump really carries.
        String main = BuildCheck.nsoBuildId(v.get("exefs/main"), "main");
        for (String check : p.romfsChecks.isEmpty() ? new String[0] : p.romfsChecks.split(";")) {
            String[] c = check.split("\\|");
            StringBuilder lines = new StringBuilder();
            for (int i = 1; i < Integer.parseInt(c[1]); i++) lines.append("line ").append(i).append('\n');
            lines.append(c[2].equals("main") ? main : c[2]).append('\n');
            v.put("romfs/" + c[0], lines.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String versionDir(long v) {
        return v == 0 ? "base" : "updates/" + v;
    }

    /** Every file of the app's tools asset, by its path in the zip. */
    private static Map<String, byte[]> tools() throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("pack/tools.zip");
                ZipInputStream z = new ZipInputStream(in)) {
            // readAllBytes stops at the end of the current entry, so each file is read whole
            // before getNextEntry moves on.
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (!e.isDirectory()) out.put(e.getName(), z.readAllBytes());
        }
        return out;
    }

    static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void ascii(ByteBuffer b, int at, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < a.length; i++) b.put(at + i, a[i]);
    }

    /** A folder or file of a .nup package's tree. */
    private static final class Node {
        /**
         * A null data marks a folder; children keep the order they were put in, which is sorted
         * here because the paths come from TreeMaps.
         */
        final String name;
        final byte[] data;
        final List<Node> kids = new ArrayList<>();

        Node(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        void put(String path, byte[] b) {
            // Splits at the first '/': a bare name becomes a file child; otherwise the folder
            // child of that name is found or made and gets the rest. A repeated file path adds a
            // second file.
            int s = path.indexOf('/');
            if (s < 0) { kids.add(new Node(path, b)); return; }
            Node d = null;
            for (Node k : kids) if (k.name.equals(path.substring(0, s))) d = k;
            if (d == null) kids.add(d = new Node(path.substring(0, s), null));
            d.put(path.substring(s + 1), b);
        }

        void collect(List<Node> dirs, List<Node> files) {
            // Depth first, with each folder ahead of its contents.
            dirs.add(this);
            for (Node k : kids) if (k.data == null) k.collect(dirs, files); else files.add(k);
        }

        /** A top folder of this root, or null. */
        Node kid(String n) {
            for (Node k : kids) if (k.name.equals(n)) return k;
            return null;
        }
    }

    /** The title as a ready card on Home, from a dump in storage/Games, and its Play tapped: the
     *  intent Home starts. */
    static Intent play(File storage, String titleId) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File games = new File(storage, "Games");
        File dump = dump(games, titleId);
        listed(app, titleId, dump, readyPack(games, titleId, dump));
        // Home is built after the game is listed, so it shows the card; the result is null when
        // Play started nothing.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(home.getWindow().getDecorView(), "Play");
        return shadowOf(app).getNextStartedActivity();
    }
}

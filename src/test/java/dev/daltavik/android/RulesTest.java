/*
 * Checks the rules under adding a game, one behaviour per test, against files built fresh in a
 * temporary folder or by Fixtures. Pack rows are read, malformed ones skipped and bad ones refused
 * with a message. The .nup container is opened, its modules read and checked by SHA-256, and its
 * references kept to one spelling. The Zstd decoder is run on fixed frames and on prefixes.
 * DumpLayout and BuildCheck sort dumps and packs by build, and Profile parses its tab-separated
 * table. Most failure cases are asserted on the exact IOException message the player would see.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Fixtures.DKB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under adding and checking a game: Pack.read, the .nup reader and Zstd, DumpLayout
 *  and BuildCheck, and Profile's table. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Gives every test fresh folders that are deleted afterwards, so the cases never share files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A pack.tsv with these rows, and a patched module for "main". */
    private File pack(String rows) throws IOException {
        // A new folder on every call, so each bad-row case below is read on its own.
        File d = tmp.newFolder();
        Fixtures.write(new File(d, "pack.tsv"), rows.getBytes(StandardCharsets.UTF_8));
        // The modules row names main, and a module with no patched file is refused, as the sdk
        // case below shows, so one byte is written for it.
        Fixtures.write(new File(d, "main.patched.bin"), new byte[1]);
        return d;
    }

    /**
     * The smallest valid set of rows; each bad case swaps out exactly one of them.
     */
    private static final String ROWS = "format\t1\ntarget\tandroid\ntitle_id\t040074a01bf12000\nname\tDKB\n"
            + "version\t458752\nromfs\tupdates/458752/romfs\nmodules\tmain\n";

    @Test public void packReadsItsRowsAndRefusesWhatItCannotUse() throws Exception {
        // The extra lines are a line with no tab, one with an empty key, a second name, an empty
        // shaders value and an aoc row with four fields; the asserts show they are skipped or lose
        // to the first value.
        Pack p = Pack.read(pack(ROWS + "no tab here\n\tleading tab\nname\tsecond\nshaders\t\n"
                + "aoc\t5\tdlc/five\taux\naoc\t5\tdlc/5\nbuild\tmain=AB\nbuild\tsdk=cd\nsimulated\tno\n"));
        assertEquals(DKB, p.titleId);
        assertEquals("DKB", p.name);
        assertNull(p.shadersRel);
        assertTrue(p.simulated);
        assertEquals(Map.of(5, "dlc/5"), p.aoc);
        assertEquals(List.of("main=AB", "sdk=cd"), p.builds);
        // BuildCheck lowercases the build IDs: main=AB becomes ab.
        assertEquals(Map.of("main", "ab", "sdk", "cd"), BuildCheck.builds(p));
        assertEquals("main", p.unfinishedModule());
        String[][] bad = {{"format\t01\n", "pack format 01"}, {"target\tios\n", "not an Android pack"},
                {"modules\tmain sdk\n", "no sdk.patched.bin"}};
        for (String[] b : bad) {
            // (?m) lets ^ match at every line start, so the row with the same key is removed and
            // the bad row appended; for "format\t01\n" the key is format, "format\t1\n" goes and
            // "format\t01\n" ends the text.
            String rows = ROWS.replaceAll("(?m)^" + b[0].substring(0, b[0].indexOf('\t')) + "\t.*\n", "") + b[0];
            try {
                Pack.read(pack(rows));
                fail(b[1]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(b[1]));
            }
        }
        try {
            // With the name row removed, the message is asserted whole.
            Pack.read(pack(ROWS.replace("name\tDKB\n", "")));
            fail();
        } catch (IOException e) {
            assertEquals("pack.tsv has no name", e.getMessage());
        }
    }

    @Test public void packFindsItsRomfsShadersAndProgramId() throws Exception {
        File game = Fixtures.dump(tmp.getRoot(), DKB);
        File pd = Fixtures.readyPack(tmp.getRoot(), DKB, game);
        Pack p = Pack.read(pd);
        assertEquals(pd, Pack.find(game, DKB));
        assertEquals(new File(game, "updates/458752/romfs"), p.romfs(game));
        assertEquals("458752", p.gameVersion(game));
        assertNull(Pack.libraryProblem(pd, DKB));
        // The program ID comes from the game's main.npdm.
        assertEquals(DKB, Pack.programId(new File(game, "base/exefs/main.npdm")));
        byte[] npdm = Fixtures.npdm(DKB);
        // Overwriting one header byte is enough for programId to stop finding its ACI0 section.
        npdm[0x70] = (byte) 0xf0;
        try {
            // The second argument is the name that starts the error message.
            Pack.programId(npdm, "x");
            fail();
        } catch (IOException e) {
            assertEquals("x: no ACI0 section", e.getMessage());
        }
        // Without inputs.tsv the header's inputs count; a library of other inputs needs making again.
        File inputs = new File(pd, "shaders/v-31b81e5c07ac/inputs.tsv");
        inputs.delete();
        assertNull(Pack.libraryProblem(pd, DKB));
        Fixtures.write(inputs, "# made by\ninputs\t000000000000\n".getBytes());
        assertTrue(Pack.libraryProblem(pd, DKB).contains("other shader tables (inputs 000000000000)"));
        // A library of another version is reported as a problem, yet playableLibrary still returns
        // its file.
        SaveStore.deleteTree(new File(pd, "shaders"));
        Fixtures.shaders(pd, DKB, "0123456789ab");
        assertTrue(Pack.libraryProblem(pd, DKB).endsWith("has the shader library version 0123456789ab, but this app"
                + " needs version 31b81e5c07ac (shaders/v-31b81e5c07ac/dmsh_vk.lib)."));
        assertEquals(new File(pd, "shaders/v-0123456789ab/dmsh_vk.lib"), Pack.playableLibrary(pd, DKB));
    }

    @Test public void nupOpensChecksAndReadsItsPackages() throws Exception {
        File f = Fixtures.nup(tmp.getRoot(), DKB);
        Nup n = Nup.open(f);
        // The file holds two packages, and the update at 458752 is the newest.
        assertEquals(2, n.packages.size());
        assertEquals("update/458752", n.newest().selector());
        assertEquals(DKB, n.programId());
        Nup.Node main = n.lookup(n.find("update/458752"), "exefs/main");
        // The build ID is read from the module's first 0x60 bytes only; it is 64 hex digits, the
        // 32 given followed by 32 zeros.
        assertEquals("e25c90c1c136638885659fd55bf8a03b" + "0".repeat(32),
                BuildCheck.nsoBuildId(n.read(main, 0x60), "main"));
        // Going below a file as though it were a folder gives null, not an error.
        assertNull(n.lookup(n.base(), "exefs/main.npdm/x"));
        assertEquals(List.of(0L, 458752L), DumpLayout.versions(f));
        // The .nup and the dump folder of the same game give the same versions and the same game
        // key.
        assertEquals(BuildCheck.gameKey(Fixtures.dump(tmp.getRoot(), DKB), DKB), BuildCheck.gameKey(f, DKB));

        // A damaged file is caught when read whole; a prefix is read unchecked.
        byte[] all = Files.readAllBytes(f.toPath());
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // This byte lies past the 0x60-byte prefix, so the prefix read still passes while the
            // whole read, asked for with -1, fails its hash.
            r.seek(main.extentOffset + 0x80);
            r.write(1);
        }
        assertEquals(0x60, n.read(main, 0x60).length);
        try {
            n.read(main, -1);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("main does not match its SHA-256: the file is damaged"));
        }
        // A damaged table of contents refuses the whole file; peek does not check it.
        all[200] ^= 1;
        Files.write(f.toPath(), all);
        f.setLastModified(f.lastModified() + 2000);
        try {
            Nup.open(f);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("table of contents does not match its SHA-256"));
        }
        // Unlike open, peek does not check the table of contents, so the same file passes.
        Nup.peek(f);
        // Cutting one byte off the end makes peek call the file incomplete.
        Files.write(f.toPath(), java.util.Arrays.copyOf(all, all.length - 1));
        try {
            Nup.peek(f);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("incomplete (still being copied?)"));
        }
    }

    @Test public void nupRefsHaveOneSpelling() {
        // References have one form: leading zeros in the version and a trailing slash are dropped.
        assertEquals("/g/a.nup:update/65536/romfs/x", Nup.parse("/g/a.nup:update/0065536/romfs/x/").toString());
        assertEquals("addon/0400000000001001", Nup.parse("a.nup:addon/0400000000001001").selector);
        // Add-on IDs are lowercased.
        assertEquals("addon/0400a3a01ee4d001", Nup.parse("a.nup:addon/0400A3A01EE4D001").selector);
        assertNull(Nup.parse("a.nup:").selector);
        assertNull(Nup.parse("/g/romfs"));
        // The path ends at the last ".nup:", so a path that holds another .nup name stays whole.
        assertEquals("/x.nup:/y.nup", Nup.parse("/x.nup:/y.nup:base").path);
        try {
            // A version that is not a number is refused with IllegalArgumentException.
            Nup.parse("a.nup:update/x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The rows of a small text, made the same way as the zstd samples below were. */
    private static byte[] rows(int n) {
        // For i = 3 the row is "row 3: banana green peel 9": 3 % 3 is 0, which gives green, and 3
        // * 3 % 97 is 9.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
            s.append("row ").append(i).append(": banana ").append(i % 3 != 0 ? "yellow" : "green")
                    .append(" peel ").append(i * i % 97).append('\n');
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test public void zstdDecodesWhatZstdWrote() throws Exception {
        // zstd -19 --no-check of rows(100): Huffman literals in four streams, FSE-coded tables.
        byte[] a = Base64.getDecoder().decode("KLUv/WB6CkUKAFbULhagJ+nm72/9oxsAh22SMsmUZG5qeGoEMgAkACUAZ81p9jir"
                + "EKkyGcdWr+slemS8npUZDBgMxcEIgzAUBQFxKIoCAaJwKBwKAQTAIAwGCgLD16xJhWt11L6rNhp6nleFHWGNJIPjV40hudnZ29IX"
                + "mYlsyKBC/WjMoI+LhMqdEemLs3g4b8N1u6okdG1cnlMy39AYOqmG6OSphH41yJ3X44jc3N9xf1WkiqlTVOEoJV7NR/GDSkYc+0Pt"
                + "TjaAx6ghfH3aPwOgWzoRICBaSISf9AF2xmKTlgaEeUbV+CQyLRZtFiS67qUcfSc5tPsDC/dNiXfK0pxBS5+pmInxZFoxuYz3pSVj"
                + "MsqaxYONm5+IZUOWiO30LMgmx4lCZRotrxfnoqQEP/+cA49sS2hhrbsBnyWhbZ3LxIrhARtiy9gV2y+Uxd2BXQU=");
        // A limit of -1 decodes the whole frame, and contentSize reads the size the frame header
        // declares.
        assertArrayEquals(rows(100), Zstd.decode(a, 0, a.length, -1));
        assertEquals(rows(100).length, Zstd.contentSize(a));
        // zstd -1 of "banana " x20 + "peel\n": raw literals, one sequence on the predefined tables.
        byte[] b = Base64.getDecoder().decode("KLUv/SCRnQAAYGJhbmFuYSBwZWVsCgEAAlHFCA==");
        assertEquals("banana ".repeat(20) + "peel\n", new String(Zstd.decode(b, 0, b.length, -1), StandardCharsets.UTF_8));
        // A raw block then an RLE block; a read of a prefix stops after the block that reaches it.
        byte[] c = {0x28, (byte) 0xb5, 0x2f, (byte) 0xfd, 0x20, 8, 0x18, 0, 0, 'a', 'b', 'c', 0x2b, 0, 0, 'x'};
        assertEquals("abcxxxxx", new String(Zstd.decode(c, 0, c.length, -1), StandardCharsets.US_ASCII));
        // A limit of 2 is reached inside the first three-byte block, so only that block's output
        // comes back.
        assertEquals("abc", new String(Zstd.decode(c, 0, c.length, 2), StandardCharsets.US_ASCII));
        // Changing one header byte to 9 makes the declared size disagree with the 8 bytes decoded,
        // which decode refuses.
        c[5] = 9;
        try {
            Zstd.decode(c, 0, c.length, -1);
            fail();
        } catch (IOException e) {
            assertEquals("zstd: content is 8 bytes, the header says 9", e.getMessage());
        }
    }

    @Test public void dumpLayoutFindsTheSupportedBuild() throws Exception {
        File d = Fixtures.dump(tmp.getRoot(), DKB);
        assertEquals(List.of(0L, 458752L), DumpLayout.versions(d));
        assertTrue(DumpLayout.preparable(d));
        // The update at 458752 is chosen both as the version and as the build, and the module
        // build IDs come with it.
        DumpLayout.Found f = DumpLayout.find(d);
        assertNull(f.error);
        assertEquals(458752L, f.version);
        assertEquals(458752L, f.build);
        assertTrue(f.buildIds.get("sdk").startsWith("18265daea2105b31f25346adfbbd09b5"));
        // An update without a RomFS of its own reads the base's.
        SaveStore.deleteTree(new File(d, "updates/458752/romfs"));
        assertEquals(new File(d, "base/romfs").getPath(), DumpLayout.path(d, 458752, "romfs"));
        assertTrue(DumpLayout.find(d).error, DumpLayout.find(d).error.startsWith("This game folder's update data is not"));
        // Picking a single version's folder gives advice on which folder to pick instead.
        assertTrue(DumpLayout.find(new File(d, "updates/458752")).error.endsWith("is one version's folder."
                + " Pick the dump folder above it, the one with base/ (and updates/)."));
        // Replacing the update's main with another build's module makes find name both builds by
        // their first 16 hex digits, each followed by an ellipsis.
        Fixtures.write(new File(d, "updates/458752/exefs/main"), Fixtures.nso("aa"));
        assertTrue(DumpLayout.find(d).error, DumpLayout.find(d).error.contains("the base (main b000000000000000\u2026) and update 458752"
                + " (main aa00000000000000\u2026), not a build this app supports."));
    }

    @Test public void buildCheckSortsWhatDoesNotFit() throws Exception {
        File game = Fixtures.dump(tmp.getRoot(), DKB);
        File pd = Fixtures.readyPack(tmp.getRoot(), DKB, game);
        // A .nup works as the game source as well as a dump folder.
        assertTrue(BuildCheck.build(Pack.read(pd), Fixtures.nup(tmp.getRoot(), DKB)).ok());
        // The pack fits the game, but neither is a build the profile lists.
        File tsv = new File(pd, "pack.tsv");
        // The pack and the game now agree on main aa, which the app does not know, so the verdict
        // is UNSUPPORTED and not a mismatch.
        Fixtures.write(tsv, new String(Files.readAllBytes(tsv.toPath()), StandardCharsets.UTF_8)
                .replace("main=e25c90c1c136638885659fd55bf8a03b", "main=aa").getBytes(StandardCharsets.UTF_8));
        Fixtures.write(new File(game, "updates/458752/exefs/main"), Fixtures.nso("aa"));
        BuildCheck.Result r = BuildCheck.build(Pack.read(pd), game);
        assertEquals(BuildCheck.Kind.UNSUPPORTED, r.kind);
        assertEquals("main: pack aa, app e25c90c1c1366388", r.detail);
        // Ten zero bytes are not an NSO, so the module is UNREADABLE.
        Fixtures.write(new File(game, "updates/458752/exefs/sdk"), new byte[10]);
        r = BuildCheck.build(Pack.read(pd), game);
        assertEquals(BuildCheck.Kind.UNREADABLE, r.kind);
        assertEquals("updates/458752/exefs/sdk cannot be read: updates/458752/exefs/sdk is not an NSO", r.message);
        // With no updates folder at all, the module the pack needs is MISSING.
        SaveStore.deleteTree(new File(game, "updates"));
        r = BuildCheck.build(Pack.read(pd), game);
        assertEquals(BuildCheck.Kind.MISSING, r.kind);
        assertTrue(r.message, r.message.contains("the game folder has no updates/458752/exefs/main."));
    }

    @Test public void profileTableRows() {
        // Only the middle row survives parsing; in its builds field the entry with update x is
        // dropped, leaving updates 7 and 9 in order, and @1.2 names update 7.
        List<Profile> ps = Profile.parse("040074a01bf12000\tlower\t1\tx\t0 main=aa\n"
                + "0100000000000001\t\tmany\tin\t7 @1.2 main=AB;9 main=cd sdk=ef;x main=00\tr\tplayable\td\ts\t"
                + "scale:1920x1080=0/handheld,1280x720=2/docked,bad\tc\t\tw\n0100000000000002\tshort\t1\tin\n");
        assertEquals(1, ps.size());
        Profile p = ps.get(0);
        assertEquals("0100000000000001", p.name);
        assertEquals(0, p.shaderTotal);
        assertEquals("submission", p.gpuTs);
        // 1280x720 maps to scale 2 in docked mode, which gives two variables; a size the table
        // lacks gives none.
        assertEquals(List.of("DM_GRAPHICS_SCALE=2", "DM_OPMODE=1"), p.resolutionEnv("1280x720"));
        assertEquals(List.of(), p.resolutionEnv("800x600"));
        assertEquals(Map.of("main", "ab"), p.buildMap().get(7L));
        assertEquals(List.of(7L, 9L), List.copyOf(p.buildMap().keySet()));
        assertEquals("1.2 (update 7, main ab\u2026)", p.buildName(7));
        assertEquals("This app supports 0100000000000001 (0100000000000001) 1.2 (update 7, main ab\u2026)"
                + " or update 9 (main cd\u2026) only.", p.supported());
        // The built-in profile for the game uses its own defaults rather than the parsed table.
        Profile dkb = Profile.of(DKB);
        assertEquals(List.of("DM_WINDOW_SIZE=1280x720"), dkb.resolutionEnv("1280x720"));
        assertEquals("segment", dkb.gpuTs);
        assertNull(Profile.missing(DKB, null));
        // A known title gives null, and an unknown one gets a message listing every title the app
        // runs.
        assertEquals("X (0100000000000009) has no game profile in this app, so it cannot run here. This app runs: "
                + "040074A01BF12000, 0400C3F00006E000, 0400A3A01EE4C000.", Profile.missing("0100000000000009", "X"));
    }
}

/*
 * Checks SaveStore and GameList with plain JUnit on temporary folders. A save is a main folder
 * plus a device folder next to it; backups carry a manifest, restores swap both parts through
 * working folders, and a lock keeps others out. Crashes are simulated by writing the marker and
 * set files by hand and calling recover or cleanStale. GameList tests match entries by resolved
 * path or by title and key, then collapse duplicates to one entry per game.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under saves and the game list: SaveStore's copy, check and swap, and GameList's
 *  matching of list entries. */
public class StoreRulesTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(File f, String text) throws IOException {
        // Parents are made first, so nested save paths can be written in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String get(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void backupIsCheckedAndRestoreSwapsEveryPart() throws Exception {
        File save = new File(tmp.getRoot(), "saves/slot"), backups = new File(tmp.getRoot(), "backups");
        put(new File(save, "a/b.sav"), "1");
        put(new File(SaveStore.device(save), "d.sav"), "D");
        // The stamp names the backup; files counts both the main and the device file.
        SaveStore.Backup b = SaveStore.backup(save, backups, "20250101-000000");
        assertEquals(2, b.files);
        assertTrue(b.device);
        // A second backup with the same stamp gets a -2 suffix instead of overwriting the first.
        assertEquals("20250101-000000-2", SaveStore.backup(save, backups, "20250101-000000").name);
        assertEquals(List.of("20250101-000000-2", "20250101-000000"),
                SaveStore.list(backups).stream().map(x -> x.name).toList());

        put(new File(save, "a/b.sav"), "2");
        put(new File(save, "extra.sav"), "x");
        put(new File(SaveStore.device(save), "d.sav"), "E");
        SaveStore.Restored r = SaveStore.restore(b.dir, save, backups, "20250102-000000");
        assertEquals(List.of("main", "device"), r.parts);
        assertEquals("1", get(new File(save, "a/b.sav")));
        // Restore replaces the folder rather than merging, so a file added since the backup is
        // gone.
        assertFalse(new File(save, "extra.sav").exists());
        assertEquals("D", get(new File(SaveStore.device(save), "d.sav")));
        // The save as it was just before the restore is kept as a backup named by the restore's
        // stamp.
        assertEquals("20250102-000000-before-restore", r.before.name);
        assertEquals("2", get(new File(r.before.dir, "main/a/b.sav")));
        assertEquals("E", get(new File(r.before.dir, "device/d.sav")));
        assertFalse(SaveStore.pending(save));
        // Once done, only the save, its device folder and its lock file remain; no marker or
        // working folder is left.
        assertEquals(Set.of("slot", "slot_device", "slot.lock"), Set.of(save.getParentFile().list()));

        // A backup that no longer matches its manifest is refused whole.
        put(new File(b.dir, "device/d.sav"), "Z");
        try {
            SaveStore.restore(b.dir, save, backups, "20250103-000000");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not match its manifest (device/d.sav differs)"));
        }
        // The refused restore left the save untouched.
        assertEquals("1", get(new File(save, "a/b.sav")));
    }

    @Test public void restoreRefusesSourcesThatAreNoOtherSave() throws Exception {
        File save = new File(tmp.getRoot(), "slot"), backups = new File(tmp.getRoot(), "backups");
        put(new File(save, "s.sav"), "1");
        put(new File(SaveStore.device(save), "d.sav"), "D");
        File plain = new File(tmp.getRoot(), "plain");
        put(new File(plain, "s.sav"), "2");
        // A source inside the save, or one of the save's own working folders, is refused with a
        // reason; a plain folder is not.
        assertTrue(SaveStore.refuseSource(new File(save, "sub"), save).contains("overlap"));
        assertTrue(SaveStore.refuseSource(new File(tmp.getRoot(), "slot.old"), save).contains("a working folder of the save (.old)"));
        assertNull(SaveStore.refuseSource(plain, save));
        // The main save alone would be paired with another device save.
        try {
            SaveStore.restore(plain, save, backups, "20250101-000000");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("has no device save, but"));
        }
        // The refused restore changed nothing.
        assertEquals("1", get(new File(save, "s.sav")));
        // Try-with-resources closes the lock before the catch runs, so the save is free again
        // afterwards.
        try (SaveStore.Lock held = SaveStore.lock(save)) {
            assertTrue(SaveStore.inUse(save));
            assertNull(SaveStore.tryLock(save));
            SaveStore.backup(save, backups, "x");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is in use"));
        }
        assertFalse(SaveStore.inUse(save));
    }

    @Test public void recoverFinishesWhatACrashLeft() throws Exception {
        File save = new File(tmp.getRoot(), "slot");
        // A restore set written, no marker yet: both parts are swapped.
        put(new File(save, "old.sav"), "old");
        File staging = new File(tmp.getRoot(), "slot.restore");
        put(new File(staging, "new.sav"), "new");
        File dev = SaveStore.device(save);
        dev.mkdirs();
        File devStaging = new File(tmp.getRoot(), "slot_device.restore");
        put(new File(devStaging, "d.sav"), "D");
        // The set file lists one target and its staging folder per line, separated by a tab.
        put(SaveStore.setFile(save), save.getAbsolutePath() + "\t" + staging.getAbsolutePath() + "\n"
                + dev.getAbsolutePath() + "\t" + devStaging.getAbsolutePath() + "\n");
        assertTrue(SaveStore.pending(save));
        assertTrue(SaveStore.recover(save));
        assertEquals(List.of("new.sav"), List.of(save.list()));
        assertEquals("D", get(new File(dev, "d.sav")));
        // After recovery no staging folder or pending marker is left.
        assertFalse(staging.exists() || devStaging.exists() || SaveStore.pending(save));

        // A stage-1 marker whose source holds nothing while the save does: the swap is dropped.
        staging.mkdirs();
        put(SaveStore.marker(save, 1), staging.getAbsolutePath());
        assertTrue(SaveStore.recover(save));
        assertEquals(List.of("new.sav"), List.of(save.list()));
        // Stage 2 moves what is left and keeps what already moved.
        put(new File(staging, "late.sav"), "late");
        put(SaveStore.marker(save, 2), staging.getAbsolutePath());
        assertTrue(SaveStore.recover(save));
        assertEquals(Set.of("new.sav", "late.sav"), Set.of(save.list()));
        // A marker naming a folder that is no working folder of the save is left alone.
        put(SaveStore.marker(save, 1), new File(tmp.getRoot(), "elsewhere").getAbsolutePath());
        try {
            SaveStore.recover(save);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("the save is left as it is"));
        }
    }

    @Test public void staleLeftoversArePromotedOrCleaned() throws Exception {
        File save = new File(tmp.getRoot(), "slot"), backups = new File(tmp.getRoot(), "backups");
        put(new File(save, "s.sav"), "1");
        SaveStore.Backup b = SaveStore.backup(save, backups, "20250101-000000");
        // As a crash between the manifest and the rename leaves it.
        File partial = new File(backups, SaveStore.PARTIAL + b.name);
        // A backup moved back under the partial prefix is hidden from list until cleanup.
        assertTrue(b.dir.renameTo(partial));
        File lone = new File(backups, SaveStore.PARTIAL + "other");
        lone.mkdirs();
        // A time past STALE_MS is passed in as now, so the test does not have to wait for the
        // folders to age.
        long later = System.currentTimeMillis() + SaveStore.STALE_MS + 1000;
        assertEquals(List.of(), SaveStore.list(backups));
        SaveStore.cleanStale(backups, later);
        // The partial folder holding a complete backup is promoted back under its name; the empty
        // one is removed.
        assertEquals(List.of(b.name), SaveStore.list(backups).stream().map(x -> x.name).toList());
        assertFalse(lone.exists());
    }

    /**
     * The smallest entry GameList needs: a title, a folder and when it was last used.
     */
    private record G(String titleId, String gameDir, long used) implements GameList.View {}

    @Test public void gameListMatchesByFileOrByTitleAndKey() throws Exception {
        File a = tmp.newFolder("a");
        List<G> list = List.of(new G("T", a.getPath(), 0), new G("t", "/x/b", 0), new G("T", "/x/c", 0),
                new G("U", "/x/d", 0));
        Map<String, String> keys = Map.of("/x/b", "k1", "/x/c", "k2", "/x/d", "k1");
        // The path with .. and ./ resolves to a, and key k1 matches /x/b even though its title is
        // lowercase; /x/d has k1 but another title, so the result is 0 and 1.
        assertEquals(List.of(0, 1), GameList.matches(list, "T", a.getPath() + "/../a/./", "k1", g -> keys.get(g.gameDir())));
        assertEquals(List.of(0), GameList.matches(list, "T", a.getPath(), null, g -> keys.get(g.gameDir())));
        // Entries with the same title that do not match, here 1 and 2, are the others.
        assertEquals(List.of(1, 2), GameList.others(list, "T", a.getPath(), null, g -> keys.get(g.gameDir())));

        // One survivor per game: a ready entry, else the one used last, else the later one. A path
        // is one file only when it is there to resolve.
        String e = tmp.newFolder("e").getPath(), viaA = a.getPath() + "/../e";
        // Index 0 and 1 share key k, and 1 wins with used 9 over 5. Index 2 and 3 resolve to the
        // same folder e, both were used at 1, and the later 3 wins. Index 4 names no existing
        // folder, so it stays separate from /x/c.
        List<G> dup = List.of(new G("T", "/x/b", 5), new G("T", "/x/c", 9), new G("T", e, 1),
                new G("T", viaA, 1), new G("T", "/x/../x/c", 0));
        Map<String, String> k = Map.of("/x/b", "k", "/x/c", "k", e, "k2", viaA, "k3", "/x/../x/c", "k4");
        assertEquals(List.of(dup.get(1), dup.get(3), dup.get(4)),
                GameList.collapse(dup, g -> k.get(g.gameDir()), g -> false));
        // When /x/b counts as ready, index 0 wins over the more recently used index 1.
        assertEquals(List.of(dup.get(0), dup.get(3), dup.get(4)),
                GameList.collapse(dup, g -> k.get(g.gameDir()), g -> g.gameDir().equals("/x/b")));
    }
}

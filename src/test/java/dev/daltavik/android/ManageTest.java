/*
 * Robolectric tests of a card's Manage sheet. readyGame() gives every test the same start: a
 * listed DKB dump with a ready pack beside it and an open page that has reached "● Ready".
 * manage() opens the sheet and one of its rows, and each test then follows the dialogs. The
 * results are checked in Prefs, Folders, the saved game list, the SaveStore backups, the exported
 * zip, and the content shared through LogProvider. Save and import steps finish in the background,
 * so the tests wait on page text, toasts or files before reading them.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Fixtures.DKB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a card's Manage sheet (⋯): game settings (J13), folders (J14), saves (J15-J17),
 *  the pack's export and import (J18, J19) and sharing a log (J20). */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    /**
     * Set afresh by readyGame before every test, so no test sees another's files or list.
     */
    private File root, dump, pack;
    private Game game;
    private MainActivity a;

    @Before public void readyGame() throws Exception {
        root = Pages.storage(true);
        File games = new File(root, "Games");
        dump = Fixtures.dump(games, DKB);
        pack = Fixtures.readyPack(games, DKB, dump);
        game = Fixtures.listed(RuntimeEnvironment.getApplication(), DKB, dump, pack);
        a = Pages.open(null);
        // Waiting for Ready means the background check is done and the card, with its Manage
        // button, is on the page.
        Pages.until(a, "● Ready");
    }

    /**
     * Opens the only card's Manage sheet and clicks one row by its label.
     */
    private void manage(String row) {
        Pages.click(a, "Manage Donkey Kong Bananza");
        Pages.click(a, row);
    }

    @Test public void gameSettingsArePerGame() {
        manage("Game settings");
        Pages.click(a, "Frame rate cap");
        Pages.click(a, "30 fps");
        assertEquals(30, Prefs.fpsCap(a, DKB));
        // The cap was set for this title only; the all-games cap stays unset at -1.
        assertEquals(-1, Prefs.fpsCap(a));
        Pages.click(a, "Game resolution");
        Pages.click(a, "Phone 720p");
        // The page's "Phone 720p" choice is stored as its size string.
        assertEquals("1280x720", Prefs.gameWindow(a, DKB));
        Pages.click(a, "GPU timing");
        Pages.click(a, "Per segment");
        assertEquals("segment", Prefs.gpuTs(a, DKB));
        Pages.click(a, "GPU driver");
        Pages.click(a, "System (the phone's own driver)");
        // The system driver choice is stored as ":system".
        assertEquals(":system", GpuDriver.choice(a, DKB));
        Pages.click(a, "Pause on return");
        // One click turns pause on return off.
        assertFalse(Prefs.pauseOnReturn(a, DKB));
        Pages.click(a, "Extra environment");
        ((EditText) Pages.find(a, EditText.class)).setText("DM_A=1\nDM_B=2");
        Pages.click(a, "Save");
        assertEquals("DM_A=1\nDM_B=2", Prefs.gameEnv(a, DKB));
        String s = Pages.shown(a);
        assertTrue(s, s.contains("Game settings · Donkey Kong Bananza"));
        // After saving, the sheet shows each chosen value by its label.
        for (String v : new String[] {"30 fps\n", "Phone 720p (1280x720)\n", "Per segment\n",
                "System (the phone's own driver)\n", "2 line(s): DM_A=1 DM_B=2"})
            assertTrue(s, s.contains(v));
    }

    @Test public void foldersOfAllGamesAndOfOne() throws Exception {
        File save = Folders.save(a, game);
        Fixtures.write(new File(save, "slot.sav"), "mine".getBytes());
        File picked = new File(root, "MySave");
        picked.mkdirs();
        // All games: from Settings; with one game its sheet opens at once.
        Pages.click(a, "Settings");
        Pages.click(a, "Folders");
        assertTrue(Pages.shown(a).contains("Folders · Donkey Kong Bananza"));
        // The Pick… button for the save folder, chosen by the index Pages.click takes when a label
        // repeats.
        Pages.click(a, "Pick…", 3);
        Pages.pick(a, picked);
        // Copy and use copies the present saves into the picked folder and switches to it; the old
        // folder keeps its copy.
        Pages.click(a, "Copy and use");
        Pages.until(a, " (picked)");
        assertEquals(picked, Folders.save(a, game));
        assertEquals("mine", read(new File(picked, "slot.sav")));
        assertTrue(new File(save, "slot.sav").isFile());

        // One game's pack folder, from its Manage sheet.
        File other = Fixtures.readyPack(new File(root, "Packs"), DKB, dump);
        Pages.click(a, "Done");
        // Done and Back leave Settings, so manage() finds the card again.
        a.onBackPressed();
        manage("Folders");
        // This time index 2 is the pack folder's Pick… button.
        Pages.click(a, "Pick…", 2);
        Pages.pick(a, other);
        assertTrue(Pages.shown(a).contains("Pack folder set"));
        // Picking a pack folder rewrites the game's packDir and records the pick for the title.
        assertEquals(other.getPath(), Game.load(a).get(0).packDir);
        assertEquals(other.getPath(), Folders.pickedPack(a, DKB));
        // The reopened sheet shows the game as it now stands.
        Pages.click(a, "OK");
        assertTrue(Pages.shown(a), Pages.shown(a).contains(other + " (picked)"));
        Pages.click(a, "Default");
        // Default returns to the pack beside the game and labels it as the default.
        assertTrue(Pages.shown(a), Pages.shown(a).contains(pack + " (default: beside the game)"));
    }

    @Test public void backUpRestoreAndImportSaves() throws Exception {
        File save = Folders.save(a, game);
        Fixtures.write(new File(save, "slot.sav"), "one".getBytes());
        manage("Back up saves");
        // "one" is 3 bytes, hence one file of 3 bytes.
        assertTrue(Pages.until(a, "Saves backed up").contains("1 files, 3 bytes"));
        Pages.click(a, "OK");
        File backups = SaveUi.backups(game);
        assertEquals(1, SaveStore.list(backups).size());

        // The save is changed after the backup, so the restore can be seen.
        Fixtures.write(new File(save, "slot.sav"), "two".getBytes());
        manage("Restore saves");
        Pages.click(a, "20");
        Pages.click(a, "Restore");
        // The restore reports itself in a toast whose text starts with "Restored".
        Pages.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restored"));
        assertEquals("one", read(new File(save, "slot.sav")));
        // The save it replaced is the newest backup now.
        SaveStore.Backup before = SaveStore.list(backups).get(0);
        // Restoring first backs up the save it replaces, flagged as made before a restore and
        // holding the replaced files under main/.
        assertTrue(before.name, before.beforeRestore());
        assertEquals("two", read(new File(before.dir, "main/slot.sav")));

        File other = new File(root, "Imported");
        Fixtures.write(new File(other, "slot.sav"), "three".getBytes());
        manage("Import save");
        // Import takes a plain folder and restores from it after confirmation.
        Pages.pick(a, other);
        Pages.click(a, "Restore");
        Pages.await(() -> read(new File(save, "slot.sav")).equals("three"));
        assertEquals("three", read(new File(save, "slot.sav")));
    }

    @Test public void saveActionsWaitForTheGameAndEachOther() throws Exception {
        File save = Folders.save(a, game);
        Fixtures.write(new File(save, "slot.sav"), "one".getBytes());
        // While the save folder is locked, Back up refuses with a message that the game holds its
        // save; closing the try releases the lock.
        try (SaveStore.Lock held = SaveStore.lock(save)) {
            manage("Back up saves");
            assertTrue(Pages.shown(a).contains("Donkey Kong Bananza is running (it holds its save)"));
            Pages.click(a, "OK");
        }
        // A backup under way: its end is not handed to the page yet while the clock stands.
        Views.click(a.getWindow().getDecorView(), "Manage Donkey Kong Bananza");
        Views.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Back up saves");
        Views.click(a.getWindow().getDecorView(), "Manage Donkey Kong Bananza");
        Views.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Import save");
        // A second save action on the same game is refused while the first still works.
        assertTrue(Pages.shown(a).contains("A save backup or restore of Donkey Kong Bananza is still working."));
        // Pages.until lets the backup that was started reach its end.
        assertTrue(Pages.until(a, "Saves backed up").contains("Saves backed up"));
    }

    @Test public void exportAndImportThePack() throws Exception {
        File out = new File(root, "Exports");
        out.mkdirs();
        manage("Export pack…");
        Pages.pick(a, out);
        assertTrue(Pages.until(a, "Pack exported").contains("Pack exported"));
        // The export is named after the title and the 458752 build, and holds pack.tsv and the
        // main key.
        File zip = new File(out, "banana-pack-" + DKB + "-458752.zip");
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("pack.tsv") != null && z.getEntry("main.android.key") != null);
        }
        Pages.click(a, "OK");

        manage("Import pack…");
        Pages.click(a, "A .zip file");
        Pages.pick(a, zip);
        // A pack imported from a zip is copied into the app's own pack folder for the title, and
        // the game is pointed at that folder.
        assertTrue(Pages.until(a, "Pack imported").contains("ready to play"));
        File mine = AppStorage.pack(a, DKB);
        assertEquals(mine.getPath(), Game.load(a).get(0).packDir);
        Pages.click(a, "OK");
        assertTrue(Pages.until(a, "● Ready").contains("● Ready"));

        // By intent, and from a folder.
        a.onNewIntent(new Intent().putExtra("pack_title", DKB).putExtra("pack_export", new File(root, "More").getPath()));
        assertTrue(Pages.until(a, "Pack exported").contains("More/banana-pack-" + DKB + "-458752.zip"));
        Pages.click(a, "OK");
        a.onNewIntent(new Intent().putExtra("pack_title", DKB).putExtra("pack_import", pack.getPath()));
        assertTrue(Pages.until(a, "Pack imported").contains("Pack imported"));
    }

    @Test public void refusesAPackOfAnotherGameOrWithoutKeysOrShaders() throws Exception {
        // A ready pack for another title, made with no dump given.
        File pokopia = Fixtures.readyPack(new File(root, "P"), "0400A3A01EE4C000", null);
        File noKey = copy(pack, new File(root, "NoKey"));
        new File(noKey, "sdk.android.key").delete();
        File noShaders = copy(pack, new File(root, "NoShaders"));
        SaveStore.deleteTree(new File(noShaders, "shaders"));
        // Each row is {pack to import, reason the refusal must give}.
        String[][] cases = {{pokopia.getPath(), "that pack is for 0400A3A01EE4C000, not " + DKB},
                {noKey.getPath(), "the pack's code is unfinished (sdk has no .android.key)"},
                {noShaders.getPath(), "the pack has no shader library"}};
        for (String[] c : cases) {
            manage("Import pack…");
            Pages.click(a, "A pack folder");
            Pages.pick(a, new File(c[0]));
            String s = Pages.until(a, "The pack was not imported");
            assertTrue(s, s.contains("The pack was not imported: " + c[1]));
            Pages.click(a, "OK");
        }
        // After all three refusals the game keeps its pack, and the app's own pack folder was
        // never made.
        assertEquals(pack.getPath(), Game.load(a).get(0).packDir);
        assertFalse(AppStorage.pack(a, DKB).exists());
    }

    @Test public void sharesTheNewestLogOrOneGames() throws Exception {
        File logs = LogProvider.dir(a);
        Fixtures.write(new File(logs, DKB + "-1.log"), "dkb log".getBytes());
        File newer = new File(logs, "0400A3A01EE4C000-2.log");
        Fixtures.write(newer, "pokopia log".getBytes());
        // Moved a minute ahead so this log is the newest whatever the file system's clock gives.
        newer.setLastModified(System.currentTimeMillis() + 60_000);
        Pages.click(a, "Settings");
        Pages.click(a, "Share log");
        // From Settings the newest log of any game is shared; from the card's sheet, that game's
        // log.
        assertEquals("pokopia log", shared());
        a.onBackPressed();
        manage("Share log");
        assertEquals("dkb log", shared());
    }

    /** What the chooser the page opened hands the app picked: the log behind its content URI. */
    private String shared() throws Exception {
        // The page wraps the send intent in a chooser; the log rides in it as a stream URI.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Read permission on the URI has to be granted, or the receiving app could not open it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String text;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(uri.getLastPathSegment(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider's name column is the URI's last segment, and its size column matches
            // the text read, one byte per character for this ASCII content.
            assertEquals(text.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A name the provider does not serve gives no cursor at all.
        assertNull(a.getContentResolver().query(Uri.parse("content://" + LogProvider.AUTHORITY + "/x.txt"),
                null, null, null, null));
        return text;
    }

    private static File copy(File from, File to) throws Exception {
        SaveStore.copyTree(from, to);
        return to;
    }

    /**
     * An unreadable or missing file reads as "", so await conditions can poll a save that is still
     * being written.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}

/*
 * Robolectric tests of the home page of MainActivity. Each test makes game dumps, .nup files and
 * packs with Fixtures under the storage root from Pages.storage, and opens the page with
 * Pages.open, optionally with an intent. It then drives the page by clicking labels and waits with
 * Pages.until, which returns the page text for the assertions. The result is checked in the saved
 * game list (Game.load), in the activities started, and in Folders. Because cards are filled in by
 * a background check, tests wait for status text such as "● Ready" before they read the list.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Fixtures.DKB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home page's jobs: file access (J2), adding games (J3, J4), the card's status (J5) and
 *  removing a card (J21). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * POKOPIA is a title the app has a profile for but no pack is made for here; OTHER is a title
     * with no profile.
     */
    private static final String POKOPIA = "0400A3A01EE4C000", OTHER = "0100000000001000";

    @Test public void allowOpensTheAccessSettings() {
        // false denies all-files access, so the page shows Allow instead of the game list.
        Pages.storage(false);
        MainActivity a = Pages.open(null);
        Pages.click(a, "Allow");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        // The settings intent names this app's package, so the system page opens on its access
        // switch.
        assertEquals("package:dev.daltavik.android", i.getDataString());
        // Add game asks for access first.
        Pages.click(a, "Add game");
        // Without access, Add game shows a dialog whose Open settings starts the same access page.
        Pages.click(a, "Open settings");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void addsAGameFolderAndANup() throws Exception {
        File root = Pages.storage(true);
        File games = new File(root, "Games");
        File dump = Fixtures.dump(games, DKB);
        File pack = Fixtures.readyPack(games, DKB, dump);
        // A dump of another build on the list already.
        File old = Fixtures.dump(new File(root, "Old"), DKB);
        // A different main under the 458752 update makes this dump a build other than the fresh
        // one, while the title stays the same.
        Fixtures.write(new File(old, "updates/458752/exefs/main"), Fixtures.nso("aa"));
        // The list starts with the old dump already saved, so adding the new dump runs into it.
        Game.save(RuntimeEnvironment.getApplication(), List.of(new Game(DKB, "DKB old", old.getPath(), pack.getPath())));
        MainActivity a = Pages.open(null);
        Pages.add(a, "A folder", dump);
        // Adding a dump whose title is already listed asks whether to keep both cards or replace.
        String s = Pages.until(a, "Keep both");
        assertTrue(s, s.contains("Another dump of Donkey Kong Bananza is on your list:\n\u2022 " + old));
        // Replace keeps one card, which now points at the new dump and keeps the pack that was
        // listed.
        Pages.click(a, "Replace");
        s = Pages.until(a, "● Ready");
        assertTrue(s, s.contains("Donkey Kong Bananza\n● Ready"));
        List<Game> l = Game.load(a);
        assertEquals(1, l.size());
        assertEquals(dump.getPath(), l.get(0).gameDir);
        assertEquals(pack.getPath(), l.get(0).packDir);

        // The .nup of the same build, with its pack beside it, takes the same card.
        File nup = Fixtures.nup(new File(root, "Nup"), DKB);
        // readyPack next to the .nup gives it a pack in its own folder, as a default pack beside
        // the game.
        Fixtures.readyPack(nup.getParentFile(), DKB, nup);
        Pages.add(a, "A .nup file", nup);
        // The list is rewritten in the background, so the test waits for the card's gameDir to
        // switch to the .nup before it reads the status.
        Pages.await(() -> Game.load(a).get(0).gameDir.equals(nup.getPath()));
        assertTrue(Pages.until(a, "● Ready").contains("● Ready"));
        l = Game.load(a);
        // The .nup of the same build replaces the dump on the one card instead of adding a second.
        assertEquals(1, l.size());
        assertEquals(nup.getPath(), l.get(0).gameDir);
    }

    @Test public void addsAFolderOfGamesWithOneSummary() throws Exception {
        File games = new File(Pages.storage(true), "Games");
        // Only the DKB dump gets a ready pack; the Pokopia dump has none, so it is listed but
        // reported as needing Prepare.
        Fixtures.readyPack(games, DKB, Fixtures.dump(games, DKB));
        Fixtures.dump(games, POKOPIA);
        unsupported(new File(games, "Other"));
        // A one-byte file with an upper-case .NUP name; its name alone is what the summary
        // refuses.
        Fixtures.write(new File(games, "Old.NUP"), new byte[1]);
        MainActivity a = Pages.open(null);
        Pages.add(a, "A folder", games);
        String s = Pages.until(a, "Games added");
        assertTrue(s, s.contains("Added: Donkey Kong Bananza."));
        assertTrue(s, s.contains("Needs Prepare: Pokemon Pokopia."));
        assertTrue(s, s.contains("Not supported by this app: Other (" + OTHER + ")."));
        assertTrue(s, s.contains("Not added: Old.NUP: rename it"));
        // Two cards, the ready one and the one that needs Prepare; the unsupported folder and the
        // .NUP file add nothing.
        assertEquals(2, Game.load(a).size());
    }

    @Test public void refusesWhatIsNoGameOfThisApp() throws Exception {
        File root = Pages.storage(true);
        File empty = new File(root, "Empty");
        empty.mkdirs();
        File upper = new File(root, "Game.NUP");
        // Two hundred bytes under an upper-case name; the refusal is about the name, not the
        // content.
        Fixtures.write(upper, new byte[200]);
        File other = unsupported(new File(root, "Other"));
        MainActivity a = Pages.open(null);
        // Each row is {picker entry, path to pick, text the refusal must show}.
        String[][] picks = {{"A folder", empty.getPath(), "has no main.npdm"},
                {"A .nup file", upper.getPath(), "Game.NUP: rename it so that its name ends in \".nup\""},
                {"A folder", other.getPath(), "This game (" + OTHER + ") has no game profile in this app"}};
        for (String[] p : picks) {
            Pages.add(a, p[0], new File(p[1]));
            String s = Pages.until(a, p[2]);
            assertTrue(s, s.contains(p[2]));
            // OK closes the refusal, so the next pick starts from the plain page.
            Pages.click(a, "OK");
        }
        assertTrue(Game.load(a).isEmpty());
    }

    @Test public void picksAPackFolderWhenNoPackFits() throws Exception {
        File root = Pages.storage(true);
        File dump = Fixtures.dump(new File(root, "Games"), DKB);
        // A build the profile does not list.
        Fixtures.write(new File(dump, "updates/458752/exefs/main"), Fixtures.nso("aa"));
        // The pack is made under Packs, not beside the game, so the page finds no pack that fits
        // and offers to pick one.
        File pack = Fixtures.readyPack(new File(root, "Packs"), DKB, dump);
        MainActivity a = Pages.open(null);
        Pages.add(a, "A folder", dump);
        String s = Pages.until(a, "Pick a pack folder");
        assertTrue(s, s.contains("Another version of Donkey Kong Bananza"));
        Pages.click(a, "Pick a pack folder");
        Pages.pick(a, pack);
        s = Pages.until(a, "● Pack is for another build");
        assertTrue(s, s.contains("● Pack is for another build"));
        // The picked folder is stored for the title, and the card then judges that pack, here as
        // made for another build.
        assertEquals(pack.getPath(), Folders.pickedPack(a, DKB));
    }

    @Test public void addsAndRunsByIntent() throws Exception {
        File root = Pages.storage(true);
        File games = new File(root, "Games");
        File dump = Fixtures.dump(games, DKB);
        File pack = Fixtures.readyPack(games, DKB, dump);
        // The add_game extra adds the dump on open, just as picking it would.
        MainActivity a = Pages.open(new Intent().putExtra("add_game", dump.getPath()));
        assertTrue(Pages.until(a, "● Ready").contains("● Ready"));

        File save = new File(root, "Saves/dkb");
        // With run set, onNewIntent starts GameActivity with the game and pack paths, and the save
        // extra becomes the game's save folder.
        a.onNewIntent(new Intent().putExtra("game", dump.getPath()).putExtra("pack", pack.getPath())
                .putExtra("save", save.getPath()).putExtra("run", true));
        Intent run = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(dump.getPath(), run.getStringExtra("game"));
        assertEquals(pack.getPath(), run.getStringExtra("pack"));
        assertEquals(save, Folders.save(a, Game.load(a).get(0)));
    }

    /** Each verdict of the background check, on the card it gives. */
    @Test public void cardShowsEachVerdict() throws Exception {
        File root = Pages.storage(true);
        Application app = RuntimeEnvironment.getApplication();
        // {status, button, how the game and its pack are made}
        String[][] cases = {{"Ready", "Play", "dump"}, {"Needs preparing", "Prepare", "dump nopack"},
                {"No pack", "Play", "nopack"}, {"Pack unfinished", "Play", "nokey"},
                {"Preparing\u2026", "Play", "dump job"}, {"Pack is for another build", "Prepare", "dump build"},
                {"Game data of another version", "Play", "dump romfs"},
                {"Shaders needed", "Play", "noshaders"}, {"Ready \u00B7 updating shaders", "Play", "older"},
                {"Ready \u00B7 shaders need one update", "Play", "older legacy"},
                {"Ready", "Play", "dump otherkey"}};
        // Each case gets its own folder c<i> with a fresh dump and ready pack, which the keywords
        // in the third column then spoil.
        for (int i = 0; i < cases.length; i++) {
            String how = cases[i][2];
            File dir = new File(root, "c" + i);
            File game = Fixtures.dump(dir, DKB);
            File pack = Fixtures.readyPack(dir, DKB, game);
            // Without "dump", the romfs of the base and of update 458752 are deleted. So "nopack"
            // alone shows No pack, while "dump nopack" shows Needs preparing.
            if (!how.contains("dump")) {
                SaveStore.deleteTree(new File(game, "base/romfs"));
                SaveStore.deleteTree(new File(game, "updates/458752/romfs"));
            }
            if (how.contains("nopack")) SaveStore.deleteTree(pack);
            // Without the SDK's key file, the pack counts as unfinished.
            if (how.contains("nokey")) new File(pack, "sdk.android.key").delete();
            // A main key file with other content leaves the status Ready but adds the "Pack from
            // other tools" note.
            if (how.contains("otherkey")) Fixtures.write(new File(pack, "main.android.key"), "x\n".getBytes());
            // A running job file at the dump's work location makes the card show that preparing is
            // under way.
            if (how.contains("job")) Fixtures.write(Job.fileOf(DumpCheck.workOf(game, DKB)), ("{\"format\":2,"
                    + "\"pack\":\"" + pack + "\",\"state\":\"running\",\"steps\":{\"rewrite\":{\"state\":\"running\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
            // Changing the main entry recorded in pack.tsv makes the pack belong to another build,
            // and the detail shows the pack's value.
            if (how.contains("build")) edit(new File(pack, "pack.tsv"), "main=e25c", "main=ffff");
            // Editing a file in the update's romfs makes the game data differ from what the pack
            // was made from.
            if (how.contains("romfs")) edit(new File(game, "updates/458752/romfs/System/RegionLangMask.txt"), "e25c", "ffff");
            if (how.contains("noshaders") || how.contains("older")) SaveStore.deleteTree(new File(pack, "shaders"));
            if (how.contains("older")) {
                // A shader library written with another stamp stands for an older library, which
                // shows "updating shaders".
                File lib = Fixtures.shaders(pack, DKB, "0123456789ab");
                // Zeroing the ABI stamp bytes of that library gives the "shaders need one update"
                // status instead.
                if (how.contains("legacy")) try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(lib, "rw")) {
                    r.seek(ShaderLibs.STAMP_ABI_AT);
                    r.write(new byte[ShaderLibs.STAMP_ABI_LEN]);
                }
            }
            // Saving a one-game list replaces the previous case's card.
            Game.save(app, List.of(new Game(DKB, "Donkey Kong Bananza", game.getPath(), pack.getPath())));
            MainActivity a = Pages.open(null);
            String want = "● " + cases[i][0] + "\n";
            String s = Pages.until(a, want);
            assertTrue(how + ":\n" + s, s.contains(want));
            // The page text ends with the status's button label, once or twice.
            assertTrue(how + ":\n" + s, s.endsWith("\n" + cases[i][1] + "\n" + cases[i][1] + "\n")
                    || s.endsWith("\n" + cases[i][1] + "\n"));
            if (how.contains("otherkey")) assertTrue(Pages.until(a, "Pack from other tools").contains("Pack from other tools"));
            if (how.contains("legacy")) assertTrue(s, s.contains("Shaders need one update"));
            if (how.contains("build")) assertTrue(s, s.contains("main: pack ffff"));
            // Finishing the activity keeps one case's page from leaking into the next open.
            a.finish();
        }
    }

    @Test public void removeFromListKeepsTheFiles() throws Exception {
        File games = new File(Pages.storage(true), "Games");
        File dump = Fixtures.dump(games, DKB);
        Fixtures.listed(RuntimeEnvironment.getApplication(), DKB, dump, Fixtures.readyPack(games, DKB, dump));
        MainActivity a = Pages.open(null);
        Pages.click(a, "Manage Donkey Kong Bananza");
        Pages.click(a, "Remove from list");
        // Remove from list asks for confirmation before anything changes.
        assertTrue(Pages.shown(a).contains("Remove Donkey Kong Bananza?"));
        Pages.click(a, "Remove");
        assertTrue(Pages.until(a, "Add your game").contains("Add your game"));
        assertTrue(Game.load(a).isEmpty());
        // Removing a card only edits the list; the dump folder is left on disk.
        assertTrue(dump.isDirectory());
    }

    /** A game folder of a title this app has no profile for. */
    private static File unsupported(File dir) throws Exception {
        // The npdm carries the OTHER title id, so the folder reads as a game of a title with no
        // profile; the main beside it makes the folder a complete game.
        Fixtures.write(new File(dir, "base/exefs/main.npdm"), Fixtures.npdm(OTHER));
        Fixtures.write(new File(dir, "base/exefs/main"), Fixtures.nso("aa"));
        return dir;
    }

    /**
     * Replaces every occurrence of from with to in the file's UTF-8 text; a file without from is
     * written back unchanged.
     */
    private static void edit(File f, String from, String to) throws Exception {
        Fixtures.write(f, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Drives FrontendLaunch with the intents another app may send (a file or storage-document URI, a
 * game path extra or a title ID) and reads where the launch ends: Home opened with a path, the
 * game screen started, or a dialog's message. launch creates the activity and then lets the main
 * looper's clock and real time run in small steps until one outcome shows. The last two tests call
 * the path helpers directly: GameList.canon and samePath, and PathUtil's document and tree
 * conversions.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Another app starts a game (J31): FrontendLaunch opens Home with it, or says why not. */
@RunWith(RobolectricTestRunner.class)
public class FrontendLaunchTest {
    /** A game folder whose main.npdm names title 0100000000000001, which has no card. */
    private static File game(File dir) throws Exception {
        // Only a main.npdm, so the folder reads as a game but matches no listed card.
        Fixtures.write(new File(dir, "exefs/main.npdm"), Fixtures.npdm("0100000000000001"));
        return dir;
    }

    /** The game Home was opened with, or the message the launch ended in. */
    private static String launch(Intent in) throws Exception {
        // Cleared so a dialog from the previous launch is not read as this one's.
        ShadowAlertDialog.reset();
        // Only created; the rest of its work runs as the looper is idled below.
        Robolectric.buildActivity(FrontendLaunch.class, in).create();
        // At most 500 rounds of 10 ms on the looper's clock plus 10 ms of real sleep, about five
        // seconds of each, for work off the main thread to post back.
        for (int i = 0; i < 500; i++) {
            // A shown dialog holds the main thread's messages until the next frame, which comes
            // when the clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(GameActivity.class.getName()))
                return "played " + next.getStringExtra("game");
            // Any other start must be Home; its frontend_game extra is the result, null if none
            // was passed.
            if (next != null) {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                return next.getStringExtra("frontend_game");
            }
            if (ShadowAlertDialog.getLatestAlertDialog() != null)
                return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            Thread.sleep(10);
        }
        throw new AssertionError("the launch ended in nothing");
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test public void aFrontendSendsAGame() throws Exception {
        File storage = Phone.setUp(true);
        File g = game(new File(storage, "Games/Zelda"));
        assertEquals(g.getPath(), launch(view("file://" + g.getPath())));
        assertEquals(g.getPath(), launch(new Intent().putExtra("game", g.getPath())));
        // A file manager's storage URI is followed to the file.
        File ext = game(new File(Environment.getExternalStorageDirectory(), "Games/Kong"));
        assertEquals(ext.getPath(), launch(view(DocumentsContract.buildDocumentUri(Pages.STORAGE,
            "primary:Games/Kong").toString())));

        File upper = new File(storage, "Games/Mario.NUP");
        Files.write(upper.toPath(), new byte[1]);
        // The upper-case extension is what the message asks to rename.
        assertTrue(launch(new Intent().putExtra("game", upper.getPath())).startsWith("Mario.NUP: rename it"));
        assertTrue(launch(new Intent().putExtra("game", storage + "/Games/Gone.nup")).contains("Gone.nup is not there"));
        assertTrue(launch(new Intent()).startsWith("The frontend sent no game"));

        // A game whose card is ready starts at once, by its title ID.
        File dump = Fixtures.dump(new File(storage, "Games"), Fixtures.DKB);
        Fixtures.listed(RuntimeEnvironment.getApplication(), Fixtures.DKB, dump,
            Fixtures.readyPack(new File(storage, "Games"), Fixtures.DKB, dump));
        // The dump's path, as File.toString gives it, is what the game screen receives.
        assertEquals("played " + dump, launch(new Intent().putExtra("title_id", Fixtures.DKB)));
    }

    @Test public void pathsAreReadAsTheFrontendMeantThem() throws Exception {
        File storage = Phone.setUp(true);
        File g = game(new File(storage, "My Games+/Zelda"));
        // Only spaces are escaped; the '+' stays literal in the URI and must still match the
        // folder name.
        String dir = g.getParent().replace(" ", "%20");
        // An authority, %XX, a literal '+', "." steps and doubled or trailing separators
        assertEquals(g.getPath(), launch(view("file://localhost" + dir + "//./Zelda/")));
        assertTrue(launch(view("file:Games/Zelda")).contains("which is not a file on this phone"));
        // A title ID that is not one is not looked up; the game extra is used instead.
        assertEquals(g.getPath(), launch(new Intent().putExtra("title_id", "Zelda")
            .putExtra("game", g.getPath())));
        // A well-formed ID is trimmed and upper-cased and, with no card for it, ends the launch
        // even though a game extra is present.
        assertTrue(launch(new Intent().putExtra("title_id", " 0100abcd00000001 ")
            .putExtra("game", g.getPath())).startsWith("No game with title ID 0100ABCD00000001 is on Home"));
        // A content URI that carries a path is followed only to a file that is there.
        assertTrue(launch(view("content://fm.example/root/storage/emulated/0/Games/None.nup"))
            .contains("which is not a file on this phone"));
    }

    @Test public void oneSpellingPerPath() {
        // The /sdcard, /mnt/sdcard and /storage/self/primary spellings all become
        // /storage/emulated/0, with empty and "." steps and a trailing slash dropped; canon of its
        // own result changes nothing.
        assertEquals("/storage/emulated/0/Games/x.nup", GameList.canon("/sdcard//Games/./x.nup/"));
        assertEquals("/storage/emulated/0", GameList.canon("/storage/self/primary/"));
        assertEquals("/storage/emulated/0/x", GameList.canon(GameList.canon("/mnt/sdcard/x")));
        // /sdcard2 only shares a prefix, so it is left alone.
        assertEquals("/sdcard2/x", GameList.canon("/sdcard2/x"));
        assertTrue(GameList.samePath("/sdcard/Games/x.nup", "/storage/emulated/0//Games/x.nup"));
    }

    @Test public void documentIdsNameAPlaceOnTheirVolume() {
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(ext + "/Games/x.nup", PathUtil.documentToPath(
            DocumentsContract.buildDocumentUri(Pages.STORAGE, "primary:Games//x.nup")));
        assertEquals(ext, PathUtil.treeToPath(DocumentsContract.buildTreeDocumentUri(Pages.STORAGE, "primary:")));
        // An ID whose ".." steps climb above the volume gives null.
        assertNull(PathUtil.documentToPath(DocumentsContract.buildDocumentUri(Pages.STORAGE, "primary:Games/../../..")));
    }
}

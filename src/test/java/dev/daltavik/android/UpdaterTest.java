package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dev.daltavik.stubs.ReleaseServer;

/** Updates (J22) from the stand-in release server: the check at start and "Check for updates"
 *  show the newer release's notes; Update downloads, checks and installs it. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void aNewerReleaseIsOfferedCheckedAndInstalled() throws Exception {
        Pages.storage(true);
        File older = tmp.newFolder("o", "r", "v1.0.0"), newer = tmp.newFolder("o", "r", "v1.1.0");
        Files.write(new File(older, "app.apk").toPath(), new byte[1000]);
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        File file = new File(newer, "app.apk");
        Files.write(file.toPath(), apk);
        Files.writeString(new File(newer, "NOTES.md").toPath(), "**Faster** start\n\n- fewer stalls");
        ReleaseServer.trust();
        ReleaseServer s = ReleaseServer.start(tmp.getRoot().toPath(), 0);
        try {
            File txt = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.txt");
            Files.writeString(txt.toPath(), "url=" + s.base() + "/repos/o/r/releases\nversion=1.0.0\n");
            // The check at start offers it.
            MainActivity a = Pages.open(null);
            String popup = Pages.until(a, "Update available");
            assertTrue(popup, popup.contains("Version 1.1.0 is available (you have 1.0.0)."));
            assertTrue(popup, popup.contains("Faster start\n\nfewer stalls"));
            Pages.click(a, "Later");

            Pages.click(a, "Settings");
            Pages.click(a, "Check for updates");
            assertTrue(Pages.until(a, "Update available").contains("Faster start"));
            // The file changes after the list was read: its digest no longer matches.
            apk[0] ^= 1;
            Files.write(file.toPath(), apk);
            Pages.click(a, "Update");
            assertTrue(Pages.until(a, "Update not installed").contains(
                    "the download's SHA-256 does not match the release"));
            Pages.click(a, "OK");

            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            Pages.click(a, "Check for updates");
            Pages.until(a, "Update available");
            Pages.click(a, "Update");
            PackageInstaller pi = a.getPackageManager().getPackageInstaller();
            Pages.await(() -> !pi.getAllSessions().isEmpty());
            List<PackageInstaller.SessionInfo> sessions = pi.getAllSessions();
            assertEquals(1, sessions.size());
            assertEquals(a.getPackageName(), sessions.get(0).getAppPackageName());
            // The APK passed its checks (Updater names it .apk only then) and went to the session.
            assertEquals(0, new File(a.getCacheDir(), "updates").list().length);
            // Robolectric's installer answers without a status, which Updater reports as a
            // failure; a phone's installer would ask the user to confirm instead.
            Pages.until(a, "The installer answered status");
            Pages.click(a, "OK");

            Files.writeString(txt.toPath(), "url=" + s.base() + "/repos/o/r/releases\nversion=1.1.0\n");
            Pages.click(a, "Check for updates");
            Pages.await(() -> "You're up to date (v1.1.0)".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("You're up to date (v1.1.0)", ShadowToast.getTextOfLatestToast());

            Files.writeString(txt.toPath(), "repo=o/r\nversion=1.1\n");
            Pages.click(a, "Check for updates");
            assertTrue(Pages.shown(a).contains("This build's version (1.1) is not a release version"));
            Pages.click(a, "OK");
            Files.delete(txt.toPath());
            Pages.click(a, "Check for updates");
            assertTrue(Pages.shown(a).contains("A test app checks when update.txt"));
        } finally {
            s.stop();
        }
    }
}

/*
 * Robolectric tests that drive MainActivity through the Pages helpers as a user would. They then
 * check the toasts, the item checked in the GPU driver dialog, the environment given to the game
 * host and the files on disk. zip(), meta() and driver() build driver packages on disk. pick()
 * serves a file through the content resolver as the document picker's answer, and toast() and
 * checked() read results back.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dev.daltavik.stubs.ReleaseServer;

/** The GPU driver (J27): picked, installed from the picker, the gpu_drivers folder, an intent or
 *  a download, and removed; DriverZip's checks; frame generation and its Lossless.dll (J26). */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * The same name is written into meta.json and used as the zip entry, so driver() builds a
     * package whose library is present.
     */
    private static final String LIB = "libvulkan_freedreno.so";

    /**
     * Holds the zips and the download tree, and is deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip holding meta.json (unless meta is null) and these files. */
    private static File zip(File f, String meta, String... files) throws IOException {
        // Parent folders are made first because callers pass paths such as Download/turnip.zip
        // under fresh folders.
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            if (meta != null) {
                z.putNextEntry(new ZipEntry("meta.json"));
                z.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            for (String n : files) {
                z.putNextEntry(new ZipEntry(n));
                // Every entry holds only the four ELF magic bytes.
                z.write(new byte[]{0x7f, 'E', 'L', 'F'});
            }
        }
        return f;
    }

    private static String meta(String name, String lib) {
        // The JSON is concatenated without escaping, so names passed here must hold no quotes or
        // backslashes. driverVersion "1" is what shows as "(1)" after a driver's name.
        return "{\"name\":\"" + name + "\",\"driverVersion\":\"1\",\"libraryName\":\"" + lib + "\"}";
    }

    /** A driver package named name, as its makers ship it. */
    private static File driver(File f, String name) throws IOException {
        return zip(f, meta(name, LIB), LIB);
    }

    /** Answers the picker with f, which the phone's documents provider then serves. */
    private static void pick(MainActivity a, File f) {
        // The document ID is "raw:" followed by the absolute path, under the Pages.STORAGE
        // authority.
        Uri uri = DocumentsContract.buildDocumentUri(Pages.STORAGE, "raw:" + f.getAbsolutePath());
        // The supplier is registered before Pages.pick so that the read following the answer finds
        // data. It opens a fresh stream on each call and wraps FileNotFoundException, since a
        // supplier cannot throw checked exceptions.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        Pages.pick(a, f);
    }

    private static void toast(String text) {
        // Waits for the expected text, then asserts so that a failure names the toast actually
        // shown.
        Pages.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The driver the GPU driver dialog shows checked; it is opened unless it shows. */
    private static String checked(MainActivity a) {
        // "GPU driver" is clicked only when the latest dialog is already closed; after that, the
        // latest dialog is the driver list.
        if (!ShadowDialog.getLatestDialog().isShowing()) Pages.click(a, "GPU driver");
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The checked row's adapter item is read as text, such as "Picked Driver (1)".
        String s = String.valueOf(l.getAdapter().getItem(l.getCheckedItemPosition()));
        // Dismissing lets the next click open the dialog afresh.
        ShadowDialog.getLatestDialog().dismiss();
        return s;
    }

    @Test public void driversArePickedInstalledRemovedAndDownloaded() throws Exception {
        File storage = Pages.storage(true);
        Context app = RuntimeEnvironment.getApplication();
        // The zip is placed in the gpu_drivers folder before the activity opens, so Install… lists
        // it as "folder.zip".
        driver(new File(GpuDriver.zipFolder(app), "folder.zip"), "Folder Driver");
        MainActivity a = Pages.open(null);
        Pages.click(a, "Settings");

        Pages.click(a, "GPU driver");
        Pages.click(a, "Install…");
        Pages.click(a, "folder.zip");
        toast("GPU driver installed and picked: Folder Driver (1)");

        Pages.click(a, "GPU driver");
        Pages.click(a, "Install…");
        Pages.click(a, "Pick a zip…");
        pick(a, driver(new File(storage, "Download/turnip.zip"), "Picked Driver"));
        toast("GPU driver installed and picked: Picked Driver (1)");
        assertEquals("Picked Driver (1)", checked(a));
        // The game host gets the picked driver's folder.
        List<String> env = new ArrayList<>();
        GpuDriver.env(a, Fixtures.DKB, env);
        // The folder is the driver's name with the space turned into '_', under GpuDriver.root,
        // and it is the first entry env adds to the empty list.
        assertEquals("DM_VK_DRIVER=" + new File(GpuDriver.root(a), "Picked_Driver"), env.get(0));

        Pages.click(a, "GPU driver");
        // Picking another installed driver from the list moves the check to it.
        Pages.click(a, "Folder Driver");
        assertEquals("Folder Driver (1)", checked(a));
        Pages.click(a, "GPU driver");
        Pages.click(a, "Remove picked…");
        Pages.click(a, "Remove driver");
        toast("Removed Folder Driver (1); the system driver is used");
        assertFalse(new File(GpuDriver.root(a), "Folder_Driver").exists());
        assertEquals("System (the phone's own driver)", checked(a));

        File zip = driver(new File(storage, "intent.zip"), "Intent Driver");
        // One extra names a zip path to install and the other an installed folder to pick; each
        // open shows its own toast.
        Pages.open(new Intent(app, MainActivity.class).putExtra("gpu_driver_zip", zip.getPath()));
        toast("GPU driver installed and picked: Intent Driver (1)");
        Pages.open(new Intent(app, MainActivity.class).putExtra("gpu_driver", "Picked_Driver"));
        toast("GPU driver: Picked Driver (1)");
        // The later intent wins: Picked Driver is selected again, not Intent Driver, which was
        // installed just before.
        assertEquals("Picked Driver", GpuDriver.selected(a).name);

        // The temporary tree of owner, repository and release tag is where the release server is
        // started; notes.txt in the same release must not be listed.
        File release = tmp.newFolder("example-dev-one", "turnip-builds", "v25.1");
        driver(new File(release, "turnip-v25.adpkg.zip"), "Turnip v25");
        Files.writeString(new File(release, "notes.txt").toPath(), "not a driver");
        ReleaseServer.trust();
        ReleaseServer s = ReleaseServer.start(tmp.getRoot().toPath(), 443);
        // finally stops the server even when an assertion fails.
        try {
            Pages.click(a, "GPU driver");
            Pages.click(a, "Install…");
            Pages.click(a, "Download…");
            Pages.click(a, "Dev One Turnip");
            String list = Pages.until(a, "turnip-v25.adpkg.zip");
            assertFalse(list, list.contains("notes.txt"));
            Pages.click(a, "v25.1");
            toast("Installed and picked Turnip v25 (1)");
            assertEquals("Turnip v25 (1)", checked(a));
        } finally {
            s.stop();
        }
    }

    @Test public void aZipWithoutMetaOrItsLibraryIsRefused() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // With meta null, meta.json is left out and the zip holds only the library.
        File noMeta = zip(tmp.newFile("a.zip"), null, LIB);
        assertEquals("no meta.json in the zip: not a driver package (or not a zip)",
                assertThrows(IOException.class, () -> GpuDriver.install(c, noMeta)).getMessage());
        // meta.json names LIB, but the zip holds only libother.so.
        File noLib = zip(tmp.newFile("b.zip"), meta("B", LIB), "libother.so");
        assertEquals("meta.json names " + LIB + ", which is not in the zip",
                assertThrows(IOException.class, () -> GpuDriver.install(c, noLib)).getMessage());
        // Nothing of either is left behind.
        assertEquals(0, GpuDriver.root(c).list().length);
    }

    @Test public void frameGenerationKeepsItsSettingsAndFindsLossless() throws Exception {
        File storage = Pages.storage(true);
        // 200,000 zero bytes led by 'M' and 'Z', the DOS header magic that Windows DLLs start
        // with.
        byte[] dll = new byte[200_000];
        dll[0] = 'M';
        dll[1] = 'Z';
        MainActivity a = Pages.open(null);
        Pages.click(a, "Settings");
        Pages.click(a, "Frame generation");
        // Each click turns on one option in the sheet; all four are checked again after the sheet
        // reopens.
        Pages.click(a, "Frame generation (LSFG)");
        Pages.click(a, "3x");
        Pages.click(a, "60");
        Pages.click(a, "50%");
        Pages.click(a, "Pick Lossless.dll");
        File picked = new File(storage, "Download/Lossless.dll");
        Fixtures.write(picked, dll);
        pick(a, picked);
        toast("Lossless.dll installed");
        assertTrue(Pages.shown(a).contains("Frame generation\nOn · 3x"));

        Pages.click(a, "Frame generation");
        assertTrue(Pages.shown(a).contains("Lossless.dll: the copy picked earlier"));
        // Views.find looks each option up by its label in the dialog's decor view, so it can be
        // checked as a CompoundButton.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String on : new String[]{"Frame generation (LSFG)", "3x", "60", "50%"})
            assertTrue(on, ((CompoundButton) Views.find(sheet, on)).isChecked());
        // A later pick that is no DLL leaves the good copy.
        Pages.click(a, "Pick Lossless.dll");
        File text = new File(storage, "Download/notes.txt");
        Fixtures.write(text, "not a dll".getBytes());
        // A text file named as a pick must be refused while the earlier copy stays in use.
        pick(a, text);
        toast("Lossless.dll not installed: that file is not a Windows DLL");
        Pages.click(a, "Frame generation");
        assertTrue(Pages.shown(a).contains("Lossless.dll: the copy picked earlier"));
        Pages.click(a, "Done");
        // One put in the app's folder is found.
        File found = new File(a.getExternalFilesDir(null), "Lossless.dll");
        Fixtures.write(found, dll);
        Pages.click(a, "Frame generation");
        assertTrue(Pages.shown(a).contains("Lossless.dll from " + found));
        Pages.click(a, "Done");
    }
}

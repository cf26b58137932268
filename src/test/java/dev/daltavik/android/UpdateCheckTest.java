package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which release Updater offers (J22), and how its notes are styled. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static UpdateCheck.Release rel(String tag, boolean draft, boolean pre, String... files) {
        UpdateCheck.Asset[] a = new UpdateCheck.Asset[files.length];
        for (int i = 0; i < files.length; i++)
            a[i] = new UpdateCheck.Asset(files[i], "https://h/" + files[i], 10, "sha256:" + "AB".repeat(32));
        return new UpdateCheck.Release(tag, draft, pre, tag + " notes", Arrays.asList(a));
    }

    @Test public void theNewestPublishedReleaseWithAnApkIsOffered() {
        int[] cur = UpdateCheck.appVersion("1.2.3");
        List<UpdateCheck.Release> list = Arrays.asList(
            rel("v1.9.0", true, false, "app.apk"),        // a draft
            rel("v1.8.0", false, true, "app.apk"),        // a prerelease
            rel("1.7.0", false, false, "notes.txt"),      // no .apk
            rel("v1.2.10", false, false, "a.txt", "app.apk"),
            rel("v1.3.0", false, false, "app.apk"),       // listed between older ones
            rel("v1.2.11", false, false, "app.apk"),
            rel("nightly", false, false, "app.apk"));
        UpdateCheck.Update u = UpdateCheck.pick(list, cur);
        assertEquals("v1.3.0", u.tag());
        assertArrayEquals(new int[]{1, 3, 0}, u.version);
        assertEquals("app.apk", u.apk.name);
        assertEquals("ab".repeat(32), u.sha256);
        // 1.2.10 is newer than 1.2.9: parts compare as numbers
        assertEquals("v1.2.10", UpdateCheck.pick(list.subList(0, 4), UpdateCheck.appVersion("1.2.9")).tag());
        assertNull(UpdateCheck.pick(list, UpdateCheck.appVersion("1.3.0")));
        assertNull(UpdateCheck.appVersion("0.1-bringup"));
        assertEquals("1.3.0", UpdateCheck.text(u.version));
    }

    @Test public void spansStayOnTheirLettersWhenAnImageLeadsTheBlock() {
        ReleaseNotes.Block b = ReleaseNotes.parse("![i](u) **bold** tail").get(0);
        ReleaseNotes.Span s = b.spans.get(0);
        assertEquals("bold", b.text.substring(s.start, s.end));
    }
}

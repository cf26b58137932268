/*
 * Walks the settings page with Pages helpers, checking both the summary each row shows and the
 * value Prefs stores after each choice. The overlay items, the overlay switch, the resolution and
 * the frame rate cap are each changed in turn.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page: the overlay and its items (J23), resolution (J24), frame rate cap (J25)
 *  and About (J30). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void gameDefaultsAndAbout() {
        Pages.storage(true);
        MainActivity a = Pages.open(null);
        Pages.click(a, "Settings");
        String s = Pages.shown(a);
        // All six overlay items are on by default.
        assertTrue(s, s.contains("Overlay\nOn · 6 of 6 items"));
        assertTrue(s, s.contains("Title IDs: 040074A01BF12000, 0400C3F00006E000, 0400A3A01EE4C000"));
        // About shows the build tag that Prefs reports.
        assertTrue(s, s.contains(Prefs.buildTag(a)));

        Pages.click(a, "Overlay");
        Pages.click(a, "GPU time a frame");
        Pages.click(a, "Done");
        // Turning one item off stores it and lowers the count to 5 of 6.
        assertFalse(Prefs.overlayItem(a, "gpu"));
        assertTrue(Pages.shown(a).contains("Overlay\nOn · 5 of 6 items"));
        // The row's switch turns the whole overlay off.
        Pages.click(a, "Overlay");
        // This switch turns the whole overlay off, and the summary then shows Off with no count.
        Pages.click(a, "Show the overlay over the game");
        Pages.click(a, "Done");
        assertFalse(Prefs.overlay(a));
        assertTrue(Pages.shown(a).contains("Overlay\nOff"));

        Pages.click(a, "Resolution");
        Pages.click(a, "Phone 720p");
        // The 720p choice is stored as a width-by-height string.
        assertEquals("1280x720", Prefs.window(a));
        assertTrue(Pages.shown(a).contains("Resolution\n720p"));

        Pages.click(a, "Frame rate cap");
        Pages.click(a, "30 fps");
        // The cap is stored as a number of frames a second.
        assertEquals(30, Prefs.fpsCap(a));
        assertTrue(Pages.shown(a).contains("Frame rate cap\n30 fps"));
    }
}

/*
 * Drives the home page from tests as a user would: it reads the text of the page and of any
 * showing dialog, clicks by label, and answers the system pickers. Every lookup starts at the
 * topmost window, which is the showing dialog if there is one and the page otherwise, and every
 * action ends with idle() so that main-thread work posted by the tap runs before the test looks
 * again. storage() gives each test a fresh folder, open() builds MainActivity, and add() chains
 * the Add game clicks with pick(). pick() needs a picker to have been started for a result
 * beforehand.
 */
package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The home page as a user works it: the page and its dialogs read by their text, the buttons
 *  and list items clicked by label, and the phone's pickers answered with a folder or a file. */
final class Pages {
    private Pages() {}

    /**
     * Authority for the document URIs built in pick; the ids it carries are "raw:" paths, not
     * volume ids.
     */
    static final String STORAGE = "com.android.externalstorage.documents";

    /** A folder of its own on the phone's shared storage: the storage stays from test to test. */
    static File storage(boolean allFilesAccess) {
        // The nanoTime suffix keeps each call's folder apart, because files written by earlier
        // tests are still on the shared storage.
        return new File(Phone.setUp(allFilesAccess), "t" + System.nanoTime());
    }

    /** The home page, opened by this intent (or the launcher's when null). */
    static MainActivity open(Intent i) {
        // setup() takes the activity through to resumed; the idle afterwards runs what its start
        // posted.
        MainActivity a = (i == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, i)).setup().get();
        idle();
        return a;
    }

    /** Lets the clock and the app's background threads move on a little. */
    static void idle() {
        // Runs the main-thread tasks that fall due within the next 50 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Everything shown, the page and the dialog on top, once it contains want (or after 10 s). */
    static String until(Activity a, String want) {
        // Returns the text even when want never appeared, so the caller must still check it.
        await(() -> shown(a).contains(want));
        return shown(a);
    }

    /** Waits, moving the clock, until done holds (or 10 s have passed). */
    static void await(BooleanSupplier done) {
        // At most 300 rounds; each one sleeps 30 ms of real time so background threads can
        // progress, then moves the clock 50 ms. If done never holds, it returns without failing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // An interrupt fails the test instead of being swallowed.
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    /** The page's text, then the showing dialog's. */
    static String shown(Activity a) {
        // The latest dialog may already be dismissed, hence the isShowing check here and in top().
        Dialog d = ShadowDialog.getLatestDialog();
        // The "--" line lets a test tell the page's text from the dialog's.
        return Views.text(a.getWindow().getDecorView())
                + (d != null && d.isShowing() ? "--\n" + Views.text(d.getWindow().getDecorView()) : "");
    }

    /** Clicks a label: in the showing dialog (a button, a list item, a row) or else on the page. */
    static void click(Activity a, String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        View root = top(a);
        // Only an AlertDialog that has a list is searched item by item; any other dialog falls
        // through to the view search.
        ListView l = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
        // Items match by prefix, so the first item whose text begins with label is clicked, even
        // if a later one matches exactly.
        if (l != null) for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (String.valueOf(l.getAdapter().getItem(i)).startsWith(label)) {
                // Goes through the dialog's own item listener, as a real tap on the row would.
                shadowOf((AlertDialog) d).clickOnItem(i);
                idle();
                return;
            }
        // A switch, check box or radio button takes the tap itself.
        View v = Views.find(root, label);
        if (v instanceof CompoundButton) v.performClick();
        else Views.click(root, label);
        idle();
    }

    /** Clicks the nth (from 1) view showing label in the showing dialog, like the second of two
     *  "Pick…" buttons. */
    static void click(Activity a, String label, int nth) {
        List<View> found = new ArrayList<>();
        // Unlike list items, this needs the whole text to match exactly; visible views are
        // gathered in depth-first order, which decides which one is nth.
        walk(top(a), v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()), found);
        // An nth larger than the number of matches, or below 1, throws here.
        found.get(nth - 1).performClick();
        idle();
    }

    /** The first view of this kind in the showing dialog, or on the page. */
    static View find(Activity a, Class<?> kind) {
        List<View> found = new ArrayList<>();
        walk(top(a), kind::isInstance, found);
        // Throws if no visible view of that kind exists.
        return found.get(0);
    }

    private static View top(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    private static void walk(View v, Predicate<View> want, List<View> found) {
        // A hidden view cuts off its whole subtree, so a visible child under a GONE or INVISIBLE
        // parent is never found.
        if (v.getVisibility() != View.VISIBLE) return;
        if (want.test(v)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), want, found);
    }

    /** Add game, then kind ("A folder" or "A .nup file"), answered with f. */
    static void add(Activity a, String kind, File f) {
        // The order matters: Add game opens the chooser, the chosen kind starts the picker, and
        // pick answers that picker.
        click(a, "Add game");
        click(a, kind);
        pick(a, f);
    }

    /** Answers the picker the page opened last with this folder or file, by a "raw:" document id
     *  (the path itself, as the phone's Downloads gives it: the test's storage is no volume). */
    static void pick(Activity a, File f) {
        // Takes the oldest started-for-result intent not yet taken, so each pick answers exactly
        // one picker.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        String id = "raw:" + f.getAbsolutePath();
        // A folder picker needs a tree URI; every other picker gets a single-document URI.
        Uri uri = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction())
                ? DocumentsContract.buildTreeDocumentUri(STORAGE, id)
                : DocumentsContract.buildDocumentUri(STORAGE, id);
        // The result comes back with the picker's own intent so that the activity matches it to
        // its request.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}

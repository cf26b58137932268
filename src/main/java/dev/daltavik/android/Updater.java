/*
 * Checks a configured release feed for a version newer than the running one, shows a popup with
 * styled release notes, downloads the chosen APK into the cache with size and SHA-256 checks, and
 * hands it to PackageInstaller. A check starts in onStart() or checkNow(); releases() reads the
 * list through apiUrl() and open(), UpdateCheck.pick chooses an update, and popup() leads to
 * download(), fetch(), install() and commit(). Network and file work runs on worker threads, and
 * results come back to the main thread through the UI handler. Static fields carry state across
 * these steps: the once-per-process flag, the APK waiting for install permission, the front
 * activity and whether the status receiver is registered. resume() must see each activity that
 * comes to the front: it sets the activity used for installer prompts and finishes a deferred
 * install.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** In-app updates from GitHub releases.
 *
 *  - A silent check runs in the background at most once per process; the
 *    user can also ask for one through checkNow().
 *  - A popup only when a release is newer than the running version. The
 *    decision is UpdateCheck.
 *  - Download into the private cache (getCacheDir/updates), verify the
 *    SHA-256 when the release gives one, then install through
 *    PackageInstaller.
 *  - Updates are checked only when <external files dir>/update.txt names
 *    where to look, e.g.
 *                    repo=someone/fork
 *                or: url=https://releases.example/whatever-releases-api-shaped.json
 *    A version= line overrides the running version. */
final class Updater {

    private static final String TAG = "nxupdate";
    /** Largest APK we will download: 1 GB. */
    private static final long MAX_APK = 1024L << 20;
    /** The repository asked when update.txt names a url but no repo. */
    static final String REPO = "example-owner/BananaNative";

    /** The receiver's filter is package-qualified at runtime (getPackageName()),
     *  so the constant is only the suffix. */
    private static final String ACTION = ".UPDATE_INSTALL_STATUS";

    /**
     * Handler on the main looper; every UI.post here runs on the main thread, which is how worker
     * threads hand results back to views and dialogs.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** The silent check runs at most once per process. */
    private static boolean checkedThisStart;

    /** Downloaded but not yet handed to the installer because the
     *  "allow installs" settings hop is pending. Resumed in resume(). */
    private static File pending;
    /**
     * Weak so that a finished activity can still be collected; only resume() sets it, and the
     * install-status receiver reads it to choose where to show prompts.
     */
    private static WeakReference<Activity> front = new WeakReference<>(null);
    /**
     * Read and written only inside the synchronized receiver(), so at most one status receiver is
     * registered per process.
     */
    private static boolean receiverOn;

    private Updater() {}

    // ---- override file --------------------------------------------------

    /** key=value lines from <external files dir>/update.txt; missing file =>
     *  empty map. */
    private static Map<String, String> override(Context c) {
        // The file is re-read on every call, with no caching, so an edit to update.txt takes
        // effect at the next check.
        Map<String, String> m = new HashMap<>();
        File f = new File(c.getExternalFilesDir(null), "update.txt");
        try {
            if (!f.isFile()) return m;
            // Splitting on "\n" still handles CRLF files, because trim() removes the trailing "\r"
            // from each line.
            for (String line : new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                // eq <= 0 drops lines with no '=' and lines that begin with '=' (an empty key);
                // blank lines and lines starting with '#' are skipped too.
                if (line.isEmpty() || line.startsWith("#") || eq <= 0) continue;
                m.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        line.substring(eq + 1).trim());
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "update.txt unreadable: " + e);
        }
        return m;
    }

    /** Are updates checkable at all? Only when update.txt names a repo or url. */
    static boolean available(Context c) {
        // Called before every check; apiUrl() and version() each read the file again.
        Map<String, String> o = override(c);
        return o.containsKey("repo") || o.containsKey("url");
    }

    private static String apiUrl(Context c) {
        Map<String, String> o = override(c);
        // url takes priority over repo when both are given; REPO is reached only when neither key
        // is present.
        if (o.containsKey("url")) return o.get("url");
        String repo = o.getOrDefault("repo", REPO);
        // Builds the GitHub releases-list address, asking for at most ten releases in one page,
        // e.g. repo=someone/fork gives .../repos/someone/fork/releases?per_page=10.
        return "https://api.github.com/repos/" + repo + "/releases?per_page=10";
    }

    /** The running version, the comparison baseline; update.txt may
     *  override it. */
    static String version(Context c) {
        // Example: a line version=1.0.0 makes every comparison and message use 1.0.0 instead of
        // the built version name.
        return override(c).getOrDefault("version", BuildConfig.VERSION_NAME);
    }

    // ---- network primitives ---------------------------------------------

    /** Open an https GET with a User-Agent; rate-limit and non-200 answers
     *  become a Failure, which carries a message safe to show. Other
     *  IOExceptions are turned into one line by why(). */
    private static HttpsURLConnection open(String url, String accept) throws IOException {
        // Malformed text throws MalformedURLException, an IOException, which why() reports by its
        // message.
        URL u = new URL(url);
        // The protocol is checked before any connection is opened, so an http url= or asset link
        // is refused with a Failure.
        if (!"https".equals(u.getProtocol())) throw new Failure("not an https link: " + url);
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-updater");
        c.setRequestProperty("Accept", accept);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setInstanceFollowRedirects(true);
        // getResponseCode() sends the request; each non-200 path disconnects before throwing, so a
        // caller only ever receives a connection that it must disconnect itself.
        int code = c.getResponseCode();
        // 403 and 429 are both reported as a rate limit.
        if (code == 403 || code == 429) {
            c.disconnect();
            throw new Failure("GitHub rate limit, try again later");
        }
        if (code != 200) {
            c.disconnect();
            throw new Failure("GitHub answered HTTP " + code);
        }
        return c;
    }

    /** The user-facing reason a network step failed, in one line. */
    private static String why(Throwable e) {
        // Specific network types are tested first; Failure, an IOException subclass, must be
        // tested before the generic fallback so its message passes through unchanged.
        if (e instanceof UnknownHostException || e instanceof ConnectException)
            return "No network (cannot reach GitHub)";
        if (e instanceof SocketTimeoutException)
            return "No network (GitHub did not answer in time)";
        if (e instanceof Failure) return e.getMessage();
        if (e instanceof JSONException)
            return "GitHub's answer could not be read: " + e.getMessage();
        // Falls back to the class name when the exception has no message, so the result is never
        // null.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * Reads the whole body, disconnects in finally, then parses. The body must be a JSON array; an
     * object or bad JSON throws JSONException, which callers turn into text with why(). Missing
     * fields default to "", 0 or null rather than failing.
     */
    static List<UpdateCheck.Release> releases(Context ctx) throws IOException, JSONException {
        HttpsURLConnection c = open(apiUrl(ctx), "application/vnd.github+json");
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        List<UpdateCheck.Release> out = new ArrayList<>();
        JSONArray rel = new JSONArray(body);
        for (int k = 0; k < rel.length(); k++) {
            // getJSONObject throws if an element is not an object, which fails the whole list, not
            // only that release.
            JSONObject r = rel.getJSONObject(k);
            List<UpdateCheck.Asset> assets = new ArrayList<>();
            JSONArray as = r.optJSONArray("assets");
            if (as != null) {
                for (int j = 0; j < as.length(); j++) {
                    JSONObject a = as.getJSONObject(j);
                    // isNull is true for both an absent key and JSON null, so either case yields a
                    // null digest.
                    assets.add(new UpdateCheck.Asset(
                            a.optString("name", ""),
                            a.optString("browser_download_url", ""),
                            a.optLong("size", 0),
                            a.isNull("digest") ? null : a.optString("digest", null)));
                }
            }
            // A null or absent body becomes "", so the release body is never null for the popup.
            out.add(new UpdateCheck.Release(
                    r.optString("tag_name", ""),
                    r.optBoolean("draft", false),
                    r.optBoolean("prerelease", false),
                    r.isNull("body") ? "" : r.optString("body", ""),
                    assets));
        }
        return out;
    }

    /**
     * Every post back from a worker thread checks this before touching dialogs of the activity.
     */
    private static boolean gone(Activity a) {
        return a.isFinishing() || a.isDestroyed();
    }

    // ---- silent check, once per process -----------------------------------

    static void onStart(Activity a) {
        // The flag is set before the worker starts, so a second onStart in the same process
        // returns even while the first check is running or after it failed.
        if (checkedThisStart) return;
        checkedThisStart = true;
        Context app = a.getApplicationContext();
        new Thread(() -> {
            // Cleanup runs first and even when updates are not configured, removing leftovers from
            // earlier runs but keeping the file waiting for the settings hop.
            cleanup(app);
            if (!Updater.available(app)) return;
            int[] cur = UpdateCheck.appVersion(version(app));
            if (cur == null) {
                // not X.Y.Z: nothing to compare, say so
                Log.i(TAG, "check skipped: version " + version(app) + " is not X.Y.Z");
                return;
            }
            UpdateCheck.Update u;
            try {
                // Any Throwable, including a runtime error while parsing, is only logged: the
                // silent check never shows an error to the user.
                u = UpdateCheck.pick(releases(app), cur);
            } catch (Throwable e) {
                Log.w(TAG, "update check failed: " + why(e));
                return;
            }
            if (u == null) {
                Log.i(TAG, "up to date (" + version(app) + ")");
                return;
            }
            Log.i(TAG, u.tag() + " is newer than " + version(app) + ": " + u.apk.name);
            // If the activity has gone by the time this runs, the result is dropped; no new silent
            // check happens until the next process.
            UI.post(() -> { if (!gone(a)) popup(a, u); });
        }, "nx-update-check").start();
    }

    /** A check the user asked for. Every answer is shown: "up to date",
     *  "no network", or a reason. */
    static void checkNow(Activity a) {
        // Both guards read update.txt on the calling thread and answer with a dialog before any
        // wait dialog or thread is created.
        if (!Updater.available(a)) {
            msg(a, "Updates", "Only the release app (dev.bananative.android"
                    + ") checks for updates. A test app checks when update.txt"
                    + " in its files folder names repo= or url=.");
            return;
        }
        int[] cur = UpdateCheck.appVersion(version(a));
        if (cur == null) {
            msg(a, "Updates", "This build's version (" + version(a)
                    + ") is not a release version: nothing to compare.");
            return;
        }
        // Not cancelable: it is dismissed only in the post back from the worker.
        AlertDialog wait = new AlertDialog.Builder(a)
                .setMessage("Checking for updates…").setCancelable(false).create();
        wait.show();
        Context app = a.getApplicationContext();
        new Thread(() -> {
            UpdateCheck.Update u = null;
            String err = null;
            try {
                u = UpdateCheck.pick(releases(app), cur);
            } catch (Throwable e) {
                err = why(e);           // never crash the button; say why
                Log.w(TAG, "update check failed: " + err);
            }
            // Copied into locals that are assigned once so the posted lambda can capture them.
            UpdateCheck.Update got = u;
            String fail = err;
            UI.post(() -> {
                if (gone(a)) return;
                wait.dismiss();
                if (fail != null) {
                    Toast.makeText(a, "Update check failed: " + fail,
                            Toast.LENGTH_LONG).show();
                } else if (got == null) {
                    // Formats the parsed version numbers, so the toast shows the compared version.
                    Toast.makeText(a, "You're up to date (v" + UpdateCheck.text(cur) + ")",
                            Toast.LENGTH_LONG).show();
                } else popup(a, got);
            });
        }, "nx-update-check").start();
    }

    /**
     * A titled dialog whose OK button only closes it.
     */
    private static void msg(Activity a, String title, String msg) {
        new AlertDialog.Builder(a).setTitle(title).setMessage(msg)
                .setPositiveButton("OK", null).show();
    }

    // ---- the popup --------------------------------------------------------

    static void popup(Activity a, UpdateCheck.Update u) {
        // Horizontal padding is 20dp; the body line, optional notes box and asset line stack
        // vertically.
        int p = Ui.dp(a, 20);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(p, Ui.dp(a, 4), p, Ui.dp(a, 8));

        box.addView(Ui.body(a, "Version " + UpdateCheck.text(u.version)
                + " is available (you have " + Updater.version(a) + ")."));

        // the release notes, styled
        CharSequence notes = styled(a, ReleaseNotes.parse(u.release.body));
        // Notes that render to nothing, e.g. an empty release body, get no scroll box at all.
        if (notes.length() > 0) {
            TextView t = Ui.text(a, notes, 14, R.color.bn_text, 400);
            t.setLineSpacing(Ui.dp(a, 2), 1f);
            t.setMovementMethod(LinkMovementMethod.getInstance());
            t.setFocusable(false);
            // capped height + own scroll; the dialog's buttons stay visible on
            // a small screen no matter how long one note runs
            int max = a.getResources().getDisplayMetrics().heightPixels * 45 / 100;
            // The height spec is replaced by AT_MOST 45% of the screen, whatever the parent asked:
            // on a 2000px-tall screen the notes take at most 900px, and shorter notes keep their
            // natural height.
            ScrollView sv = new ScrollView(a) {
                @Override protected void onMeasure(int w, int h) {
                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(max,
                            MeasureSpec.AT_MOST));
                }
            };
            sv.setBackground(Ui.round(Ui.col(a, R.color.bn_tint),
                    Ui.dp(a, 12), 0, 0));
            sv.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            sv.setClipToPadding(false);
            sv.addView(t);
            Ui.add(box, sv, 12);
        }
        // Shows the asset name, its size as formatted by UpdateCheck.mb and the source.
        Ui.add(box, Ui.small(a, u.apk.name + " · " + UpdateCheck.mb(u.apk.size)
                + " · from GitHub"), 10);

        // "Update" starts download(); "Later" only closes the dialog, and the silent check offers
        // it again in a later process.
        new AlertDialog.Builder(a)
                .setTitle("Update available")
                .setView(box)
                .setPositiveButton("Update", (d, w) -> download(a, u))
                .setNegativeButton("Later", null)
                .show();
    }

    /** Render the ReleaseNotes model to text + spans: bold/italic/code/link
     *  runs, headings by level, bullets and numbered items with their levels. */
    static CharSequence styled(Context c, List<ReleaseNotes.Block> blocks) {
        // Two passes: the text is built first while spans are collected with their offsets, then
        // trailing newlines are trimmed and the spans are applied clamped to the final length.
        // Deferring lets paragraph spans end one past the text (on its newline) even when that
        // newline is trimmed away.
        SpannableStringBuilder b = new SpannableStringBuilder();
        // Each entry is {span object, start, end, flags}, applied in this order at the end.
        List<Object[]> spans = new ArrayList<>();
        int indent = Ui.dp(c, 18), gap = Ui.dp(c, 8), dot = Ui.dp(c, 3);
        int bullet = Ui.col(c, R.color.bn_text_2),
                codeBg = Ui.col(c, R.color.bn_card_stroke);
        ReleaseNotes.Kind prev = null;
        for (ReleaseNotes.Block x : blocks) {
            boolean item = x.kind == ReleaseNotes.Kind.BULLET
                    || x.kind == ReleaseNotes.Kind.NUMBER;
            boolean prevItem = prev == ReleaseNotes.Kind.BULLET
                    || prev == ReleaseNotes.Kind.NUMBER;
            // a blank line between blocks, none between consecutive list items
            if (b.length() > 0 && !(item && prevItem)) b.append("\n");
            int start = b.length();
            // Numbered items carry their label in the text, e.g. label "2." gives "2. text";
            // bullets get their dot from BulletSpan instead.
            String mark = x.kind == ReleaseNotes.Kind.NUMBER ? x.label + " " : "";
            b.append(mark).append(x.text);
            int off = start + mark.length();    // span offsets are in plain text
            int end = b.length();
            b.append("\n");
            for (ReleaseNotes.Span sp : x.spans) {
                // Inline offsets are relative to the block text, so they shift past the mark: a
                // span 0..4 on "1. " inserted at 10 lands at 13..17.
                int s0 = off + sp.start, s1 = off + sp.end;
                // Empty or reversed ranges are skipped, since setSpan rejects an end before the
                // start.
                if (s1 <= s0) continue;
                switch (sp.style) {
                    case BOLD: spans.add(new Object[]{new StyleSpan(Typeface.BOLD), s0, s1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}); break;
                    case ITALIC: spans.add(new Object[]{new StyleSpan(Typeface.ITALIC), s0, s1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}); break;
                    case CODE:
                        spans.add(new Object[]{new TypefaceSpan("monospace"), s0, s1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        spans.add(new Object[]{new BackgroundColorSpan(codeBg), s0, s1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        break;
                    case LINK:
                        // only ever https
                        if (sp.url != null && sp.url.startsWith("https://"))
                            spans.add(new Object[]{new URLSpan(sp.url), s0, s1,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                        break;
                }
            }
            // When neither mark nor text added a character, no block span is added, but prev still
            // advances so list spacing stays consistent.
            if (end == start) { prev = x.kind; continue; }  // nothing but markup
            if (x.kind == ReleaseNotes.Kind.HEADING) {
                spans.add(new Object[]{new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
                // Level 1 or below scales by 1.3, level 2 by 1.2, level 3 and deeper by 1.1.
                float scale = x.level <= 1 ? 1.3f : x.level == 2 ? 1.2f : 1.1f;
                spans.add(new Object[]{new RelativeSizeSpan(scale), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
            } else if (x.kind == ReleaseNotes.Kind.BULLET) {
                // start margin only for nested levels
                if (x.level > 0) spans.add(new Object[]{
                        new LeadingMarginSpan.Standard(x.level * indent), start, end + 1,
                        Spanned.SPAN_PARAGRAPH});
                // Paragraph spans must start and end on paragraph boundaries, hence end + 1 to
                // cover the block's newline; the last block's end is clamped when newlines are
                // trimmed.
                spans.add(new Object[]{new BulletSpan(gap, bullet, dot),
                        start, end + 1, Spanned.SPAN_PARAGRAPH});
            } else if (x.kind == ReleaseNotes.Kind.NUMBER) {
                // The first line starts at level*indent, and wrapped lines at level*indent +
                // indent + gap so they sit past the label: level 1 gives 18dp, then 44dp.
                spans.add(new Object[]{new LeadingMarginSpan.Standard(
                        x.level * indent, x.level * indent + indent + gap),
                        start, end + 1, Spanned.SPAN_PARAGRAPH});
            }
            prev = x.kind;
        }
        // Trailing newlines are removed, so the notes do not end in blank lines.
        int len = b.length();
        while (len > 0 && b.charAt(len - 1) == '\n') len--;
        b.delete(len, b.length());
        for (Object[] x : spans) {
            // Clamping keeps every span inside the trimmed text: with a final length of 20, an end
            // of 21 becomes 20.
            b.setSpan(x[0], (int) x[1], Math.min(len, (int) x[2]), (int) x[3]);
        }
        return b;
    }

    // ---- download + handoff to the installer -------------------------------

    private static File dir(Context c) {
        // Every download lives in the app's private cache, under updates.
        return new File(c.getCacheDir(), "updates");
    }

    /** Deletes leftover downloads, except the one waiting for the settings hop. */
    static void cleanup(Context c) {
        // listFiles() returns null when the directory does not exist yet, so there is nothing to
        // delete.
        File[] l = dir(c).listFiles();
        if (l == null) return;
        for (File f : l) {
            // File.equals compares paths, so only the exact pending APK survives.
            if (f.equals(pending)) continue;          // still waiting for the hop
            if (!f.delete()) Log.w(TAG, "could not delete " + f);
        }
    }

    /**
     * Called on the download thread; implementations must post to the main thread before touching
     * views.
     */
    interface Progress { void at(long done, long total); }

    /**
     * Streams the asset to a .part file while hashing it, then checks length and digest and
     * renames it to .apk. The cancel flag is shared with the dialog's button and read once per
     * chunk. Any failure deletes the partial file and throws a Failure whose message is shown.
     */
    static File fetch(Context c, UpdateCheck.Update u, boolean[] cancel, Progress p)
            throws IOException {
        long size = u.apk.size;
        // A size of 0 means the release did not give one; then only the 1 GB cap limits the
        // download.
        if (size > MAX_APK) throw new Failure("the APK is larger than 1 GB");
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs()) throw new Failure("cannot make " + d);
        // Characters outside letters, digits and ._- become '_', so the tag "v1.2/beta" gives
        // banana-native-v1.2_beta.
        String name = "banana-native-" + u.tag().replaceAll("[^A-Za-z0-9._-]", "_");
        File part = new File(d, name + ".part");
        File apk = new File(d, name + ".apk");
        // Any earlier file with the same name is removed, so each download starts fresh.
        part.delete();
        apk.delete();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new Failure("no SHA-256");
        }
        long n = 0, shown = 0;
        HttpsURLConnection conn = open(u.apk.url, "application/octet-stream");
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[64 * 1024];
            for (int k; (k = in.read(b)) > 0; ) {
                // Cancellation is checked after each read, so up to one 64 KiB chunk arrives after
                // the button is pressed.
                if (cancel[0]) throw new Failure("cancelled");
                n += k;
                // Stops as soon as more bytes arrive than the release announced, or than the cap,
                // without writing the excess.
                if (n > MAX_APK || (size > 0 && n > size))
                    throw new Failure("the download is larger than the release says");
                out.write(b, 0, k);
                md.update(b, 0, k);
                // At most one progress report per 256 KiB: a 1 MiB download gives four in the loop
                // plus the final one.
                if (n - shown >= 256 * 1024) {
                    shown = n;
                    p.at(n, size);
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // A final report so the bar reaches the real total even when the last stretch was shorter
        // than 256 KiB.
        p.at(n, size);
        // Catches a stream that ended early, e.g. 9,000,000 of 10,000,000 bytes.
        if (size > 0 && n != size) {
            part.delete();
            throw new Failure("the download is incomplete (" + n + " of " + size + " bytes)");
        }
        if (u.sha256 != null) {
            StringBuilder h = new StringBuilder();
            // Lower-case hex, two digits per byte, 64 characters; the comparison is an exact
            // string match, so the expected value must be in the same form.
            for (byte x : md.digest()) h.append(String.format(Locale.ROOT, "%02x", x));
            if (!h.toString().equals(u.sha256)) {
                part.delete();
                throw new Failure("the download's SHA-256 does not match the release (" + h + ")");
            }
            Log.i(TAG, u.apk.name + ": " + n + " bytes, SHA-256 matches");
        } else {
            Log.i(TAG, u.apk.name + ": " + n + " bytes (the release gives no SHA-256)");
        }
        // The rename happens only after every check, so a finished .apk in the directory has
        // passed them.
        if (!part.renameTo(apk)) {
            part.delete();
            throw new Failure("cannot rename the download");
        }
        return apk;
    }

    /**
     * Shows a progress dialog, runs fetch() on a worker thread, and on the main thread either
     * reports the failure or goes on to install().
     */
    private static void download(Activity a, UpdateCheck.Update u) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView st = Ui.body(a, "Starting…");
        box.addView(st);
        ProgressBar bar = Ui.progress(a);
        // The bar counts in thousandths: 2.5 MB of 10 MB shows 250.
        bar.setMax(1000);
        Ui.add(box, bar, 12);
        boolean[] cancel = {false};
        AlertDialog d = Ui.sheet(a, "Downloading " + u.tag(), box)
                .setCancelable(false)
                .setNegativeButton("Cancel", (x, w) -> cancel[0] = true)
                .show();
        Context app = a.getApplicationContext();
        new Thread(() -> {
            File f = null;
            String err = null;
            try {
                // Each report posts to the main thread; with an unknown total (0) the bar stays at
                // 0 and only the text moves.
                f = fetch(app, u, cancel, (done, total) -> UI.post(() -> {
                    bar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
                    st.setText(UpdateCheck.mb(done) + " of " + UpdateCheck.mb(total));
                }));
            } catch (Throwable e) {
                err = why(e);           // fail this dialog, not the process
                Log.w(TAG, "download of " + u.apk.url + " failed: " + err);
            }
            File got = f;
            String fail = err;
            UI.post(() -> {
                // The dialog is closed before any early return, so it never outlives the download.
                if (d.isShowing()) d.dismiss();
                // After a cancel nothing more is shown; a finished file stays in the cache until
                // cleanup() removes it.
                if (cancel[0]) return;
                if (gone(a)) return;
                if (fail != null) {
                    msg(a, "Update not installed", fail);
                    return;
                }
                install(a, got);
            });
        }, "nx-update-download").start();
    }

    private static void install(Activity a, File apk) {
        // Without install permission, the APK is remembered and the user is sent to settings;
        // resume() picks it up on return.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            pending = apk;                      // resume() finishes when we return
            new AlertDialog.Builder(a)
                    .setTitle("Allow installs")
                    .setMessage("To install the update, allow Banana Native to"
                            + " install apps (\"Install unknown apps\"), then come back.")
                    .setPositiveButton("Open settings", (d, w) -> a.startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName()))))
                    .setNegativeButton("Cancel", (d, w) -> { pending = null; apk.delete(); })
                    .setCancelable(false)
                    .show();
            return;
        }
        // Cleared before committing, so cleanup() may delete the file and resume() does not
        // install it again.
        pending = null;
        try {
            commit(a, apk);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "install failed: " + e);
            // A session failure is shown through why(), like download failures.
            msg(a, "Update not installed", why(e));
        }
    }

    /** Remembers the front activity and finishes an install that waited for
     *  the settings hop. */
    static void resume(Activity a) {
        // Set at every call, so the status receiver uses the activity most recently passed here.
        front = new WeakReference<>(a);
        File f = pending;
        if (f == null) return;
        // The file may have been deleted meanwhile, e.g. by cleanup(); then the wait is dropped.
        if (!f.isFile()) { pending = null; return; }            // cleared underneath
        // Permission granted: install() clears pending and commits.
        if (a.getPackageManager().canRequestPackageInstalls()) install(a, f);
        else {                                                   // still denied
            pending = null;
            f.delete();
            Toast.makeText(a, "Installs from this app are not allowed: the update"
                    + " was not installed", Toast.LENGTH_LONG).show();
        }
    }

    /** Stream the APK into an install session as base.apk and commit it, with
     *  the private status receiver wired up. */
    private static void commit(Activity a, File apk) throws IOException {
        // The receiver is registered before the commit, so the status broadcast cannot arrive
        // before anyone listens.
        Context app = a.getApplicationContext();
        receiver(app);
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(app.getPackageName());     // double-check it targets us
        // Declares the total size up front; openWrite below is given the same length.
        sp.setSize(apk.length());
        int id = pi.createSession(sp);
        try {
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                    byte[] b = new byte[64 * 1024];
                    // Copies the cached APK into the session in 64 KiB chunks; fsync makes the
                    // written bytes durable before commit.
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                    s.fsync(out);
                }
                // An explicit package plus the package-qualified action keep the status broadcast
                // inside this app.
                Intent i = new Intent(app.getPackageName() + ACTION).setPackage(app.getPackageName());
                // MUTABLE: the PackageInstaller attaches the status extras itself
                PendingIntent sender = PendingIntent.getBroadcast(app, id, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Returns at once; the result arrives later as a broadcast to receiver().
                s.commit(sender.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            // On any failure the session is abandoned so no half-written session remains, and the
            // error is rethrown to install().
            pi.abandonSession(id);
            throw e;
        }
        // The bytes now live in the committed session, so the cached copy is deleted.
        apk.delete();
        Log.i(TAG, "install session " + id + " committed");
    }

    /** The status callback. Success is quiet; a confirmation request is shown;
     *  failures other than an abort get a line. */
    private static synchronized void receiver(Context app) {
        // Registered on the application context and never unregistered, so it lives for the whole
        // process.
        if (receiverOn) return;
        receiverOn = true;
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A missing status counts as failure.
                int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Activity a = front.get();
                // The installer needs the user to confirm; its intent starts from the front
                // activity, or from the receiver's context with NEW_TASK when no live activity is
                // known.
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    if (confirm == null) return;
                    if (a != null && !gone(a)) a.startActivity(confirm);
                    else c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (st == PackageInstaller.STATUS_SUCCESS) {
                    Log.i(TAG, "update installed");
                } else {
                    Log.w(TAG, "install failed: status " + st + (msg != null ? ": " + msg : ""));
                    // An abort, such as the user declining the confirmation, is only logged; other
                    // failures get a dialog when an activity is alive.
                    if (st != PackageInstaller.STATUS_FAILURE_ABORTED
                            && a != null && !gone(a)) {
                        msg(a, "Update not installed",
                                msg != null ? msg : "The installer answered status " + st
                                        + ".");
                    }
                }
            }
        }, new IntentFilter(app.getPackageName() + ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /** A failure whose message is safe to show. */
    private static final class Failure extends IOException {
        /**
         * why() shows this message verbatim, so it must stay short and readable.
         */
        Failure(String m) { super(m); }
    }
}

/*
 * Lets the user pick a repository, lists the .zip assets of its GitHub releases, then downloads
 * the chosen one and installs it as the active GPU driver. dialog shows the repo list, and a pick
 * calls releases, which runs list on a worker thread and posts the result back to the main looper
 * through UI. A pick there calls download, which runs fetch (open, a capped copy to a cache temp
 * file, GpuDriver.install) and GpuDriver.select off the main thread. Errors become short texts
 * through why and are shown as toasts, and posted results are dropped once the activity is
 * finishing or destroyed.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Driver downloads from GitHub releases. We read release JSON,
 *  download a .zip asset, and install it via GpuDriver.install.
 *
 *   - https only; the download URL is taken from the release metadata.
 *   - size cap of 512 MB per asset, both declared and downloaded.
 *   - failure messages are all human: no-network, rate-limited,
 *     releases-empty, download-broken, install-refused. */
final class DriverFetch {

  /** Repos offered in the picker. */
  static final String[][] REPOS = {
      // {repo, label shown in the picker}
      {"example-dev-one/turnip-builds", "Dev One Turnip"},
      {"example-dev-two/AdrenoToolsDrivers", "Dev Two Turnip"},
      {"example-dev-three/freedreno_turnip-CI", "Dev Three Turnip CI"},
      {"example-dev-four/freedreno_turnip-CI", "Dev Four Freedreno CI"},
      {"example-dev-five/GameHub-8Elite-Drivers", "GameHub Adreno 8xx"},
  };
  /**
   * One zip asset of a release; size is the value declared in the release JSON, 0 when absent.
   */
  static final class Asset {
    final String repo, tag, name, url;
    final long size;
    Asset(String repo, String tag, String name, String url, long size) {
      this.repo = repo; this.tag = tag; this.name = name;
      this.url = url; this.size = size;
    }
    String label() {
      // Locale.US keeps a dot as the decimal mark; e.g. size 3145728 / 1048576 = 3.0, giving "(3.0
      // MB)".
      return tag + "\n  " + name
          + String.format(Locale.US, "  (%.1f MB)", size / 1_048_576.0);
    }
  }

  /**
   * 536870912 bytes, checked against the declared size before the download and against the running
   * byte count during it.
   */
  private static final long MAX_ZIP = 512L * 1024 * 1024;
  /**
   * Worker threads post their dialog and toast work here, since Android views may only be touched
   * on the main thread.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());

  private DriverFetch() {}

  // --- network -----------------------------------------------------

  private static final class Failure extends IOException {
    /**
     * Carries a message already worded for the user; why passes it through unchanged.
     */
    Failure(String m) { super(m); }
  }

  private static HttpsURLConnection open(String url, String accept) throws IOException {
    URL u = new URL(url);
    // The scheme is checked before any connection is opened.
    if (!"https".equals(u.getProtocol()))
      throw new Failure("not an https link: " + url);
    HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
    c.setRequestProperty("User-Agent", "BananaNative-driver-fetch");
    c.setRequestProperty("Accept", accept);
    c.setConnectTimeout(15_000);
    c.setReadTimeout(30_000);
    c.setInstanceFollowRedirects(true);
    // getResponseCode sends the request; 403 and 429 both count as a rate limit, and any other
    // non-200 code is reported with its number. On success the caller owns c and must disconnect
    // it.
    int code = c.getResponseCode();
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

  /**
   * Maps a throwable to toast text; e.g. a SocketTimeoutException gives "No network (GitHub did
   * not answer in time)".
   */
  private static String why(Throwable e) {
    if (e instanceof UnknownHostException
        || e instanceof ConnectException) return "No network (cannot reach GitHub)";
    if (e instanceof SocketTimeoutException) return "No network (GitHub did not answer in time)";
    if (e instanceof Failure) return e.getMessage();
    if (e instanceof JSONException) return "GitHub's answer could not be read: " + e.getMessage();
    // Last resort: the message, or the class name when the message is null.
    return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
  }

  // --- list + fetch ------------------------------------------------

  /** Releases of a repo (first page of 30), drafts skipped, reduced to
   *  the downloadable https .zip assets. */
  static List<Asset> list(String repo) throws IOException, JSONException {
    // Only the first page of 30 releases is asked for, so older releases never appear.
    HttpsURLConnection c = open(
        "https://api.github.com/repos/" + repo + "/releases?per_page=30",
        "application/vnd.github+json");
    String body;
    try (InputStream in = c.getInputStream()) {
      // The whole body is read into memory; disconnect runs in finally even when the read fails.
      body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally { c.disconnect(); }

    List<Asset> out = new ArrayList<>();
    JSONArray rels = new JSONArray(body);
    for (int i = 0; i < rels.length(); i++) {
      JSONObject rel = rels.getJSONObject(i);
      // optBoolean yields false when the field is missing, so such releases are kept.
      if (rel.optBoolean("draft")) continue;
      // Tag falls back to the release name, then to "?".
      String tag = rel.optString("tag_name", rel.optString("name", "?"));
      JSONArray assets = rel.optJSONArray("assets");
      if (assets == null) continue;
      for (int j = 0; j < assets.length(); j++) {
        JSONObject a = assets.getJSONObject(j);
        String nm = a.optString("name", "");
        String url = a.optString("browser_download_url", "");
        // Case-insensitive, so "Driver.ZIP" is kept; a missing name becomes "" and is skipped.
        if (!nm.toLowerCase(Locale.ROOT).endsWith(".zip")) continue;
        if (!url.startsWith("https://")) continue;
        long size = a.optLong("size", 0);
        out.add(new Asset(repo, tag, nm, url, size));
      }
    }
    return out;
  }

  /** Download one asset to cache and install it through GpuDriver.
   *  Throws IOException on any problem (size, network, disk, bad zip).
   *  Caller must run OFF the UI thread. */
  static GpuDriver.Info fetch(Activity a, Asset asset) throws IOException {
    // A declared size of 0 passes here; the copy loop below is what bounds the real size.
    if (asset.size > MAX_ZIP) throw new Failure("the zip is larger than 512 MB: not a driver package");
    // The temp file lives in the app cache dir; the outer finally removes it on success and on
    // failure alike.
    File tmp = File.createTempFile("driver-", ".zip", a.getCacheDir());
    try {
      HttpsURLConnection c =
          open(asset.url, "application/octet-stream");
      try (InputStream in = c.getInputStream();
           OutputStream out = new FileOutputStream(tmp)) {
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        // The total is tested before each write, so no more than MAX_ZIP bytes reach the file
        // before the Failure.
        while ((n = in.read(buf)) > 0) {
          total += n;
          if (total > MAX_ZIP)
            throw new Failure("the download is larger than 512 MB: not a driver package");
          out.write(buf, 0, n);
        }
      } finally { c.disconnect(); }
      try (InputStream zin = new FileInputStream(tmp)) {
        // Strips a trailing ".zip" or ".adpkg.zip" in any case; e.g. "Turnip-v1.ADPKG.zip" gives
        // "Turnip-v1".
        String named = asset.name.replaceAll("(?i)(\\.adpkg)?\\.zip$", "");
        // Install reads the completed temp file, so a broken download fails before install starts.
        return GpuDriver.install(a, zin, named);
      }
    } finally {
      // Temp copy gone whether we installed or not.
      tmp.delete();
    }
  }

  // --- UI: repo picker -> release list -> install prompt -----------

  private static boolean gone(Activity a) {
    return a.isFinishing() || a.isDestroyed();
  }

  private static AlertDialog busy(Activity a, String msg) {
    // Not cancelable: only the posted callback dismisses it once the worker finishes.
    AlertDialog d = new AlertDialog.Builder(a).setMessage(msg)
        .setCancelable(false).create();
    d.show();
    return d;
  }

  /** The entry point: the repo picker. */
  static void dialog(Activity a, int request) {
    // Two-line labels: "<label>\n  github.com/<repo>".
    String[] labels = new String[REPOS.length];
    // labels[k] matches REPOS[k], so the click index picks the repo directly.
    for (int k = 0; k < REPOS.length; k++)
      labels[k] = REPOS[k][1] + "\n  github.com/" + REPOS[k][0];
    new AlertDialog.Builder(a)
        .setTitle("Download a driver (GitHub releases)")
        .setItems(labels, (d, which) -> releases(a, REPOS[which][0], request))
        .setNegativeButton("Cancel", null)
        .show();
  }

  private static void releases(Activity a, String repo, int request) {
    AlertDialog wait = busy(a, "Reading the releases of " + repo + "\u2026");
    // Network work runs on a named worker thread because Android refuses network calls on the main
    // thread.
    new Thread(() -> {
      List<Asset> l = null; String err = null;
      // Catching Throwable turns any failure, runtime ones included, into a message instead of
      // ending the thread silently.
      try { l = list(repo); }
      catch (Throwable t) { err = why(t); }
      final List<Asset> got = l; final String fail = err;
      UI.post(() -> {
        // Nothing is shown on an activity that is finishing or destroyed.
        if (gone(a)) return;
        wait.dismiss();
        if (fail != null) {
          Toast.makeText(a, repo + ": " + fail, Toast.LENGTH_LONG).show();
          return;
        }
        if (got.isEmpty()) {
          Toast.makeText(a, repo + ": no .zip assets in its releases", Toast.LENGTH_LONG).show();
          return;
        }
        String[] labels = new String[got.size()];
        for (int k = 0; k < got.size(); k++) labels[k] = got.get(k).label();
        // Back reopens the repo picker with the same request code.
        new AlertDialog.Builder(a).setTitle(repo)
            .setItems(labels, (d, which) -> download(a, got.get(which), request))
            .setNegativeButton("Back", (d, w) -> dialog(a, request))
            .show();
      });
    }, "driver-list").start();
  }

  private static void download(Activity a, Asset asset, int request) {
    AlertDialog wait = busy(a, "Downloading " + asset.name + "\u2026");
    new Thread(() -> {
      GpuDriver.Info info = null; String err = null;
      try { info = fetch(a, asset); }
      catch (Throwable t) { err = why(t); }
      // Selection happens on the worker thread before the post, so it takes effect even if the
      // activity is gone by then.
      if (info != null) GpuDriver.select(a, info);  // active right away
      final GpuDriver.Info got = info; final String fail = err;
      UI.post(() -> {
        if (gone(a)) return;
        wait.dismiss();
        if (fail != null) {
          Toast.makeText(a, "Not installed: " + fail, Toast.LENGTH_LONG).show();
          return;
        }
        // After success the driver picker is reopened with the same request code.
        Toast.makeText(a, "Installed and picked " + got.label(), Toast.LENGTH_LONG).show();
        // Back to the driver picker.
        GpuDriver.dialog(a, request);
      });
    }, "driver-download").start();
  }
}

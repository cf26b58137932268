package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/** The app's storage folders. */
final class AppStorage {

  private AppStorage() {}

  /** External files dir, or the internal files dir when there is none. */
  static File root(Context c) {
    // getExternalFilesDir returns null when shared storage is unavailable, and saves and packs
    // then live under internal storage instead.
    File dir = c.getExternalFilesDir(null);
    return dir != null ? dir : c.getFilesDir();
  }

  /** The save folder of one title. */
  static File save(Context c, String titleId) {
    return new File(root(c), "saves/" + titleId);
  }

  /** The folder that holds every pack. */
  static File packs(Context c) {
    return new File(root(c), "packs");
  }

  /** One pack's folder under [packs], interrupted installs recovered. */
  static File pack(Context c, String titleId) {
    File p = new File(packs(c), titleId);
    // Runs on every lookup, before the path is handed out.
    PackZip.recover(p);
    return p;
  }
}

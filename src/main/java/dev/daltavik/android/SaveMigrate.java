package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

/*
 * Copies a save from its old folder into the app's folder. The copy is built in
 * a staging folder next to the app's folder, checked against the old save's
 * manifest, and only then moved into place. The old folder is only read.
 */
final class SaveMigrate {
    /** Suffix of the staging folder the copy is built in before it is moved. */
    static final String STAGING = ".migrate";

    enum State {
        /** The old save was copied into the app's folder and checked. */
        COPIED,
        /** The app's folder already holds a save, or is the old folder itself:
         *  nothing was copied. */
        APP_HAS_SAVE,
        /** The old folder holds no save: nothing was copied. */
        NO_OLD_SAVE,
        /** Nothing was copied; the message says why. */
        FAILED
    }

    static final class Result {
        final State state;
        /** Why nothing was copied (FAILED), else null. */
        final String message;
        /** The checked manifest of the copied save, only with COPIED. */
        final SaveStore.Manifest copied;

        Result(State state, String message, SaveStore.Manifest copied) {
            this.state = state;
            this.message = message;
            this.copied = copied;
        }

        @Override
        public String toString() {
            return state + (message != null ? ": " + message : "");
        }
    }

    private SaveMigrate() {}

    /** Is there anything to migrate at the old folder? A main and/or a device part. */
    static boolean hasSave(File old) {
        return SaveStore.hasFiles(old) || SaveStore.hasFiles(SaveStore.device(old));
    }

    /** Is a migration worth trying: different folders, no save or pending swap at
     *  the app's folder, and a save at the old one. */
    static boolean needed(File old, File app) {
        return !SaveStore.same(old, app)
                && !SaveStore.hasFiles(app)
                && !SaveStore.pending(app)
                && hasSave(old);
    }

    /** The hidden staging folder next to the app's folder. */
    static File staging(File app) {
        // getAbsoluteFile gives a relative name a parent. For ".../saves/0100" the staging folder
        // is ".../saves/.0100.migrate", so it sits on the same volume as the app's folder and can
        // be moved into place by rename.
        return new File(app.getAbsoluteFile().getParentFile(), "." + app.getName() + STAGING);
    }

    /** Does the old save have an unfinished commit or restore: a pending swap,
     *  or a ".old" leftover or marker next to its main or device part. */
    static boolean oldPending(File old) {
        if (SaveStore.pending(old)) {
            return true;
        }
        File[] folders = {old, SaveStore.device(old)};
        for (File folder : folders) {
            if (new File(folder.getPath() + ".old").exists()) {
                return true;
            }
            // Each folder is checked for the markers numbered 1 and 2.
            for (int k = 1; k <= 2; k++) {
                if (SaveStore.marker(folder, k).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The copy. Both folders are locked for the whole copy; the staging folder
     *  is removed again on every way out. */
    @SneakyThrows
    static Result migrate(File old, File app) {
        // Same folder: copying would read and replace the same files, so this is reported as the
        // app already having the save.
        if (SaveStore.same(old, app)) {
            return new Result(State.APP_HAS_SAVE, null, null);
        }
        // Cheap early answers without taking the locks; they are repeated once both locks are
        // held.
        if (SaveStore.hasFiles(app) || SaveStore.pending(app)) {
            return new Result(State.APP_HAS_SAVE, null, null);
        }
        if (!hasSave(old)) {
            return new Result(State.NO_OLD_SAVE, null, null);
        }
        File staging = staging(app);
        // The app's folder is locked first, then the old one. Resources close in reverse order.
        try (SaveStore.Lock appLock = SaveStore.lock(app);
             SaveStore.Lock oldLock = SaveStore.lock(old)) {
            // Checked again under the locks.
            if (SaveStore.hasFiles(app) || SaveStore.pending(app)) {
                return new Result(State.APP_HAS_SAVE, null, null);
            }
            if (!hasSave(old)) {
                return new Result(State.NO_OLD_SAVE, null, null);
            }
            // A half-finished commit or restore would give an inconsistent copy, so nothing is
            // copied this time.
            if (oldPending(old)) {
                return new Result(State.FAILED, "the save in " + old
                        + " has an unfinished commit or restore: it is finished at this start, and copied at the next",
                        null);
            }
            Map<String, File> parts = SaveStore.parts(old);
            // Without an old main folder, only the device part is copied, and the app's main
            // folder is created empty further down.
            if (!old.isDirectory()) {
                parts.remove(SaveStore.MAIN);
            }
            SaveStore.Manifest want = SaveStore.scanParts(parts);
            // Records where the copy came from in the manifest that is handed back with COPIED.
            want.source = old.getAbsolutePath();
            File appDevice = SaveStore.device(app);
            // A device part already at the app's folder is only accepted when it
            // is a copy of the old one.
            if (SaveStore.hasFiles(appDevice)) {
                // If the old save has no device part, any device part at the app's folder counts
                // as a mismatch.
                String differ = parts.containsKey(SaveStore.DEVICE)
                        ? want.sub(SaveStore.DEVICE).diff(SaveStore.scan(appDevice))
                        : "the old save has none";
                if (differ != null) {
                    return new Result(State.FAILED, appDevice + " holds a device save but " + app
                            + " has no save, and it is not a copy of " + SaveStore.device(old)
                            + " (" + differ + ")", null);
                }
            }
            if (staging.exists()) {
                SaveStore.deleteTree(staging);
            }
            // Checked again because deleteTree can leave the staging folder behind.
            if (staging.exists() || !staging.mkdirs()) {
                throw new IOException("cannot create " + staging);
            }
            for (Map.Entry<String, File> part : parts.entrySet()) {
                // Each part is staged under its key, so the staging folder holds "main" and/or
                // "device".
                SaveStore.copyTree(part.getValue(), new File(staging, part.getKey()));
            }
            String check = want.diff(SaveStore.scan(staging));
            if (check != null) {
                throw new IOException("the copy does not match the save (" + check + ")");
            }
            // The old save is scanned again after the copy. A difference means it was written
            // during the copy, so the copy is rejected.
            String changed = want.diff(SaveStore.scanParts(parts));
            if (changed != null) {
                throw new IOException("the save changed while it was copied (" + changed + ")");
            }
            File stagedDevice = new File(staging, SaveStore.DEVICE);
            File stagedMain = new File(staging, SaveStore.MAIN);
            // Reached only when the app's device part matched the old one, or held no files, so
            // nothing unique is lost.
            if (appDevice.exists()) {
                SaveStore.deleteTree(appDevice);
            }
            if (stagedDevice.isDirectory() && !stagedDevice.renameTo(appDevice)) {
                throw new IOException("cannot move " + stagedDevice + " to " + appDevice);
            }
            // The app's folder has no files here, but may exist. It is removed so the staged main
            // can take its name.
            if (app.exists()) {
                SaveStore.deleteTree(app);
            }
            if (app.exists()) {
                throw new IOException("cannot clear the empty " + app);
            }
            if (stagedMain.isDirectory()) {
                if (!stagedMain.renameTo(app)) {
                    throw new IOException("cannot move " + stagedMain + " to " + app);
                }
            } else if (!app.mkdirs()) {
                throw new IOException("cannot create " + app);
            }
            // Flushes the folder entries after the renames.
            SaveStore.dirSync(app);
            // Read the moved save back and compare it once more.
            Map<String, File> now = new LinkedHashMap<>();
            // Same keys as the scanned parts, now pointing at their final places, so the diff
            // compares like with like.
            for (String key : parts.keySet()) {
                now.put(key, key.equals(SaveStore.MAIN) ? app : appDevice);
            }
            String after = want.diff(SaveStore.scanParts(now));
            if (after != null) {
                // Both moved parts are removed on a mismatch. The old folder is never touched.
                SaveStore.deleteTree(app);
                SaveStore.deleteTree(appDevice);
                throw new IOException("the app's copy does not match the save after the move (" + after + ")");
            }
            return new Result(State.COPIED, null, want);
        } catch (IOException | RuntimeException e) {
            // Every failure, including one thrown after some files were moved, ends as FAILED
            // carrying the exception's message.
            return new Result(State.FAILED, e.getMessage(), null);
        } finally {
            if (staging.exists()) {
                SaveStore.deleteTree(staging);
            }
        }
    }
}

package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * How long-running commands make their output durable.
 *
 * Every command that writes output marks the directory it makes: earlier output and its marker are
 * removed before the job starts, and the `complete` marker is written only after all files have been
 * flushed to the drive, through a `complete.tmp` staging file that is moved into place atomically.
 * A directory without the marker is unfinished.
 */
final class Outputs {

    static final String MARKER = "complete";

    private Outputs() {}

    /** True when a directory carries the marker of a finished job. */
    static boolean complete(File dir) {
        return new File(dir, MARKER).isFile();
    }

    /** Removes earlier output, its marker first, and makes sure the directory exists. Call once before
     *  writing; all work after it is what the final {@link #finish} marks. */
    static void begin(File dir) throws IOException {
        // Deleting first means a marker from an earlier run cannot stand over a half-written new
        // one.
        delete(dir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
    }

    /**
     * Synchronizes the full directory subtree, creates the marker, and synchronizes the marker through
     * a temporary file with an atomic rename.
     */
    static void finish(File dir) throws IOException {
        // The data must be on the drive before the marker claims it is.
        syncTree(dir);

        File marker = new File(dir, MARKER);
        File tmp = new File(dir, MARKER + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write((MARKER + "\n").getBytes(StandardCharsets.UTF_8));
            // The marker's own bytes are synced before the rename publishes it.
            out.getFD().sync();
        }
        // Readers see either no marker or a whole one, never a partly written file.
        Files.move(tmp.toPath(), marker.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Removes the `complete` marker of a directory, then the directory and everything in it.
     */
    static void delete(File dir) throws IOException {
        File marker = new File(dir, MARKER);
        // The marker goes before the rest, so an interrupted delete never leaves a marked
        // directory with files missing.
        if (marker.exists() && !marker.delete()) {
            throw new IOException("cannot delete " + marker);
        }
        deleteTree(dir);
    }

    /** Forces every file and directory in the subtree beneath {@code f} to the drive. A symbolic
     *  link to a directory is not descended into. */
    static void syncTree(File f) throws IOException {
        // listFiles gives null for a plain file or an unreadable directory, and then there is
        // nothing to sync.
        File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                if (kid.isDirectory()) {
                    syncTree(kid);
                } else {
                    try (FileChannel ch =
                            FileChannel.open(kid.toPath(),
                                    StandardOpenOption.WRITE)) {
                        ch.force(true);
                    }
                }
            }
            // The directory's own entries too, so that its new files and subdirectories stay.
            try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {
                ch.force(true);
            }
        }
    }

    /** Removes the directory recursively; files first, directories after them */
    static void deleteTree(File f) {
        // A symbolic link is removed itself and never followed into the directory it points to.
        if (!Files.isSymbolicLink(f.toPath())) {
            new File(f, MARKER).delete(); // the marker goes first
        }
        File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                // isDirectory follows links, but the recursive call sees the link and removes only
                // the link itself.
                if (kid.isDirectory()) deleteTree(kid);
                else kid.delete();
            }
        }
        // Failures are ignored, and a directory that still holds files stays.
        f.delete();
    }
}

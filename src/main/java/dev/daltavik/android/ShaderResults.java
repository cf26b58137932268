package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reader for per-shader result files (*.r) carrying a DMVKRES1 stamp, a 32-bit little-endian
 *  body length and a JSON-like body. */
final class ShaderResults {
    static final byte[] MAGIC = "DMVKRES1".getBytes(StandardCharsets.US_ASCII);

    static final class Failed {
        final String key, status, reason;

        Failed(String key, String status, String reason) {
            this.key = key;
            this.status = status;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return key + ": " + status + (reason.isEmpty() ? "" : ": " + reason);
        }
    }

    /**
     * These match JSON-style strings that may contain escapes; the captured text keeps its
     * escapes.
     */
    private static final Pattern ST = Pattern.compile("\"st\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEY = Pattern.compile("\"key\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ERR = Pattern.compile("\"err\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Status fields of a stamped result file: {"st","key","err"}. Greps the head of the body first;
     *  on a miss of any of them reads the body in full and greps it. */
    static String[] head(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[12];
            // The 12-byte head is the 8-byte magic followed by the 4-byte body length; a short
            // read yields null.
            if (r.read(h) != 12 || !Arrays.equals(Arrays.copyOf(h, 8), MAGIC)) return null;
            long lenRaw = (h[8] & 0xFFL) | ((h[9] & 0xFFL) << 8)
                | ((h[10] & 0xFFL) << 16) | ((h[11] & 0xFFL) << 24);
            // The length must be positive and fit within the file after the head.
            if (lenRaw <= 0 || lenRaw > r.length() - 12) return null; // torn or foreign stamp
            // The first grep sees at most 4096 bytes of the body.
            byte[] chunk = new byte[(int) Math.min(lenRaw, 4096)];
            r.readFully(chunk);
            String s = new String(chunk, StandardCharsets.UTF_8);
            Matcher mst = ST.matcher(s);
            // A key or err that may lie past the head is a miss too.
            if (!mst.find() || lenRaw > chunk.length && !(KEY.matcher(s).find() && ERR.matcher(s).find())) {
                // If the first chunk already held the whole body, there is nothing more to read.
                if (lenRaw == chunk.length) return null; // whole body in hand, no status anywhere
                chunk = new byte[(int) lenRaw];
                r.seek(12);
                r.readFully(chunk);
                s = new String(chunk, StandardCharsets.UTF_8);
                mst = ST.matcher(s);
                if (!mst.find()) return null;     // no status field
            }
            Matcher mk = KEY.matcher(s), me = ERR.matcher(s);
            // A missing key falls back to the file name without ".r"; a missing err becomes "".
            return new String[] {mst.group(1), mk.find() ? mk.group(1) : f.getName().replaceFirst("\\.r$", ""),
                me.find() ? me.group(1) : ""};
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes every result file whose status is not "ok" and returns what was dropped.
     *  A delete that does not take is reported instead of ignored. */
    static List<Failed> dropFailed(File genDir) throws IOException {
        List<Failed> dropped = new ArrayList<>();
        File[] rows = genDir.listFiles((d, n) -> n.endsWith(".r"));
        if (rows == null) return dropped;
        Arrays.sort(rows); // deterministic delete order: a re-run reports the same verdicts
        for (File f : rows) {
            String[] head = head(f);
            // Unreadable or unstamped files are left in place and not reported.
            if (head == null || head[0].equals("ok")) continue;
            // A file that is already gone counts as dropped. Only a file that failed to delete and
            // still exists aborts the sweep.
            if (!f.delete() && f.exists()) {
                throw new IOException("cannot delete " + f);
            }
            dropped.add(new Failed(head[1], head[0], head[2]));
        }
        return dropped;
    }
}

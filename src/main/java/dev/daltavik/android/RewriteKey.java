package dev.daltavik.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the {@code --rewrite} cache keys: SHA-256 over the rewriter tools (and
 * their equivalent variants), the module, the NSO, the game's patches.py and
 * game.tsv.
 */
final class RewriteKey {
    /** Prefix of the equivalent rewriter variants in the tools map. */
    static final String EQUIV = "dm/tools/rewriter_equiv/";
    /** Part name under which the build rows of game.tsv are hashed. */
    static final String ROWS = "game.tsv build rows";

    // Keeps only the "build" rows of a game.tsv, with each cell stripped.
    static byte[] buildRows(byte[] tsv) {
        StringBuilder out = new StringBuilder();
        for (String line : new String(tsv, StandardCharsets.ISO_8859_1).split("\n", -1)) {
            String[] cols = line.split("\t", -1);
            for (int i = 0; i < cols.length; i++) cols[i] = strip(cols[i]);
            if (cols[0].equals("build"))
                out.append(String.join("\t", cols)).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String strip(String s) {
        final String ws = " \r\u000b\f";
        int a = 0, b = s.length();
        while (a < b && ws.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && ws.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    private RewriteKey() {}

    /** Feeds one NSO module's hashed content into a digest. */
    interface Module {
        void hash(MessageDigest digest) throws IOException;
    }

    /**
     * Returns one cache key for every combination of rewriter variant and game.tsv
     * form.
     */
    static List<String> keys(Map<String, byte[]> tools, String[] rewriter, String gameDir, String module,
                             Module nso, byte[] packGameTsv)
            throws IOException {
        // Every declared rewriter, each with its equivalent variants: one list of
        // (name, body) parts per combination.
        List<List<Object[]>> hashes = new ArrayList<>();
        hashes.add(new ArrayList<>());
        for (String name : rewriter) {
            byte[] cur = tools.get("dm/tools/" + name);
            if (cur == null)
                throw new IOException("the APK's tools have no dm/tools/" + name);
            List<byte[]> bodies = new ArrayList<>();
            bodies.add(cur);
            // Only direct variants: "<name>.<suffix>" with no further dot.
            String prefix = EQUIV + name + ".";
            for (Map.Entry<String, byte[]> e : new TreeMap<String, byte[]>(tools).entrySet()) {
                String key = e.getKey();
                if (key.startsWith(prefix) && key.length() > prefix.length()
                        && key.indexOf('.', prefix.length()) < 0)
                    bodies.add(e.getValue());
            }
            List<List<Object[]>> next = new ArrayList<>();
            for (List<Object[]> base : hashes)
                for (byte[] body : bodies) {
                    Object[] vec = {name, body};
                    List<Object[]> variant = new ArrayList<>(base);
                    variant.add(vec);
                    next.add(variant);
                }
            hashes = next;
        }
        List<MessageDigest> digests = new ArrayList<>();
        for (List<Object[]> variants : hashes) {
            MessageDigest base = sha256();
            for (Object[] vec : variants) part(base, (String) vec[0], (byte[]) vec[1]);
            digests.add(base);
        }
        Tee tee = new Tee(digests);
        tee.update((module + "\0").getBytes(StandardCharsets.UTF_8));
        nso.hash(tee);
        byte[] py = tools.get(gameDir + "patches.py");
        if (py != null) part(tee, "patches.py", py);
        byte[] raw = tools.get(gameDir + "game.tsv");
        if (raw == null)
            throw new IOException("the APK's tools have no " + gameDir + "game.tsv");
        List<Object[]> cands = new ArrayList<Object[]>();
        cands.add(new Object[]{ROWS, buildRows(raw)});
        cands.add(new Object[]{"game.tsv", raw});
        // The pack's own game.tsv counts too when its build rows match the APK's.
        if (packGameTsv != null && !Arrays.equals(packGameTsv, raw)
                && Arrays.equals(buildRows(packGameTsv), buildRows(raw)))
            cands.add(new Object[]{"game.tsv", packGameTsv});
        List<String> out = new ArrayList<String>();
        for (Object[] cand : cands)
            for (MessageDigest h : digests) {
                MessageDigest round;
                try {
                    round = (MessageDigest) h.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IOException(e);
                }
                part(round, (String) cand[0], (byte[]) cand[1]);
                StringBuilder hex = new StringBuilder();
                for (byte b : round.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
                out.add(hex + " target=android");
            }
        return out;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // Fans every byte into several accumulators, so one pass hashes each variant.
    private static final class Tee extends MessageDigest {
        private final List<MessageDigest> digests;
        Tee(List<MessageDigest> digests) { super("tee"); this.digests = digests; }
        @Override protected void engineUpdate(byte in) { for (MessageDigest d : digests) d.update(in); }
        @Override protected void engineUpdate(byte[] in, int off, int len) {
            for (MessageDigest d : digests) d.update(in, off, len);
        }
        @Override protected byte[] engineDigest() { throw new UnsupportedOperationException(); }
        @Override protected void engineReset() { for (MessageDigest d : digests) d.reset(); }
    }

    private static void part(MessageDigest h, String name, byte[] b) {
        h.update((name + "\0").getBytes(StandardCharsets.UTF_8));
        h.update(b);
    }
}

/*
 * Decompresses one Zstandard frame held in a byte array into a new byte array, or reports only the
 * content size its header declares. A Frame parses the header when it is built, and run then walks
 * the blocks. Raw and RLE blocks are copied or filled directly. A compressed block goes first
 * through literals, which fills a per-block literal buffer using Huf, and then through sequences,
 * which decodes FSE-coded literal lengths, offsets and match lengths with BackBits and replays
 * them into the output. Huffman trees, FSE tables and the three repeat offsets stay on the Frame
 * so later blocks can reuse them, which means blocks must be decoded in order.
 */
package dev.daltavik.android;

import java.io.IOException;
import java.util.Arrays;

// A small Zstandard decoder on the JDK alone (no native library).
//
// It covers frame headers with or without a window descriptor, raw and RLE
// blocks, compressed literals (Huffman or raw or RLE, with their jump tables),
// treeless literals, and the sequence-coding modes (predefined, RLE, FSE
// description, repeat) over the standard tables. Frames that need a dictionary
// and skippable frames are refused; a content checksum is not verified.
//
// The output buffer doubles as the sliding window: decompressed bytes stay in it,
// so a match can point anywhere back into what has already been produced. That is
// why the whole content lives in one byte array here: every match reference is
// just an index into it.
final class Zstd {

    /**
     * The four bytes, read little-endian, that every frame must open with; the constructor refuses
     * any other start.
     */
    private static final int MAGIC = 0xFD2FB528;
    /**
     * Largest content one compressed block may produce; it also sizes the literal buffer and is
     * the slack added to a caller's cap in run.
     */
    private static final int BLOCK_MAX = 128 * 1024;

    private Zstd() {}

    // The uncompressed size the frame header states, or -1 when it does not say.
    static long contentSize(byte[] src) throws IOException {
        // Builds a Frame only to parse its header, taking the whole array from index 0 as the
        // frame; no block is read.
        return new Frame(src, 0, src.length).fcs;
    }

    /**
     * Decodes the frame in src[off, off+len). A negative max sets no cap. Otherwise decoding stops
     * after the first non-last block that brings the output to max bytes or more, so the result
     * can exceed max by up to one block.
     */
    static byte[] decode(byte[] src, int off, int len, long max) throws IOException {
        return new Frame(src, off, len).run(max);
    }

    private static IOException bad(String why) {
        return new IOException("zstd: " + why);
    }

    /**
     * Indices o through o+3 must lie inside b, and the top byte's sign lands in bit 31, so callers
     * mask with 0xffffffffL when they need the value unsigned.
     */
    static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
            | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    // --- the code tables of the format ---

    private static final int[] LL_BASE = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 18, 20, 22, 24, 28, 32, 40, 48, 64, 128, 256, 512, 1024,
        2048, 4096, 8192, 16384, 32768, 65536
    };
    /**
     * LL_BASE and LL_BITS map a literal-length code to a base value plus that many extra bits.
     * Codes 0 to 15 stand for themselves; code 24, for example, gives 48 plus 4 bits, so 48 to 63,
     * and code 25 starts at 64.
     */
    private static final int[] LL_BITS = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 2, 2, 3, 3, 4, 6, 7, 8, 9, 10, 11, 12,
        13, 14, 15, 16
    };

    /**
     * Match-length counterparts of LL_BASE and LL_BITS, with one entry for each code 0 to 52,
     * filled in the static block below.
     */
    private static final int[] ML_BASE;
    private static final int[] ML_BITS;
    static {
        ML_BASE = new int[53];
        ML_BITS = new int[53];
        // Codes 0 to 31 are exact lengths 3 to 34 with no extra bits, so ML_BITS stays zero for
        // them.
        for (int i = 0; i < 32; i++) {
            ML_BASE[i] = i + 3;
        }
        // From code 32 on, each base starts where the previous code's range ends: code 32 covers
        // 35 and 36 with one bit, so code 33 starts at 37.
        int[] bases = {35, 37, 39, 41, 43, 47, 51, 59, 67, 83, 99, 131,
                       259, 515, 1027, 2051, 4099, 8195, 16387, 32771, 65539};
        int[] bits = {1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 7, 8, 9, 10, 11,
                      12, 13, 14, 15, 16};
        for (int i = 0; i < bases.length; i++) {
            ML_BASE[32 + i] = bases[i];
            ML_BITS[32 + i] = bits[i];
        }
    }

    // The predefined distributions, each entry a symbol's count (-1 meaning the
    // symbol sits at the top of the table).
    private static final short[] LL_DEF = {
        4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 1, 1, 1, 1, 1,
        -1, -1, -1, -1
    };
    /**
     * ML_DEF has 53 entries, one per match-length code, OF_DEF has 29 and LL_DEF has 36; table
     * builds them at accuracy 6, 5 and 6 using their full lengths as symbol counts.
     */
    private static final short[] ML_DEF = {
        1, 4, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        -1, -1, -1, -1, -1, -1, -1
    };
    private static final short[] OF_DEF = {
        1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1
    };

    // A Huffman tree over literal bytes: a direct table read MSB-first.
    private static final class Huf {
        /**
         * The table has 1 << log entries. For any log-bit window of the stream, sym gives the
         * decoded byte and bits gives how many of those bits its code actually uses.
         */
        final int log;
        final int[] sym;
        final int[] bits;

        Huf(int log, int[] sym, int[] bits) {
            this.log = log;
            this.sym = sym;
            this.bits = bits;
        }

        /**
         * Reads a tree description at src[off, end), stores its byte length in used[0] and returns
         * the decoding table. The weights come either FSE-compressed or packed in nibbles, the
         * last symbol's weight is derived, and the symbols are then laid out so that each weight w
         * fills 1 << (w-1) consecutive entries.
         */
        static Huf read(byte[] src, int off, int end, int[] used) throws IOException {
            if (off >= end) throw bad("no Huffman tree");
            int header = src[off] & 0xff;
            int num;
            int[] weight = new int[256];
            // A header byte under 128 is the compressed size of the weight stream. A byte of 128
            // or more gives the weight count directly as header - 127; 130, for example, means
            // three weights in two bytes.
            if (header < 128) {
                // Weights coded as an FSE stream.
                if (off + 1 + header > end) throw bad("Huffman weights past the block");
                // The weight description allows symbols 0 to 255 and accuracy up to 6, and u[0]
                // returns its byte length so the bit stream can start right after it.
                int[] u = new int[1];
                Fse t = Fse.read(src, off + 1, off + 1 + header, 255, 6, u);
                BackBits bb = new BackBits(src, off + 1 + u[0], off + 1 + header);
                // Two interleaved decoders share one backward stream, and each starting state
                // takes t.log bits, state1 first.
                int state1 = bb.read(t.log);
                int state2 = bb.read(t.log);
                num = 0;
                // Symbols alternate between the two states. Once an update reads past the stream's
                // start, the other state's current symbol is the final weight and decoding stops.
                for (;;) {
                    if (num >= 255) throw bad("too many Huffman weights");
                    weight[num++] = t.sym[state1];
                    state1 = t.base[state1] + bb.read(t.bits[state1]);
                    if (bb.overflowed()) { weight[num++] = t.sym[state2]; break; }
                    if (num >= 255) throw bad("too many Huffman weights");
                    weight[num++] = t.sym[state2];
                    state2 = t.base[state2] + bb.read(t.bits[state2]);
                    if (bb.overflowed()) { weight[num++] = t.sym[state1]; break; }
                }
                used[0] = 1 + header;
            } else {
                // Weights coded four bits each, high nibble first.
                num = header - 127;
                // Two weights fit in each byte, so an odd count leaves the low nibble of the last
                // byte unused.
                int bytes = (num + 1) / 2;
                if (off + 1 + bytes > end) throw bad("Huffman weights past the block");
                for (int i = 0; i < num; i++) {
                    int b = src[off + 1 + i / 2] & 0xff;
                    weight[i] = (i & 1) == 0 ? b >> 4 : b & 15;
                }
                used[0] = 1 + bytes;
            }

            // The last weight is implicit: it makes the powers of two add up.
            long total = 0;
            // Each weight w above 0 stands for 2^(w-1) table slots, and weight 0 means the symbol
            // does not occur.
            for (int i = 0; i < num; i++) {
                if (weight[i] > 11) throw bad("Huffman weight " + weight[i]);
                if (weight[i] > 0) total += 1L << (weight[i] - 1);
            }
            if (total == 0) throw bad("empty Huffman tree");
            // log is one above the highest set bit of total, and the implicit weight must fill
            // exactly 2^log - total slots, which has to be a power of two. Example: weights 1, 1
            // and 2 give total 4, log 3 and rest 4, so the last symbol gets weight 3 and covers 4
            // of the 8 slots.
            int log = 64 - Long.numberOfLeadingZeros(total);
            long rest = (1L << log) - total;
            if (Long.bitCount(rest) != 1) throw bad("Huffman weights do not complete a tree");
            weight[num] = 63 - Long.numberOfLeadingZeros(rest) + 1;
            num++;
            if (log > 11) throw bad("Huffman tree deeper than 11");

            // Canonical coding by weight, shortest codes for the heaviest weights.
            int[] rank = new int[log + 2];
            // rank counts the symbols of each weight, and next[w] becomes the first slot for
            // weight w. Weight 1 starts at slot 0, and each weight's block starts where the
            // previous weight's slots end.
            for (int i = 0; i < num; i++) rank[weight[i]]++;
            int[] next = new int[log + 2];
            int code = 0;
            for (int w = 1; w <= log; w++) {
                next[w] = code;
                code += rank[w] << (w - 1);
            }
            int[] sym = new int[1 << log];
            int[] bits = new int[1 << log];
            // Symbols of one weight take consecutive slots in ascending symbol order, and weight-0
            // symbols get no slots.
            for (int s = 0; s < num; s++) {
                int w = weight[s];
                if (w == 0) continue;
                int len = 1 << (w - 1);
                int start = next[w];
                for (int i = start; i < start + len; i++) {
                    sym[i] = s;
                    // A symbol of weight w has a code of log + 1 - w bits. In the example above,
                    // the weight-3 symbol uses 1 bit and each weight-1 symbol uses 3 bits.
                    bits[i] = log + 1 - w;
                }
                next[w] += len;
            }
            return new Huf(log, sym, bits);
        }

        // One backward stream of n literals into out at outOff.
        void stream(byte[] src, int start, int end, byte[] out, int outOff, int n)
                throws IOException {
            // Decodes n bytes from the backward stream in src[start, end).
            BackBits bb = new BackBits(src, start, end);
            for (int i = 0; i < n; i++) {
                // Always peeks log bits, zero-filled at the stream start, but consumes only the
                // length of the code found, leaving the rest for the next symbol.
                int k = bb.peek(log);
                out[outOff + i] = (byte) sym[k];
                bb.p -= bits[k];
            }
            // Leftover bits are refused, and so is a read past the start that leaves p negative.
            if (bb.p != 0) throw bad("Huffman stream not used up");
        }
    }

    // An FSE decoding table.
    private static final class Fse {
        final int log;
        final int[] sym;
        final int[] bits;
        final int[] base;

        Fse(int log, int[] sym, int[] bits, int[] base) {
            this.log = log;
            this.sym = sym;
            this.bits = bits;
            this.base = base;
        }

        /**
         * Spreads nsym symbols over 1 << log states from their normalized counts. Each state then
         * gets its symbol, the number of bits to read next, and the base those bits are added to
         * for the next state. The counts must total the table size, with each less-than-one entry
         * counting as one.
         */
        static Fse build(short[] norm, int nsym, int log) throws IOException {
            int size = 1 << log;
            int[] sym = new int[size];
            int[] bits = new int[size];
            int[] base = new int[size];
            int high = size - 1;
            int[] next = new int[nsym];
            for (int s = 0; s < nsym; s++) {
                // A count of -1 takes one slot, filled from the top downward, and is left out of
                // the spread below; afterwards it decodes like a count of 1.
                if (norm[s] == -1) {
                    sym[high--] = s;
                    next[s] = 1;
                } else {
                    next[s] = norm[s];
                }
            }
            int pos = 0;
            // For every accuracy accepted here (log 5 and up) the step is odd, so stepping under
            // the mask visits every slot once. Slots above high, which the -1 symbols hold, are
            // skipped.
            int step = (size >> 1) + (size >> 3) + 3;
            int mask = size - 1;
            for (int s = 0; s < nsym; s++) {
                for (int i = 0; i < norm[s]; i++) {
                    sym[pos] = s;
                    do {
                        pos = (pos + step) & mask;
                    } while (pos > high);
                }
            }
            // The walk ends back at slot 0 when the counts fill the free slots exactly; any other
            // end point is refused.
            if (pos != 0) throw bad("FSE table does not fill");
            for (int u = 0; u < size; u++) {
                int s = sym[u];
                int ns = next[s]++;
                // Across a symbol's states, ns runs from its count to twice its count minus one,
                // so nb = log - floor(log2 ns) and base = (ns << nb) - size split the whole state
                // range among them. Example: log 5 with count 4 gives ns 4 to 7, each with 3 bits,
                // and bases 0, 8, 16 and 24.
                int nb = log - (31 - Integer.numberOfLeadingZeros(ns));
                bits[u] = nb;
                base[u] = (ns << nb) - size;
            }
            return new Fse(log, sym, bits, base);
        }

        /**
         * A single symbol with log 0: reading zero bits keeps the state at 0, so every sequence
         * gets s.
         */
        static Fse rle(int s) {
            return new Fse(0, new int[] {s}, new int[] {0}, new int[] {0});
        }

        /**
         * Reads a table description at src[off, end) forward and little-endian: a 4-bit accuracy
         * offset by 5, then variable-width counts until they add up. used[0] gets the bytes
         * consumed, rounded up to whole bytes.
         */
        static Fse read(byte[] src, int off, int end, int maxSym, int maxLog, int[] used)
                throws IOException {
            long bit = 0;
            int log = fwd(src, off, end, bit, 4) + 5;
            bit += 4;
            if (log > maxLog) throw bad("FSE accuracy " + log + " over " + maxLog);
            // remaining starts at the table size plus one, so the loop ends when it reaches 1;
            // each stored count lowers it by its absolute value.
            int remaining = (1 << log) + 1;
            int threshold = 1 << log;
            int nb = log + 1;
            short[] norm = new short[maxSym + 1];
            int s = 0;
            boolean prevZero = false;
            while (remaining > 1 && s <= maxSym) {
                if (prevZero) {
                    // A zero then says how many more zeros follow, two bits at a
                    // time, 3 meaning three more and another two bits to read.
                    for (;;) {
                        int two = fwd(src, off, end, bit, 2);
                        bit += 2;
                        s += two;
                        if (two != 3) break;
                    }
                    if (s > maxSym) throw bad("FSE zeros past the last symbol");
                }
                prevZero = false;
                // Values below max fit in nb - 1 bits, and the rest need nb bits, with the upper
                // ones folded down by max. Example at log 5: threshold 32, remaining 33, nb 6 and
                // max 30; low bits of 7 give 7 from 5 bits, while raw 62 has low bits 30, which is
                // not under max, so it gives 62 - 30 = 32 from 6 bits.
                int max = 2 * threshold - 1 - remaining;
                int raw = fwd(src, off, end, bit, nb);
                int count;
                if ((raw & (threshold - 1)) < max) {
                    count = raw & (threshold - 1);
                    bit += nb - 1;
                } else {
                    count = raw & (2 * threshold - 1);
                    if (count >= threshold) count -= max;
                    bit += nb;
                }
                // Stored values are count plus one, so 0 becomes -1 (less than one), and a real
                // zero switches on the run-of-zeros form for the next symbol.
                count--;
                remaining -= Math.abs(count);
                norm[s++] = (short) count;
                prevZero = count == 0;
                // As remaining shrinks, fewer bits can express any legal count, so threshold drops
                // to the largest power of two not above remaining and nb drops with it.
                while (remaining < threshold) {
                    nb--;
                    threshold >>= 1;
                }
            }
            // Running out of symbols before the counts add up, or overshooting, is refused.
            if (remaining != 1) throw bad("FSE counts do not add up");
            used[0] = (int) ((bit + 7) >> 3);
            if (off + used[0] > end) throw bad("FSE description past its end");
            return build(norm, s, log);
        }

        // Four little-endian bytes at a bit offset, n bits taken from there.
        private static int fwd(byte[] b, int off, int end, long bit, int n) {
            long v = 0;
            int first = (int) (bit >> 3);
            for (int i = 0; i < 4; i++) {
                int k = off + first + i;
                v |= (k < end ? (b[k] & 0xffL) : 0) << (i * 8);
            }
            // bit & 7 is at most 7 and n at most maxLog + 1, so the 32 bits gathered always cover
            // the field; bytes at or past end read as zero.
            return (int) ((v >>> (bit & 7)) & ((1L << n) - 1));
        }
    }

    // The bits of a zstd compressed stream, read from the end backward.
    private static final class BackBits {
        /**
         * p counts the unread bits between start and the current position. A read of n bits takes
         * the n bits just below p and lowers p by n, so a p below zero means the stream was read
         * past its beginning.
         */
        final byte[] b;
        final int start;
        final int end;
        long p;

        BackBits(byte[] b, int start, int end) throws IOException {
            this.b = b;
            this.start = start;
            this.end = end;
            if (end <= start) throw bad("empty bit stream");
            int last = b[end - 1] & 0xff;
            if (last == 0) throw bad("bit stream without its end mark");
            // The highest set bit of the last byte is the end mark, not data, so p starts just
            // below it. Example: a 3-byte stream ending in 0x05 has its mark at bit 2, so p starts
            // at 16 + 2 = 18.
            p = (end - start - 1) * 8L + (31 - Integer.numberOfLeadingZeros(last));
        }

        /**
         * Eight bytes from byteIdx are assembled little-endian, with bytes at or past end read as
         * zero, so fields of up to 32 bits at any bit offset fit.
         */
        private long word(long byteIdx) {
            long w = 0;
            for (int i = 7; i >= 0; i--) {
                long k = start + byteIdx + i;
                w = (w << 8) | (k < end ? (b[(int) k] & 0xffL) : 0);
            }
            return w;
        }

        // The next n bits below the position, zero-filled past the start of the stream.
        int peek(int n) {
            if (n == 0) return 0;
            // When fewer than n bits remain, the p bits left come back as the high bits with zeros
            // below them, which the final Huffman codes need; once p is no longer positive the
            // result is 0.
            long s = p - n;
            if (s >= 0) return (int) ((word(s >> 3) >>> (s & 7)) & ((1L << n) - 1));
            if (p <= 0) return 0;
            int have = (int) (word(0) & ((1L << (int) p) - 1));
            return have << (-s);
        }

        int read(int n) {
            int v = peek(n);
            p -= n;
            return v;
        }

        boolean overflowed() {
            return p < 0;
        }
    }

    // One frame: parse the header, then run blocks into the output array.
    private static final class Frame {
        final byte[] src;
        final int end;
        /**
         * The declared content size, or -1 when the header omits it; run uses it both to size the
         * output and to check the final total.
         */
        final long fcs;
        final boolean checksum;
        /**
         * Read position in src, moved past the header by the constructor and then past each block
         * by run.
         */
        int pos;

        /**
         * out is both the result and the match window, and op is the number of bytes produced,
         * which is also the next write index.
         */
        byte[] out;
        int op;

        // Sequence-coding state carried across the blocks of the frame.
        final int[] rep = {1, 4, 8};
        /**
         * The last tables and tree used, kept so that a later block's repeat mode or treeless
         * literals can refer back to them; each is null until first set.
         */
        Fse ll;
        Fse of;
        Fse ml;
        Huf huf;
        /**
         * lit holds the current block's litLen literals, which sequences copies out between
         * matches.
         */
        byte[] lit = new byte[BLOCK_MAX];
        int litLen;

        Frame(byte[] src, int off, int len) throws IOException {
            this.src = src;
            this.end = off + len;
            this.pos = off;
            if (len < 6 || le32(src, pos) != MAGIC) throw bad("not a zstd frame");
            pos += 4;
            int fhd = src[pos++] & 0xff;
            // In the descriptor byte, bits 7-6 select the size-field width, bit 5 marks a single
            // segment with no window descriptor, bit 3 is reserved, bit 2 flags a trailing
            // checksum, and bits 1-0 give the dictionary id width.
            int fcsFlag = fhd >> 6;
            boolean single = (fhd & 0x20) != 0;
            if ((fhd & 8) != 0) throw bad("reserved bit set");
            checksum = (fhd & 4) != 0;
            // The window size is not needed because the whole output stays in memory, so its byte
            // is only skipped.
            if (!single) pos++;                       // the window descriptor
            // The dictionary id is 0, 1, 2 or 4 bytes, read little-endian; an id field holding 0
            // is accepted like an absent one.
            int didSize = new int[] {0, 1, 2, 4}[fhd & 3];
            long did = 0;
            for (int i = 0; i < didSize; i++) did |= (src[pos + i] & 0xffL) << (i * 8);
            pos += didSize;
            if (did != 0) throw bad("needs a dictionary");
            // Flag 0 means no size field, except in a single-segment frame, which has one byte;
            // flags 1 to 3 give 2, 4 or 8 bytes.
            int fcsSize = fcsFlag == 0 ? (single ? 1 : 0)
                : new int[] {1, 2, 4, 8}[fcsFlag];
            long v = 0;
            for (int i = 0; i < fcsSize; i++) v |= (src[pos + i] & 0xffL) << (i * 8);
            pos += fcsSize;
            if (pos > end) throw bad("frame header past the end");
            // The 2-byte form stores the size minus 256, so it covers 256 to 65791.
            fcs = fcsSize == 0 ? -1 : (fcsSize == 2 ? v + 256 : v);
        }

        byte[] run(long max) throws IOException {
            // The buffer is sized for what the header claims, cut to max plus one
            // block when that is smaller, or 1 MiB when neither is known; it starts
            // at no more than 1 MiB and grows as the blocks produce content. It never
            // grows past the claim, the guard against a frame that decompresses
            // to a different size.
            long want = fcs >= 0 ? fcs : -1;
            // Example: a header claiming 5,000,000 bytes with max 100,000 gives want 231,072, and
            // the buffer starts at that size; with neither a claim nor a cap it starts at 1 MiB
            // and has no upper bound.
            if (max >= 0 && (want < 0 || max + BLOCK_MAX < want)) want = max + BLOCK_MAX;
            if (want < 0) want = 1 << 20;
            if (want > Integer.MAX_VALUE - 16) throw bad("content too large to read into memory");
            out = new byte[(int) Math.min(want, 1 << 20)];

            for (;;) {
                if (pos + 3 > end) throw bad("block header past the end");
                // The block header is three bytes little-endian: bit 0 marks the last block, bits
                // 1-2 give the type and the upper 21 bits the size. Example: 0x21 0x00 0x00 is a
                // last raw block of 4 bytes.
                int h = (src[pos] & 0xff) | ((src[pos + 1] & 0xff) << 8) | ((src[pos + 2] & 0xff) << 16);
                pos += 3;
                boolean last = (h & 1) != 0;
                int type = (h >> 1) & 3;
                int size = h >>> 3;
                // Each branch calls room before writing, which fails if the write would pass the
                // declared size.
                if (type == 0) {
                    if (pos + size > end) throw bad("raw block past the end");
                    room(size);
                    System.arraycopy(src, pos, out, op, size);
                    op += size;
                    pos += size;
                } else if (type == 1) {
                    if (pos + 1 > end) throw bad("RLE block past the end");
                    // For an RLE block, size is the output length, and only one input byte
                    // follows: the value to repeat.
                    room(size);
                    Arrays.fill(out, op, op + size, src[pos]);
                    op += size;
                    pos += 1;
                } else if (type == 2) {
                    // For a compressed block, size is the input length, and block decodes its
                    // literals and sequences from exactly that range.
                    if (size > BLOCK_MAX || pos + size > end)
                        throw bad("compressed block too large or past the end");
                    block(pos, pos + size);
                    pos += size;
                } else {
                    throw bad("reserved block type");
                }
                if (last) break;
                // With a cap, output stops at the first block boundary at or past max, and the
                // declared-size check below is skipped.
                if (max >= 0 && op >= max) return Arrays.copyOf(out, op);
            }
            // Only a frame read through its last block has its total checked against the header.
            if (fcs >= 0 && op != fcs)
                throw bad("content is " + op + " bytes, the header says " + fcs);
            // The array is returned without copying when it is exactly full, as happens when
            // growth stopped at the declared size.
            return op == out.length ? out : Arrays.copyOf(out, op);
        }

        /**
         * Makes room for n more bytes at op. The buffer doubles, or grows further when n needs it,
         * but never past the declared size; example: a full 1 MiB buffer needing 200 KiB more,
         * with no declared size, grows to 2 MiB.
         */
        private void room(int n) throws IOException {
            if ((long) op + n <= out.length) return;
            if (fcs >= 0 && (long) op + n > fcs) throw bad("content larger than the header says");
            long size = Math.max((long) out.length * 2, (long) op + n);
            if (fcs >= 0) size = Math.min(size, fcs);
            if (size > Integer.MAX_VALUE - 16) throw bad("content too large to read into memory");
            out = Arrays.copyOf(out, (int) size);
        }

        /**
         * The literals section comes first, and where it ends the sequences section begins; both
         * read only up to end.
         */
        private void block(int start, int end) throws IOException {
            int p = literals(start, end);
            sequences(p, end);
        }

        /**
         * Fills lit and litLen from the literals section at src[start, end) and returns where that
         * section ends. Bits 0-1 of the first byte give the type: 0 raw, 1 RLE, 2 compressed with
         * a new tree, 3 compressed with the tree in huf.
         */
        private int literals(int start, int end) throws IOException {
            if (start >= end) throw bad("empty block");
            int byte0 = src[start] & 0xff;
            int type = byte0 & 3;
            int sizeFormat = (byte0 >> 2) & 3;
            int regenSize;
            int headerLen;
            if (type == 0 || type == 1) {
                // Raw or RLE literals carry the (regenerated) length, no compressed size.
                if ((sizeFormat & 1) == 0) {
                    // Size formats 0 and 2 use a 5-bit size in the top of the first byte; 0x28,
                    // for example, is raw literals of length 5. Format 1 adds a byte for 12 bits,
                    // and format 3 adds two bytes for 20 bits.
                    headerLen = 1;
                    regenSize = byte0 >> 3;
                } else if (sizeFormat == 1) {
                    headerLen = 2;
                    regenSize = (byte0 >> 4) + ((src[start + 1] & 0xff) << 4);
                } else {
                    headerLen = 3;
                    regenSize = (byte0 >> 4) + ((src[start + 1] & 0xff) << 4)
                        + ((src[start + 2] & 0xff) << 12);
                }
                if (regenSize > BLOCK_MAX) throw bad("literals too large");
                if (type == 0) {
                    if (start + headerLen + regenSize > end) throw bad("raw literals past the block");
                    System.arraycopy(src, start + headerLen, lit, 0, regenSize);
                    litLen = regenSize;
                    return start + headerLen + regenSize;
                }
                if (start + headerLen + 1 > end) throw bad("RLE literals past the block");
                // RLE literals take one input byte, repeated regenSize times.
                Arrays.fill(lit, 0, regenSize, src[start + headerLen]);
                litLen = regenSize;
                return start + headerLen + 1;
            }
            // Compressed (2) and treeless (3): lengths on three to five bytes, and
            // four streams when the size format says so.
            int compSize;
            // Size format 0 means a single Huffman stream, and formats 1 to 3 mean four streams.
            // Formats 0 and 1 share the 3-byte header with 10-bit sizes, format 2 uses 14 bits and
            // format 3 uses 18 bits, with the regenerated size first.
            boolean four = sizeFormat != 0;
            if (sizeFormat <= 1) {
                headerLen = 3;
                int v = (src[start] & 0xff) | ((src[start + 1] & 0xff) << 8)
                    | ((src[start + 2] & 0xff) << 16);
                regenSize = (v >> 4) & 0x3ff;
                compSize = (v >> 14) & 0x3ff;
            } else if (sizeFormat == 2) {
                headerLen = 4;
                long v = le32(src, start) & 0xffffffffL;
                regenSize = (int) ((v >> 4) & 0x3fff);
                compSize = (int) ((v >> 18) & 0x3fff);
            } else {
                headerLen = 5;
                long v = (le32(src, start) & 0xffffffffL) | ((src[start + 4] & 0xffL) << 32);
                regenSize = (int) ((v >> 4) & 0x3ffff);
                compSize = (int) ((v >> 22) & 0x3ffff);
            }
            if (regenSize > BLOCK_MAX) throw bad("literals too large");
            int p = start + headerLen;
            int litEnd = p + compSize;
            if (litEnd > end) throw bad("compressed literals past the block");
            // A new tree is read from the start of the compressed data and replaces the frame's
            // earlier one in huf; treeless literals decode with that earlier tree.
            if (type == 2) {
                int[] u = new int[1];
                huf = Huf.read(src, p, litEnd, u);
                p += u[0];
            } else if (huf == null) {
                throw bad("treeless literals without an earlier tree");
            }
            if (!four) {
                huf.stream(src, p, litEnd, lit, 0, regenSize);
            } else {
                // The jump table gives the byte sizes of the first three streams as 16-bit
                // little-endian values, and the fourth stream takes what is left up to litEnd.
                if (p + 6 > litEnd) throw bad("no jump table");
                int s1 = u16(p), s2 = u16(p + 2), s3 = u16(p + 4);
                p += 6;
                // The first three streams each produce segment bytes, a quarter rounded up, and
                // the fourth produces the remainder. Example: 10 literals give segment 3 and last
                // 1, while 1 literal would leave last at -2 and is refused.
                int segment = (regenSize + 3) / 4;
                int last = regenSize - 3 * segment;
                if (last < 0 || p + s1 + s2 + s3 > litEnd) throw bad("bad jump table");
                huf.stream(src, p, p + s1, lit, 0, segment);
                huf.stream(src, p + s1, p + s1 + s2, lit, segment, segment);
                huf.stream(src, p + s1 + s2, p + s1 + s2 + s3, lit, 2 * segment, segment);
                huf.stream(src, p + s1 + s2 + s3, litEnd, lit, 3 * segment, last);
            }
            litLen = regenSize;
            return litEnd;
        }

        private int u16(int p) {
            return (src[p] & 0xff) | ((src[p + 1] & 0xff) << 8);
        }

        /**
         * Each sequence copies llen literals from lit and then a match of mlen bytes from off
         * bytes back in out, and the literals left after the last sequence are appended. The three
         * repeat offsets in rep carry over into later blocks.
         */
        private void sequences(int start, int end) throws IOException {
            if (start >= end) throw bad("no sequences section");
            int p = start;
            int b = src[p++] & 0xff;
            int nseq;
            // The count is one byte under 128, two bytes holding 15 bits for a first byte of 128
            // to 254, or 255 followed by two bytes plus 0x7F00. Example: 0x81 0x10 gives 256 + 16
            // = 272 sequences.
            if (b < 128) {
                nseq = b;
            } else if (b < 255) {
                nseq = ((b - 128) << 8) + (src[p++] & 0xff);
            } else {
                nseq = (src[p] & 0xff) + ((src[p + 1] & 0xff) << 8) + 0x7f00;
                p += 2;
            }
            if (nseq == 0) {
                // No sequences: the whole literal section is the block.
                room(litLen);
                System.arraycopy(lit, 0, out, op, litLen);
                op += litLen;
                return;
            }
            if (p >= end) throw bad("no compression modes");
            // In the modes byte, bits 7-6 cover literal lengths, 5-4 offsets and 3-2 match
            // lengths, each 0 predefined, 1 RLE, 2 FSE description or 3 repeat. Their table data
            // follows in that order, and pos carries the read position through table.
            int modes = src[p++] & 0xff;
            if ((modes & 3) != 0) throw bad("reserved sequence mode bits");
            int[] pos = {p};
            ll = table(modes >> 6, pos, end, LL_DEF, 6, 35, 9, ll, "literal lengths");
            of = table((modes >> 4) & 3, pos, end, OF_DEF, 5, 31, 8, of, "offsets");
            ml = table((modes >> 2) & 3, pos, end, ML_DEF, 6, 52, 9, ml, "match lengths");

            // The rest of the block up to end is one backward bit stream holding the initial
            // states, the extra bits and the state updates.
            BackBits bb = new BackBits(src, pos[0], end);
            // Initial states are read in the order literal length, offset, match length.
            int sl = bb.read(ll.log);
            int so = bb.read(of.log);
            int sm = bb.read(ml.log);
            int lp = 0;
            for (int i = 0; i < nseq; i++) {
                int llc = ll.sym[sl];
                int ofc = of.sym[so];
                int mlc = ml.sym[sm];
                if (ofc > 31) throw bad("offset code " + ofc);
                // Extra bits are taken in the order offset, match length, literal length, and an
                // offset code c gives 2^c plus c bits.
                long ofv = (1L << ofc) + bb.read(ofc);
                int mlen = ML_BASE[mlc] + bb.read(ML_BITS[mlc]);
                int llen = LL_BASE[llc] + bb.read(LL_BITS[llc]);
                long off;
                // Values above 3 are new offsets shifted by 3 and pushed onto rep. Values 1 to 3
                // pick a repeat offset, shifted by one when the literal length is 0, and index 3
                // means rep[0] - 1.
                if (ofv > 3) {
                    off = ofv - 3;
                    rep[2] = rep[1];
                    rep[1] = rep[0];
                    rep[0] = (int) off;
                } else {
                    // Example: with rep at {1, 4, 8}, value 2 and a nonzero llen give idx 1,
                    // offset 4 and rep {4, 1, 8}. With llen 0, the same value gives idx 2, offset
                    // 8 and rep {8, 1, 4}.
                    int idx = (int) ofv - 1 + (llen == 0 ? 1 : 0);
                    if (idx == 0) {
                        off = rep[0];
                    } else {
                        if (idx == 3) {
                            off = rep[0] - 1L;
                        } else {
                            off = rep[idx];
                        }
                        if (idx != 1) rep[2] = rep[1];
                        rep[1] = rep[0];
                        rep[0] = (int) off;
                    }
                }
                // States advance in the order literal length, match length, offset, and the stream
                // holds no update after the last sequence.
                if (i + 1 < nseq) {
                    sl = ll.base[sl] + bb.read(ll.bits[sl]);
                    sm = ml.base[sm] + bb.read(ml.bits[sm]);
                    so = of.base[so] + bb.read(of.bits[so]);
                }

                // lp counts the literals used so far, and no sequence may take more than lit
                // holds.
                if (lp + llen > litLen) throw bad("sequence takes more literals than the block has");
                room(llen + mlen);
                System.arraycopy(lit, lp, out, op, llen);
                op += llen;
                lp += llen;
                // A match may reach back into any earlier output of this frame, including earlier
                // blocks, but not before its first byte.
                if (off <= 0 || off > op) throw bad("match offset " + off + " before the start");
                int from = (int) (op - off);
                // An overlapping match is copied byte by byte so that freshly written bytes feed
                // the copy: offset 1 with length 5 repeats the last byte five times.
                if (off >= mlen) {
                    System.arraycopy(out, from, out, op, mlen);
                    op += mlen;
                } else {
                    for (int k = 0; k < mlen; k++) out[op++] = out[from + k];
                }
            }
            // Every bit must be consumed, leaving p at exactly 0.
            if (bb.p != 0) throw bad("sequence stream not used up");
            int rest = litLen - lp;
            room(rest);
            System.arraycopy(lit, lp, out, op, rest);
            op += rest;
        }

        /**
         * Returns one field's table for its mode and moves pos[0] past any bytes read; maxSym and
         * maxLog bound RLE symbols and FSE descriptions.
         */
        private Fse table(int mode, int[] pos, int end, short[] def, int defLog,
                          int maxSym, int maxLog, Fse prev, String what) throws IOException {
            switch (mode) {
                case 0:
                    return Fse.build(def, def.length, defLog);
                case 1:
                    if (pos[0] >= end) throw bad(what + " RLE past the block");
                    int s = src[pos[0]++] & 0xff;
                    if (s > maxSym) throw bad(what + " RLE symbol " + s);
                    return Fse.rle(s);
                case 2: {
                    int[] u = new int[1];
                    Fse t = Fse.read(src, pos[0], end, maxSym, maxLog, u);
                    pos[0] += u[0];
                    return t;
                }
                default:
                    // Repeat mode reuses this field's table from an earlier block, whichever mode
                    // produced it.
                    if (prev == null) throw bad(what + " repeats a table there is not");
                    return prev;
            }
        }
    }
}

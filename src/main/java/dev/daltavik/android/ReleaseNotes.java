package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rendering of release notes: a small CommonMark subset (headings, paragraphs, bullet and numbered
 * lists, inline emphasis/code/links), parsed into structured blocks, or flattened to plain text.
 * Work is bounded by the input size, and anything unrecognized degrades to literal text.
 */
final class ReleaseNotes {
    private ReleaseNotes() {}

    /** Hard ceiling on how much of a body is rendered. */
    private static final int MAX = 20000;

    enum Kind { HEADING, PARAGRAPH, BULLET, NUMBER }
    enum Style { BOLD, ITALIC, CODE, LINK }

    /** A styled run within a block's text, [start,end) in characters. */
    static final class Span {
        final Style style; final int start, end;
        final String url; // LINK only
        Span(Style s, int a, int b, String u) { style = s; start = a; end = b; url = u; }
        @Override public String toString() { return style + "[" + start + "," + end + ")" + (url != null ? url : ""); }
    }

    static final class Block {
        final Kind kind;
        final int level; // list nesting depth (NUMBER/BULLET), heading level for HEADING
        final String label; // the marker text for numbered lists ("2.")
        final String text; // the block's character content with all markup removed
        final List<Span> spans;
        Block(Kind k, int level, String label, String text, List<Span> spans) {
            kind = k; this.level = level; this.label = label; this.text = text; this.spans = spans;
        }
    }

    // Closing hashes count only after a space, so a heading word such as "C#" keeps its hash.
    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*?)(?:\\s+#+|(?<=\\s)#+)?\\s*");
    private static final Pattern BULLET = Pattern.compile("(\\s*)[-*+]\\s+(.*)");
    private static final Pattern NUMBER = Pattern.compile("(\\s*)(\\d{1,9})([.)])\\s+(.*)");
    private static final Pattern RULE = Pattern.compile("\\s*([-*_])(\\s*\\1){2,}\\s*");

    /** Markdown to blocks. Empty or null input yields no blocks; a structureless one a paragraph. */
    static List<Block> parse(String md) {
        List<Block> out = new ArrayList<>();
        if (md == null) return out;
        // Cutting before any other step bounds every later pass. A construct cut in half just
        // stays literal text.
        String src = md.length() > MAX ? md.substring(0, MAX) : md;
        // normalize line ends and drop HTML comments (an unclosed one runs to the end)
        src = src.replace("\r\n", "\n").replace('\r', '\n').replaceAll("(?s)<!--.*?(-->|$)", "");
        Kind cur = null; // the open block's kind
        int depth = 0; String marker = null; StringBuilder body = null;
        for (String line : src.split("\n", -1)) {
            // Checked before BULLET, so "- - -" or "* * *" is a rule, not a list item. Either a
            // rule or a blank line closes the open block and adds no block of its own.
            if (line.trim().isEmpty() || RULE.matcher(line).matches()) { flush(out, cur, depth, marker, body); cur = null; body = null; continue; }
            Matcher m;
            // Up to three spaces of indent are allowed. Closing #s are stripped, so "## Fixes ##"
            // is a level-2 heading "Fixes". "#5" with no space is not a heading.
            if ((m = HEADING.matcher(line.trim())).matches() && indent(line) < 4) {
                flush(out, cur, depth, marker, body); cur = null; body = null;
                // Flushed at once, so a following plain line starts a new paragraph instead of
                // joining the heading.
                flush(out, Kind.HEADING, m.group(1).length(), null, new StringBuilder(m.group(2)));
            } else if ((m = BULLET.matcher(line)).matches()) {
                flush(out, cur, depth, marker, body);
                // Each item is its own block, and nesting comes only from indentation.
                cur = Kind.BULLET; depth = depth(m.group(1)); marker = null; body = new StringBuilder(m.group(2));
            } else if ((m = NUMBER.matcher(line)).matches()) {
                flush(out, cur, depth, marker, body);
                // The label keeps the source number and delimiter ("3)"), so lists are never
                // renumbered.
                cur = Kind.NUMBER; depth = depth(m.group(1)); marker = m.group(2) + m.group(3); body = new StringBuilder(m.group(4));
            } else if (body != null) {
                // This includes list items: a plain line right after an item joins that item.
                body.append(' ').append(line.trim()); // lazy continuation of the open block
            } else {
                cur = Kind.PARAGRAPH; depth = 0; marker = null; body = new StringBuilder(line.trim());
            }
        }
        flush(out, cur, depth, marker, body);
        return out;
    }

    private static int indent(String line) {
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') n++;
        return n;
    }

    private static int depth(String indent) {
        // A tab counts as four spaces and every two columns is one level. So "    - x" is level 2,
        // and ten spaces give 5, capped to 4.
        return Math.min(4, indent.replace("\t", "    ").length() / 2);
    }

    private static void flush(List<Block> out, Kind k, int depth, String marker, StringBuilder body) {
        if (k == null || body == null) return;
        StringBuilder text = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        inline(body.toString().trim(), text, spans);
        // A dropped image can leave blanks in front, which the trim below removes: the spans move
        // left with the text.
        String kept = text.toString().trim();
        int lead = text.indexOf(kept);
        spans.replaceAll(sp -> new Span(sp.style, Math.max(0, sp.start - lead),
                Math.min(kept.length(), sp.end - lead), sp.url));
        // Empty headings and paragraphs, such as one that held only an image, are dropped. Empty
        // list items stay so their marker still shows.
        if (kept.isEmpty() && k != Kind.BULLET && k != Kind.NUMBER) return;
        out.add(new Block(k, depth, marker, kept, spans));
    }

    // ---- Inline markup: emphasis, `code`, [links](url). Degrades to literal text on any mismatch. ----

    static void inline(String s, StringBuilder t, List<Span> spans) {
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // backslash escape
            if (c == '\\' && i + 1 < n && "\\`*_[]()#+-.!<>".indexOf(s.charAt(i + 1)) >= 0) { t.append(s.charAt(i + 1)); i += 2; continue; }
            // inline code run
            if (c == '`') {
                int run = run(s, i, '`');
                // The closer must be a backtick run of the same length, so "``a`b``" is the code
                // "a`b". Code content is never parsed for markup.
                int close = codeClose(s, i, run);
                if (close > 0) { int start = t.length(); t.append(s, i + run, close); spans.add(new Span(Style.CODE, start, t.length(), null)); i = close + run; continue; }
                t.append(s, i, i + run); i += run; continue; // unmatched backticks stay literal
            }
            // image ![alt](url): dropped entirely
            if (c == '!' && i + 1 < n && s.charAt(i + 1) == '[') {
                int[] lk = link(s, i + 1);
                // The alt text is dropped too. A malformed image falls through and leaves '!'
                // literal.
                if (lk != null) { i = lk[3]; continue; }
            }
            // link [text](url)
            if (c == '[') {
                int[] lk = link(s, i);
                if (lk != null) {
                    int start = t.length();
                    // Link text is parsed recursively, so it can hold emphasis. The LINK span
                    // covers the rendered text.
                    inline(s.substring(i + 1, lk[0]), t, spans);
                    spans.add(new Span(Style.LINK, start, t.length(), s.substring(lk[1], lk[2]).trim()));
                    i = lk[3]; continue;
                }
            }
            // emphasis: ** or __ (double), * or _ (single); never a mark adjoined by whitespace
            if ((c == '*' || c == '_') && i + 1 < n && s.charAt(i + 1) == c && opens(s, i, 2)) {
                int close = closing(s, i + 2, String.valueOf(c) + c);
                // close > i + 2 requires non-empty content, so "****" stays literal.
                if (close > i + 2) {
                    int start = t.length(); inline(s.substring(i + 2, close), t, spans);
                    spans.add(new Span(Style.BOLD, start, t.length(), null)); i = close + 2; continue;
                }
            }
            if ((c == '*' || c == '_') && opens(s, i, 1)) {
                int close = closing(s, i + 1, String.valueOf(c));
                if (close > i + 1) {
                    int start = t.length(); inline(s.substring(i + 1, close), t, spans);
                    spans.add(new Span(Style.ITALIC, start, t.length(), null)); i = close + 1; continue;
                }
            }
            t.append(c); i++;
        }
    }

    private static int run(String s, int i, char c) {
        int n = i; while (n < s.length() && s.charAt(n) == c) n++; return n - i;
    }

    /** Where the backtick run of the same length as the run of len at i starts, or -1. */
    private static int codeClose(String s, int i, int len) {
        String fence = s.substring(i, i + len);
        int close = s.indexOf(fence, i + len), n;
        while (close > 0 && (n = run(s, close, '`')) != len) close = s.indexOf(fence, close + n);
        return close;
    }

    /** Whether a marker run of len at i is followed by a non-space and sits at a word boundary. */
    private static boolean opens(String s, int i, int len) {
        return i + len < s.length() && !Character.isWhitespace(s.charAt(i + len))
            && (s.charAt(i) != '_' || i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)));
    }

    /** The index of the closing delimiter, or -1 when the run never closes (left literal). */
    private static int closing(String s, int from, String delim) {
        char dc = delim.charAt(0);
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') { i++; continue; }
            if (c == '`') { // skip inline code spans so their contents cannot close emphasis
                int run = run(s, i, '`');
                int close = codeClose(s, i, run);
                if (close > 0) { i = close + run - 1; continue; }
            }
            // from is always past an opening mark, so i - 1 is a valid index. A mark right after
            // whitespace does not close.
            if (s.startsWith(delim, i) && !Character.isWhitespace(s.charAt(i - 1))) {
                int after = i + delim.length();
                // A doubled mark is stepped over as a whole, so in "*a**b**c*" the single mark
                // closes at the last "*".
                if (delim.length() == 1 && after < s.length() && s.charAt(after) == dc) { i = after; continue; }
                // An underscore followed by a letter or digit is inside a word and does not close.
                if (dc == '_' && after < s.length() && Character.isLetterOrDigit(s.charAt(after))) continue;
                return i;
            }
        }
        return -1;
    }

    /** {closingBracket, urlStart, urlEnd, endIndex} for [..](..) at i, else null. */
    private static int[] link(String s, int i) {
        int depth = 0, j = i;
        for (; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') { j++; continue; }
            if (c == '[') depth++;
            else if (c == ']' && --depth == 0) break;
        }
        // When the brackets never balance, j ends at the string's end and this returns null.
        if (j + 1 >= s.length() || s.charAt(j + 1) != '(') return null;
        // The URL runs to the first ')' after the '('.
        int close = s.indexOf(')', j + 2);
        if (close < 0) return null;
        // strip an optional title: (url "title")
        int urlEnd = close, q = s.indexOf(" \"", j + 2);
        // A ` "` before that ')' ends the URL, which drops the title of (url "title").
        if (q > 0 && q < close) urlEnd = q;
        return new int[]{j, j + 2, urlEnd, close + 1};
    }

    /** Blocks rendered to plain text, one line per block. */
    static String plain(List<Block> blocks) {
        StringBuilder sb = new StringBuilder();
        for (Block b : blocks) {
            if (sb.length() > 0) sb.append('\n');
            // Two spaces per level. Headings and paragraphs get no prefix, and all spans are
            // dropped.
            if (b.kind == Kind.BULLET || b.kind == Kind.NUMBER) sb.append("  ".repeat(b.level)).append(b.kind == Kind.BULLET ? "• " : b.label + " ");
            sb.append(b.text);
        }
        return sb.toString();
    }
}

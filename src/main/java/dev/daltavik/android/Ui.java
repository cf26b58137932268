/*
 * Factory methods that build every widget in code with one look. Sizes go through dp(), colours
 * through col(), and shapes through round(), wrapped in ripple() for touch feedback. Kind picks a
 * button's fill via bg(), which returns a colour int, and its ink via fg(), which returns a colour
 * resource, so the two are passed on differently. page() makes the scrolling column a page fills,
 * and headers, cards, rows, text styles and buttons are then appended, usually through add() for
 * the top margin. Action and Setting are composite rows that keep their child views, so callers
 * can later change text, icon, value or switch.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** The views every page is built from. Pages are made in code; sizes are in dp, colours come
 *  from R.color.bn_*. */
final class Ui {
    private Ui() {}

    /** How a button looks: filled, tinted, text only, soft, or dangerous. */
    enum Kind { PRIMARY, TONAL, QUIET, SOFT, DANGER }

    /**
     * Multiplies by the screen density and rounds to whole pixels: 16 dp at density 2.75 gives 44
     * px.
     */
    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Turns a colour resource into the ARGB int that round() and setTextColor need. text(), icon()
     * and inner() take resources and call this themselves.
     */
    static int col(Context c, int colorRes) {
        return c.getColor(colorRes);
    }

    /** A scrolling column, centred and at most maxWidthDp wide, added to parent after its
     *  background (child 0). The caller fills the returned column. */
    static LinearLayout page(Context c, FrameLayout parent, int maxWidthDp) {
        int max = dp(c, maxWidthDp);
        ScrollView scroll = new ScrollView(c);
        // Stretches the column to at least the screen's height when its content is shorter.
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(c) {
            @Override protected void onMeasure(int w, int h) {
                // Wide screens keep a readable column instead of stretched cards.
                if (MeasureSpec.getSize(w) > max)
                    w = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
                super.onMeasure(w, h);
            }
        };
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 24));
        scroll.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // addView appends, so parent must already hold the background for the scroll to sit above
        // it.
        parent.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return col;
    }

    static View header(Context c, View lead, String title, String subtitle) {
        return header(c, lead, title, subtitle, null);
    }

    /** The page's top row: a leading badge or back button, the title with an optional
     *  subtitle, and an optional trailing button. */
    static View header(Context c, View lead, String title, String subtitle, View trailing) {
        LinearLayout row = row(c);
        if (lead != null) row.addView(lead);
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        // The side padding keeps the title clear of the lead view and the trailing button.
        texts.setPadding(dp(c, 12), 0, dp(c, 8), 0);
        // Marked as a heading so screen readers can jump to it; heading() and section() do the
        // same.
        TextView t = text(c, title, 22, R.color.bn_text, 800);
        t.setAccessibilityHeading(true);
        texts.addView(t);
        if (subtitle != null) texts.addView(small(c, subtitle));
        // The zero-width weighted texts take all the width left over, which pushes trailing to the
        // row's end.
        row.addView(texts, weight());
        if (trailing != null) row.addView(trailing);
        return row;
    }

    static View badge(Context c, int sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(R.drawable.ic_launcher_badge);
        // The badge is decorative, so screen readers skip it.
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    static View back(Context c, View.OnClickListener onClick) {
        return iconButton(c, R.drawable.ic_back, "Back", Kind.QUIET, onClick);
    }

    static View iconButton(Context c, int iconRes, String description, Kind kind,
                           View.OnClickListener onClick) {
        ImageView v = new ImageView(c);
        v.setImageDrawable(icon(c, iconRes, fg(kind)));
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setContentDescription(description);
        // A 999 dp radius far exceeds the 44 dp side, so the shape is fully rounded. QUIET's fill
        // is transparent, so only the press ripple shows.
        v.setBackground(ripple(c, round(bg(c, kind), dp(c, 999), 0, 0)));
        v.setOnClickListener(onClick);
        // It sets its own 44 dp square LinearLayout params, so a LinearLayout parent can add it
        // without any.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));
        return v;
    }

    /** The overflow button; it carries its LinearLayout.LayoutParams. */
    static View more(Context c, String description, View.OnClickListener onClick) {
        return iconButton(c, R.drawable.ic_more, description, Kind.QUIET, onClick);
    }

    static LinearLayout card(Context c) {
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        v.setBackground(round(col(c, R.color.bn_card), dp(c, 20),
                col(c, R.color.bn_card_stroke), dp(c, 1)));
        return v;
    }

    /** A card of Setting rows: the rows bring their own padding. */
    static LinearLayout listCard(Context c) {
        LinearLayout v = card(c);
        // Side padding is dropped so each Setting row's ripple spans the card's full width; 4 dp
        // above and below keeps the first and last rows off the rounded corners.
        v.setPadding(0, dp(c, 4), 0, dp(c, 4));
        return v;
    }

    static LinearLayout inner(Context c, int colorRes) {
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // A stroke width of 0 makes round() skip the outline, so inner boxes are flat tinted
        // panels.
        v.setBackground(round(col(c, colorRes), dp(c, 14), 0, 0));
        return v;
    }

    static LinearLayout row(Context c) {
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.HORIZONTAL);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    static TextView heading(Context c, String s) {
        TextView t = text(c, s, 18, R.color.bn_text, 700);
        t.setAccessibilityHeading(true);
        return t;
    }

    static TextView body(Context c, String s) {
        return text(c, s, 15, R.color.bn_text, 400);
    }

    static TextView small(Context c, String s) {
        return text(c, s, 13, R.color.bn_text_2, 400);
    }

    static TextView section(Context c, String s) {
        TextView t = text(c, s, 14, R.color.bn_text_2, 700);
        t.setPadding(dp(c, 4), 0, dp(c, 4), 0);
        t.setAccessibilityHeading(true);
        return t;
    }

    static TextView chip(Context c, String s) {
        TextView t = text(c, s, 12, R.color.bn_on_banana, 600);
        t.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        // The 999 dp radius makes a pill behind the short label.
        t.setBackground(round(col(c, R.color.bn_tint), dp(c, 999), 0, 0));
        return t;
    }

    static TextView text(Context c, CharSequence s, int sizeSp, int colorRes, int fontWeight) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(col(c, colorRes));
        // The weight is a CSS-style value (400 is regular, 800 extra bold), and setTextSize takes
        // sp.
        t.setTypeface(Typeface.create(Typeface.DEFAULT, fontWeight, false));
        return t;
    }

    static TextView status(Context c, String s, int colorRes) {
        TextView t = text(c, s, 13, colorRes, 600);
        // The text is set twice: text() writes s, and status() then overwrites it with the dotted
        // form, so a new line and a restyled one look the same.
        status(t, s, colorRes);
        return t;
    }

    /** Restyles a status line: its text and colour, with a dot of that colour before it. */
    static void status(TextView t, String s, int colorRes) {
        // This overload updates an existing line in place and takes the context from the view.
        t.setText("\u25CF " + s);
        t.setTextColor(col(t.getContext(), colorRes));
    }

    /** A warning chip that explains itself in a dialog when tapped. */
    static TextView warnChip(Context c, String chip, String dialogTitle, String dialogText) {
        TextView t = chip(c, "\u26A0 " + chip);
        // Replaces the chip's plain tint with the warning tint and a 1 dp outline.
        t.setBackground(round(col(c, R.color.bn_warn_tint), dp(c, 999),
                col(c, R.color.bn_banana_deep), dp(c, 1)));
        // Each tap builds a fresh dialog, and OK only dismisses it.
        t.setOnClickListener(v -> new AlertDialog.Builder(c).setTitle(dialogTitle)
                .setMessage(dialogText).setPositiveButton("OK", null).show());
        return t;
    }

    static Button button(Context c, String s, Kind kind, View.OnClickListener onClick) {
        Button b = new Button(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        // The first matching state set wins: a disabled button takes bn_text_2, and the empty set
        // catches every other state with the kind's ink.
        b.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {col(c, R.color.bn_text_2), col(c, fg(kind))}));
        // Replacing the default background also drops its padding, hence the explicit side padding
        // and minimum height.
        b.setBackground(ripple(c, round(bg(c, kind), dp(c, 999), 0, 0)));
        b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        // TextView and View each keep their own minimum height, so both are set for 44 dp to hold.
        b.setMinHeight(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        // Removes the platform button's press elevation so it stays as flat as the other shapes.
        b.setStateListAnimator(null);
        b.setOnClickListener(onClick);
        return b;
    }

    static Action action(Context c, int iconRes, String s, Kind kind, View.OnClickListener onClick) {
        // The kind must reach the constructor before setIcon, because the icon is tinted with
        // fg(kind).
        Action a = new Action(c, kind);
        a.setIcon(iconRes);
        a.setText(s);
        a.setOnClickListener(onClick);
        return a;
    }

    /** Two views side by side with equal widths. */
    static View pair(Context c, View a, View b) {
        LinearLayout row = row(c);
        row.addView(a, weight());
        LinearLayout.LayoutParams lp = weight();
        // The gap goes on the second view only, so the two halves stay equal and touch neither
        // edge.
        lp.leftMargin = dp(c, 10);
        row.addView(b, lp);
        return row;
    }

    /** A game's tile: its initial on a colour that its name picks. */
    static View tile(Context c, String name, int sizeDp) {
        int[] fills = {R.color.bn_banana, R.color.bn_leaf, R.color.bn_accent, R.color.bn_banana_deep};
        int[] inks = {R.color.bn_on_banana, R.color.bn_on_leaf, R.color.bn_on_leaf, R.color.bn_on_banana};
        // floorMod keeps the index in 0..3 even for a negative hash, so a hash of -5 picks index
        // 3. String.hashCode is fixed for a given text, so a game keeps its colour across runs.
        int i = Math.floorMod(name.hashCode(), fills.length);
        // Taking one code point keeps a name that starts with a surrogate pair whole; an empty
        // name shows "?".
        String initial = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1));
        // The initial's size is two-fifths of the tile size in sp, with integer division, so a 48
        // dp tile gets 19 sp.
        TextView t = text(c, initial.toUpperCase(), sizeDp * 2 / 5, inks[i], 800);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(col(c, fills[i]), dp(c, 14), 0, 0));
        t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return t;
    }

    static View divider(Context c) {
        // The divider has no size of its own; the caller sets its height through the params it is
        // added with.
        View v = new View(c);
        v.setBackgroundColor(col(c, R.color.bn_card_stroke));
        return v;
    }

    static ProgressBar progress(Context c) {
        ProgressBar p = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // Determinate, so callers set the maximum and the progress as work advances.
        p.setIndeterminate(false);
        p.setProgressTintList(ColorStateList.valueOf(col(c, R.color.bn_banana_deep)));
        return p;
    }

    static <T extends View> T add(LinearLayout parent, T v, int topDp) {
        return add(parent, v, topDp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Adds v with a top margin of topDp; a top of 0 stays 0, so MainActivity.fixGap can fill it. */
    static <T extends View> T add(LinearLayout parent, T v, int topDp, LinearLayout.LayoutParams lp) {
        // The margin is written into lp, so each view needs its own params object.
        lp.topMargin = dp(parent.getContext(), topDp);
        parent.addView(v, lp);
        return v;
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A zero width with weight 1 shares the leftover width equally among siblings that use it, as
     * in pair().
     */
    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    static Drawable icon(Context c, int drawableRes, int colorRes) {
        // mutate() gives this drawable its own state, so the tint does not reach other uses of the
        // same resource.
        Drawable d = c.getDrawable(drawableRes).mutate();
        d.setTint(col(c, colorRes));
        return d;
    }

    /**
     * fill and stroke are colour ints, not resources; a strokePx of 0 or less leaves the shape
     * without an outline.
     */
    static Drawable round(int fill, int radiusPx, int stroke, int strokePx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radiusPx);
        if (strokePx > 0) d.setStroke(strokePx, stroke);
        return d;
    }

    static Drawable ripple(Context c, Drawable content) {
        // The ripple takes the card stroke colour and is given no separate mask layer.
        return new RippleDrawable(ColorStateList.valueOf(col(c, R.color.bn_card_stroke)), content, null);
    }

    /** A dialog around content; callers chain buttons and show(). */
    static AlertDialog.Builder sheet(Context c, String title, View content) {
        ScrollView scroll = new ScrollView(c);
        int p = dp(c, 20);
        // The padding overwrites any padding content had. content must have no parent yet, or
        // addView throws.
        content.setPadding(p, dp(c, 8), p, dp(c, 8));
        scroll.addView(content);
        return new AlertDialog.Builder(c).setTitle(title).setView(scroll);
    }

    /** A confirmation whose confirm button shows as dangerous; Cancel does nothing. */
    static void confirmDanger(Context c, String title, CharSequence message, String confirmLabel,
                              Runnable onConfirm) {
        AlertDialog d = new AlertDialog.Builder(c).setTitle(title).setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(confirmLabel, (x, w) -> onConfirm.run())
                .show();
        // getButton returns the button only after show() has built the dialog, so the colour is
        // applied afterwards.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(col(c, R.color.bn_danger));
    }

    private static int bg(Context c, Kind k) {
        switch (k) {
            case PRIMARY: return col(c, R.color.bn_banana);
            case TONAL: return col(c, R.color.bn_tint);
            case SOFT: return col(c, R.color.bn_warn_tint);
            case DANGER: return col(c, R.color.bn_danger_tint);
            // QUIET, and any kind not listed, gets a transparent fill.
            default: return Color.TRANSPARENT;
        }
    }

    private static int fg(Kind k) {
        switch (k) {
            case PRIMARY: return R.color.bn_on_banana;
            case QUIET: return R.color.bn_accent;
            case DANGER: return R.color.bn_danger;
            // TONAL and SOFT use the normal text colour.
            default: return R.color.bn_text;
        }
    }

    /** A wide button with an icon before its text. */
    static final class Action extends LinearLayout {
        private final ImageView image;
        private final TextView label;
        /**
         * Kept so that setIcon can tint icons set after construction.
         */
        private final Kind kind;

        Action(Context c, Kind kind) {
            super(c);
            this.kind = kind;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            setMinimumHeight(dp(c, 52));
            setPadding(dp(c, 18), 0, dp(c, 18), 0);
            setBackground(ripple(c, round(bg(c, kind), dp(c, 999), 0, 0)));
            image = new ImageView(c);
            image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(image, new LayoutParams(dp(c, 20), dp(c, 20)));
            label = text(c, "", 16, fg(kind), 700);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(c, 8);
            addView(label, lp);
        }

        void setText(CharSequence s) {
            label.setText(s);
            // The icon is hidden from screen readers and the whole row is what gets clicked, so
            // the container carries the label as its description.
            setContentDescription(s);
        }

        void setIcon(int drawableRes) {
            image.setImageDrawable(icon(getContext(), drawableRes, fg(kind)));
        }

        @Override public void setEnabled(boolean on) {
            super.setEnabled(on);
            // A disabled action is greyed out, not hidden.
            setAlpha(on ? 1f : 0.45f);
        }
    }

    /** One row of a settings list: an emoji, a title, an optional value line and a trailing
     *  chevron or switch. */
    static final class Setting {
        final View view;
        /**
         * Null until toggle() is called; callers read or change the switch through it.
         */
        CompoundButton toggle;
        private final LinearLayout row, texts;
        private TextView value;

        Setting(Context c, String emoji, String title, View.OnClickListener onClick) {
            row = row(c);
            row.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
            row.setMinimumHeight(dp(c, 56));
            TextView e = text(c, emoji, 20, R.color.bn_text, 400);
            e.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(e, new LinearLayout.LayoutParams(dp(c, 36),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(c, title, 16, R.color.bn_text, 600));
            row.addView(texts, weight());
            if (onClick != null) {
                row.setOnClickListener(onClick);
                // A bare GradientDrawable gives the ripple a layer to draw over; rows without
                // onClick get no background at all.
                row.setBackground(ripple(c, new GradientDrawable()));
            }
            view = row;
        }

        Setting value(String s) {
            // The first call adds the value line under the title; later calls only change its
            // text, so a row never gets two.
            if (value == null) {
                value = small(view.getContext(), s);
                texts.addView(value);
            }
            value.setText(s);
            return this;
        }

        /**
         * The chevron is appended after whatever the row already ends with, so calling this and
         * toggle() adds both.
         */
        Setting chevron(Context c) {
            ImageView v = new ImageView(c);
            v.setImageDrawable(icon(c, R.drawable.ic_chevron, R.color.bn_text_2));
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(v, new LinearLayout.LayoutParams(dp(c, 20), dp(c, 20)));
            return this;
        }

        Setting toggle(Context c, boolean checked, CompoundButton.OnCheckedChangeListener l) {
            Switch s = new Switch(c);
            s.setChecked(checked);
            s.setOnCheckedChangeListener(l);
            toggle = s;
            row.addView(s, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A row with no action of its own flips its switch.
            if (!row.hasOnClickListeners()) row.setOnClickListener(v -> s.toggle());
            return this;
        }
    }
}

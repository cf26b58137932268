/*
 * Runs the app's main screen, which holds a home page of game cards and a settings page; build()
 * redraws either page in place over one background view, and settingsPage chooses which page it
 * draws. Games come in from folder and document pickers, intent extras and a frontend path.
 * gamePicked and addAll sort each candidate on a worker thread into a Pick record, then added()
 * runs either the one-game asking flow or a batch summary, and add() does the final checks before
 * Game.put stores the entry. Each home card is checked on its own thread by check(), which posts
 * its status, notes and a possible Prepare action back to the UI thread. launch() checks access,
 * profile, running jobs and pack state before start() hands the paths to GameActivity, and
 * pendingGame/pendingId carry a game across the pack-folder picker into onActivityResult.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * One activity holds both pages, and the settingsPage flag survives recreation through the
 * saved-state bundle under the key "settings".
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult offers each result to other
     * handlers (Ondevice, PackUi, Folders, SaveUi) before it matches these codes itself.
     */
    private static final int PICK_GAME = 1;
    private static final int PICK_PACK = 2;
    private static final int PICK_DLL = 3;
    private static final int PICK_DRIVER = 4;
    private static final int PICK_NUP = 5;

    /**
     * In-memory copy of the stored list that refresh() refills; onResume compares its size with a
     * fresh load to decide whether to redraw.
     */
    private final List<Game> games = new ArrayList<>();
    /**
     * The home page's card container; it is null on the settings page, and refresh() and onResume
     * use that null as the page test.
     */
    private LinearLayout gameBox;
    /**
     * Null on the settings page; onResumeViews hides the card once all-files access is granted.
     */
    private View accessCard;
    private BananaBackgroundView bananas;
    /**
     * The game waiting for a pack folder, together with pendingId; they are set before a PICK_PACK
     * pick starts and read when its result arrives.
     */
    private File pendingGame;
    private String pendingId;
    /**
     * The last folder returned for PICK_PACK; addWithPack remembers a pack as the title's picked
     * pack only when it is this exact folder.
     */
    private File pendingPackPick;
    /**
     * Settings rows whose values refreshSettings rewrites; overlayRow also works as the "settings
     * page is built" flag, because buildHome sets it to null.
     */
    private Ui.Setting updateRow, overlayRow, resRow, capRow, lsfgRow, gpuRow;
    /**
     * Set once per activity instance, so the background list merge in refresh() starts at most
     * once.
     */
    private boolean merged;
    /**
     * True between onResume and onPause; page switches and configuration changes restart views and
     * the session only while it is set.
     */
    private boolean resumed;
    private boolean settingsPage;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The page is restored before build() runs, so a recreated activity comes back on the page
        // it left.
        if (saved != null) settingsPage = saved.getBoolean("settings");
        FrameLayout frame = new FrameLayout(this);
        // The background view is the frame's first child; build() keeps child 0 and removes the
        // rest, so this view has to be added before build() is called.
        bananas = new BananaBackgroundView(this);
        frame.addView(bananas, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        build();
        // Extras are acted on only on a fresh start: after recreation the bundle is not null, so
        // the same game intent is not handled twice, and onNewIntent handles later intents.
        if (saved == null) fromIntent(getIntent());
        Updater.onStart(this);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("settings", settingsPage);
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Rebuild the page for the new configuration instead of recreating
        // the activity.
        build();
        // After the rebuild the new views need onResumeViews for access-card visibility and row
        // values; the session resumes only on the home page, as it does in onResume.
        if (resumed) { onResumeViews(); if (!settingsPage) Ondevice.resume(this); }
    }

    /** Home and settings are two pages of one activity: switching rebuilds
        the page; the on-device session pauses while settings shows and
        resumes on the way back home. */
    private void page(boolean settings) {
        // Already on the requested page: nothing is rebuilt and the session is not paused or
        // resumed a second time.
        if (settingsPage == settings) return;
        settingsPage = settings;
        // Pausing happens whether or not the activity is resumed, while resuming on the way back
        // waits for resumed, the same as onResume.
        if (settings) Ondevice.pause(this);
        build();
        if (resumed) { onResumeViews(); if (!settings) Ondevice.resume(this); }
    }

    @Override public void onBackPressed() {
        // Back on the settings page returns to home instead of leaving the activity.
        if (settingsPage) { page(false); return; }
        super.onBackPressed();
    }

    private void build() {
        // Rebuild the page in place: everything but the background goes.
        FrameLayout frame = (FrameLayout) bananas.getParent();
        while (frame.getChildCount() > 1) frame.removeViewAt(1);
        LinearLayout content = Ui.page(this, frame, 640);
        if (settingsPage) buildSettings(content);
        else buildHome(content);
    }

    private void buildHome(LinearLayout content) {
        overlayRow = null;   // no settings rows on this page
        content.addView(Ui.header(this, Ui.badge(this, 44), "Banana Native",
                Prefs.buildId(), Ui.iconButton(this, R.drawable.ic_settings,
                "Settings", Ui.Kind.TONAL, v -> page(true))));
        // Kept in a field so that onResumeViews can show or hide the card as access changes.
        accessCard = accessCard();
        Ui.add(content, accessCard, 16);
        // On-device controls go here: below the access card, above the
        // list of games.
        Ondevice.attach(this, content, content.getChildCount());
        // Runs after Ondevice.attach, so any views attach inserted also get the 12dp gap unless
        // they already carry a top margin.
        fixGap(content, 12);
        gameBox = new LinearLayout(this);
        gameBox.setOrientation(LinearLayout.VERTICAL);
        Ui.add(content, gameBox, 16);
        // refresh() fills both games and gameBox; it needs gameBox set here, otherwise it returns
        // after loading the list.
        refresh();
    }

    /** Gives every child after the first that has no top margin a top
        margin of gapDp. LayoutParams that are not LinearLayout's are left
        alone. */
    private void fixGap(LinearLayout col, int gapDp) {
        // Starting at index 1 leaves the first child flush with the top of the column.
        for (int i = 1; i < col.getChildCount(); i++) {
            View v = col.getChildAt(i);
            ViewGroup.LayoutParams p = v.getLayoutParams();
            if (!(p instanceof LinearLayout.LayoutParams)) continue;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p;
            if (lp.topMargin == 0) lp.topMargin = dp(gapDp);
        }
    }

    private View accessCard() {
        LinearLayout c = Ui.card(this);
        c.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20),
                Ui.col(this, R.color.bn_banana_deep), dp(1)));
        c.addView(Ui.heading(this, "Allow file access"));
        Ui.add(c, Ui.body(this, "Needed to read your game dump."), 4);
        Ui.add(c, Ui.button(this, "Allow", Ui.Kind.PRIMARY,
                v -> openAccessSettings()), 14, Ui.wrap());
        return c;
    }

    private void buildSettings(LinearLayout content) {
        // Both home-only fields are cleared so that refresh() and onResumeViews treat this as the
        // settings page and skip them.
        accessCard = null;
        gameBox = null;
        content.addView(Ui.header(this, Ui.back(this, v -> page(false)),
                "Settings", null));
        Ui.add(content, Ui.section(this, "Updates"), 16);
        LinearLayout upd = group(content);
        updateRow = new Ui.Setting(this, "\uD83D\uDD04", "Check for updates",
                v -> Updater.checkNow(this)).chevron(this);
        upd.addView(updateRow.view);
        Ui.add(content, Ui.section(this, "Game defaults"), 24);
        LinearLayout play = group(content);
        overlayRow = new Ui.Setting(this, "\uD83D\uDC40", "Overlay",
                v -> overlayItems())
                .toggle(this, Prefs.overlay(this), (b, on) -> {
                    Prefs.overlay(this, on);
                    refreshSettings();
                });
        play.addView(overlayRow.view);
        resRow = new Ui.Setting(this, "\uD83D\uDDBC\uFE0F", "Resolution",
                v -> gameRes()).chevron(this);
        play.addView(resRow.view);
        // Hidden where no profile takes a resolution: a control that does
        // nothing is worse than an absent one.
        if (!Profile.anyResolution()) resRow.view.setVisibility(View.GONE);
        capRow = new Ui.Setting(this, "\u23F1\uFE0F", "Frame rate cap",
                v -> fpsCap()).chevron(this);
        play.addView(capRow.view);
        lsfgRow = new Ui.Setting(this, "\u2728", "Frame generation",
                v -> frameGen()).chevron(this);
        play.addView(lsfgRow.view);
        TextView hint = Ui.small(this,
                "A game's own settings (\u22EF on its card) override these.");
        hint.setPadding(dp(4), 0, dp(4), 0);
        Ui.add(content, hint, 8);
        // GPU driver sits next to the other device-wide settings.
        Ui.add(content, Ui.section(this, "System"), 24);
        LinearLayout sys = group(content);
        // The driver picker is started under PICK_DRIVER, and onActivityResult hands its URI to
        // GpuDriver.picked.
        gpuRow = new Ui.Setting(this, "\uD83C\uDFAE", "GPU driver",
                v -> GpuDriver.dialog(this, PICK_DRIVER)).chevron(this);
        sys.addView(gpuRow.view);
        sys.addView(new Ui.Setting(this, "\uD83D\uDCC1", "Folders",
                v -> Folders.dialog(this))
                .value("Game, pack and save folders").chevron(this).view);
        Ui.add(content, Ui.section(this, "Help"), 24);
        LinearLayout help = group(content);
        // Started for a result: when the readiness check returns FIX_DRIVER, onActivityResult
        // opens the GPU driver picker.
        help.addView(new Ui.Setting(this, "\uD83D\uDCCB", "Readiness check",
                v -> startActivityForResult(
                        new Intent(this, ReadinessActivity.class), ReadinessActivity.REQUEST))
                .value("Can this phone run your games?").chevron(this).view);
        help.addView(new Ui.Setting(this, "\uD83E\uDDEA", "Graphics self-test",
                v -> startActivity(new Intent(this, SelftestActivity.class)))
                .value("Needs no game").chevron(this).view);
        help.addView(new Ui.Setting(this, "\uD83D\uDCE8", "Share log",
                v -> shareLog()).value("The newest log").chevron(this).view);
        // "About" carries the facts a support request needs: the exact
        // build and the list of supported title IDs, both selectable.
        Ui.add(content, Ui.section(this, "About"), 24);
        LinearLayout about = Ui.add(content, Ui.card(this), 8);
        TextView tag = Ui.chip(this, Prefs.buildTag(this));
        tag.setTextIsSelectable(true);
        about.addView(tag, Ui.wrap());
        // Builds a comma-separated list of title IDs in Profile.all() order; the separator is
        // added only before the second and later IDs.
        StringBuilder ids = new StringBuilder();
        for (Profile p : Profile.all()) {
            if (ids.length() != 0) ids.append(", ");
            ids.append(p.titleId);
        }
        TextView t = Ui.small(this, "Title IDs: " + ids
                + "\nBased on daltavik by sample-dev. LSFG from Eden (GPL-3.0).");
        t.setTextIsSelectable(true);
        Ui.add(about, t, 10);
        // Fills the row values at once; overlayRow was just set, so refreshSettings does not
        // return early.
        refreshSettings();
    }

    private LinearLayout group(LinearLayout content) {
        return Ui.add(content, Ui.listCard(this), 8);
    }

    private void refreshSettings() {
        // overlayRow is null only while the home page is built, so this is the settings-page test;
        // the other rows are always set together with it.
        if (overlayRow == null) return;
        updateRow.value("Banana Native " + Updater.version(this)
                + (Updater.available(this) ? "" : " \u00B7 release app only"));
        boolean ov = Prefs.overlay(this);
        // Set only on a mismatch, so a refresh that finds the switch already right calls no
        // listener.
        if (overlayRow.toggle.isChecked() != ov) overlayRow.toggle.setChecked(ov);
        int n = 0;
        // Counts the enabled overlay items, keyed by the first string of each ITEMS entry; with
        // the overlay on, 3 enabled of 8 entries reads "On · 3 of 8 items".
        for (String[] i : Overlay.ITEMS) if (Prefs.overlayItem(this, i[0])) n++;
        overlayRow.value(ov ? "On \u00B7 " + n + " of " + Overlay.ITEMS.length + " items" : "Off");
        resRow.value(resLabel());
        capRow.value(capLabel(Prefs.fpsCap(this)));
        // Frame generation reads "Off", or for example "On · 2x", with a missing-file note added
        // when Lsfg.find returns null.
        lsfgRow.value(Lsfg.on(this) ? "On \u00B7 " + Lsfg.multiplier(this) + "x"
                + (Lsfg.find(this) == null ? " \u00B7 Lossless.dll missing" : "") : "Off");
        // The row tells you WHICH driver stands before you open the picker.
        GpuDriver.Info d = GpuDriver.selected(this);
        // A null selection shows as "System".
        gpuRow.value(d == null ? "System" : d.label());
    }

    // The rows are not observed live, so values that can change in another
    // activity (the GPU driver picker, the update row) are refreshed when
    // the window gets focus back.
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Runs on every focus gain, including when a dialog closes; off the settings page
        // refreshSettings returns at once.
        if (focus) refreshSettings();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Extras delivered to the running activity go through the same handler that onCreate uses.
        fromIntent(i);
    }

    private void fromIntent(Intent i) {
        // Game intents belong to the home page: leave settings first.
        if (settingsPage && (i.hasExtra("game") || i.hasExtra("add_game")
                || i.hasExtra("ondevice_dump") || i.hasExtra("ondevice_pause")))
            page(false);
        // The other handlers go first, before any of the returns below.
        Ondevice.fromIntent(this, i);
        GpuDriver.fromIntent(this, i);
        PackUi.fromIntent(this, i);
        // A frontend path takes precedence over add_game, and add_game over game; only one of the
        // three is acted on per intent.
        String fg = i.getStringExtra("frontend_game");
        if (fg != null) {
            fromFrontend(new File(fg));
            return;
        }
        String ag = i.getStringExtra("add_game");
        if (ag != null) {
            // Without access, needAccess shows its dialog and this path is dropped; it is not
            // retried once access is granted.
            if (!needAccess()) gamePicked(new File(ag));
            return;
        }
        String game = i.getStringExtra("game");
        if (game == null) return;
        File inDir = new File(game);
        String id;
        try {
            // The title ID is read from the game itself; a read failure is shown with its own
            // message and stops the add.
            id = Pack.titleIdOf(inDir);
        } catch (IOException e) {
            error(e.getMessage());
            return;
        }
        String p = i.getStringExtra("pack");
        // An explicit pack extra wins; otherwise Folders.packFor searches using the game folder
        // and ID, and null means nothing was found.
        File packDir = p != null ? new File(p)
                : Folders.packFor(this, inDir, id);
        if (packDir == null) {
            error("No pack found for " + id + " next to " + game + ".");
            return;
        }
        // addWithPack shows its own error dialog on failure, so only the return value is needed
        // here.
        if (!addWithPack(inDir, id, packDir)) return;
        String save = i.getStringExtra("save");
        // Stored under a per-title key made of "save_" plus the title ID, and only after the game
        // is on the list.
        if (save != null) Prefs.folder(this, "save_" + id, new File(save).getPath());
        if (i.getBooleanExtra("run", false)) {
            // After the card exists: addWithPack() has refreshed the list.
            for (Game g : games) if (GameList.samePath(g.gameDir, inDir.getPath())) {
                launch(g);
                break;
            }
        }
    }

    /** A game handed over by a frontend: launched if its card exists,
        otherwise added like a picked game. */
    private void fromFrontend(File game) {
        // A frontend launch always lands on the home page.
        if (settingsPage) page(false);
        // Fill the list first: the match by path below reads it.
        refresh();
        // The list is filled before the access check, so the home page is current even when the
        // access dialog stops the launch.
        if (needAccess()) return;
        for (Game g : games) {
            if (GameList.samePath(g.gameDir, game.getPath())) {
                launch(g);
                return;
            }
        }
        // Not on the list yet: the game takes the normal pick path, which adds it rather than
        // launching it.
        gamePicked(game);
    }

    @Override protected void onResume() {
        super.onResume();
        // Set first, so anything called from here that checks the flag sees the activity as
        // resumed.
        resumed = true;
        // Only when the list changed while the activity was away.
        if (gameBox != null && Game.load(this).size() != games.size()) refresh();
        onResumeViews();
        // Settings keeps the session paused.
        if (!settingsPage) Ondevice.resume(this);
        Updater.resume(this);
    }

    private void onResumeViews() {
        // The card hides while all-files access is granted and shows again if access was revoked
        // while the activity was away.
        if (accessCard != null)
            accessCard.setVisibility(android.os.Environment.isExternalStorageManager()
                    ? View.GONE : View.VISIBLE);
        // The background runs only while the activity is resumed; onPause stops it.
        bananas.setRunning(true);
        refreshSettings();
    }

    @Override protected void onPause() {
        // Mirrors onResume in reverse: the flag first, then the background and the session, and
        // the superclass last.
        resumed = false;
        bananas.setRunning(false);
        Ondevice.pause(this);
        super.onPause();
    }

    private int dp(int v) {
        // Converts density-independent pixels to pixels with rounding; at density 2.75, 16dp gives
        // 44px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** The overlay's item list, in a sheet. */
    private void overlayItems() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        Overlay.rows(this, box, null);
        // The dismiss listener refreshes the settings row, so its "N of M items" count matches
        // whatever was toggled in the sheet.
        Ui.sheet(this, "Overlay", box).setPositiveButton("Done", null)
                .setOnDismissListener(di -> refreshSettings()).show();
    }

    /**
     * Reloads games from storage and redraws the home list; on the settings page only the
     * in-memory list is updated.
     */
    void refresh() {
        games.clear();
        games.addAll(Game.load(this));
        // No game box on the settings page.
        if (gameBox == null) return;
        // Once, off the UI thread: merge list entries of the same game;
        // the list redraws if anything changed.
        if (!merged && games.size() > 1) {
            // Set before the thread starts, so a refresh that runs meanwhile does not start a
            // second merge.
            merged = true;
            // The merge reads and writes the stored list off the UI thread; when collapse reports
            // a change, refresh runs again on the UI thread, where merged is already true, so it
            // does not loop.
            new Thread(() -> {
                if (Game.collapse(this)) {
                    runOnUiThread(() -> {
                        // Skipped once the activity is finishing.
                        if (!isFinishing()) refresh();
                    });
                }
            }, "nx-list-merge").start();
        }
        // Every card is built again from scratch, so the check threads of old cards must notice
        // that their cards were detached; see check().
        gameBox.removeAllViews();
        // The empty card shows only when there are no games and Ondevice reports nothing showing;
        // otherwise the header row is drawn even with zero games.
        if (games.isEmpty() && !Ondevice.showing()) gameBox.addView(emptyCard());
        else {
            LinearLayout top = Ui.row(this);
            TextView h = Ui.section(this, "Your games");
            top.addView(h, Ui.weight());
            // Secondary, not a second primary: the empty state owns the one
            // filled call to action.
            Button add = Ui.button(this, "Add game", Ui.Kind.QUIET, v -> addGame());
            add.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    Ui.icon(this, R.drawable.ic_add, R.color.bn_accent), null, null, null);
            add.setCompoundDrawablePadding(dp(6));
            top.addView(add);
            gameBox.addView(top);
            // The first card sits 4dp under the header row, which is the only child at that point,
            // and later cards sit 12dp apart.
            for (Game g : games) Ui.add(gameBox, gameCard(g),
                    gameBox.getChildCount() == 1 ? 4 : 12);
        }
    }

    private View emptyCard() {
        LinearLayout c = Ui.card(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(dp(20), dp(28), dp(20), dp(20));
        ImageView im = new ImageView(this);
        im.setImageResource(R.drawable.ic_banana_happy);
        // The picture is decorative, so accessibility services skip it.
        im.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        c.addView(im, new LinearLayout.LayoutParams(dp(80), dp(80)));
        TextView h = Ui.heading(this, "Add your game");
        h.setGravity(Gravity.CENTER);
        Ui.add(c, h, 12, Ui.wrap());
        TextView t = Ui.small(this,
                "Pick your dump folder, the one with base/ (and updates/),"
                + " or your game's .nup file.");
        t.setGravity(Gravity.CENTER);
        Ui.add(c, t, 6, Ui.wrap());
        LinearLayout steps = Ui.row(this);
        steps.setGravity(Gravity.CENTER);
        // Three numbered step chips in one centred row, each after the first spaced 6dp from the
        // one before.
        String[] labels = {"1  Pick dump", "2  Prepare", "3  Play"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout.LayoutParams lp = Ui.wrap();
            if (i > 0) lp.leftMargin = dp(6);
            TextView chip = Ui.chip(this, labels[i]);
            chip.setSingleLine(true);
            steps.addView(chip, lp);
        }
        Ui.add(c, steps, 16, Ui.wrap());
        Ui.add(c, Ui.action(this, R.drawable.ic_add, "Add game", Ui.Kind.PRIMARY,
                v -> addGame()), 20);
        return c;
    }

    private View gameCard(Game g) {
        LinearLayout c = Ui.card(this);
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout top = Ui.row(this);
        top.addView(Ui.tile(this, g.name, 52));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(14), 0, dp(4), 0);
        TextView name = Ui.text(this, g.name, 17, R.color.bn_text, 700);
        // Two lines, not one: long names stay readable.
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        // A title without a profile is marked unsupported at once and is never checked.
        boolean supported = Profile.of(g.titleId) != null;
        TextView st = Ui.status(this,
                supported ? "Checking\u2026" : "Not supported",
                supported ? R.color.bn_text_2 : R.color.bn_danger);
        LinearLayout.LayoutParams sp = Ui.wrap();
        sp.topMargin = dp(2);
        info.addView(st, sp);
        top.addView(info, Ui.weight());
        // Card actions live in one overflow.
        top.addView(Ui.more(this, "Manage " + g.name, v -> manage(g)));
        c.addView(top);
        // Play decides what happens; check() may turn it into Prepare.
        Ui.Action play = Ui.action(this, R.drawable.ic_play, "Play",
                Ui.Kind.PRIMARY, v -> launch(g));
        Ui.add(c, play, 16);
        // An unsupported game is not checked at all: its status is settled.
        if (supported) check(g, st, play, info);
        // A long press opens the same manage sheet as the overflow button.
        c.setOnLongClickListener(v -> {
            manage(g);
            return true;
        });
        return c;
    }

    /** What is wrong with this game's pack, if anything: the label goes on
        the status line, the detail into the card body. */
    private static final class Problem {
        final String label;
        /**
         * True only for a dump where Prepare applies; check() turns Play into Prepare from this
         * flag.
         */
        final boolean prepare;
        /**
         * The older shader library still plays, so Play stays on the card.
         */
        boolean playable;
        /** The shader library is the problem, not the code pack. */
        boolean shadersOnly;
        /**
         * A library made before versioned updates that still plays; it is tested only when the
         * library is not playable.
         */
        boolean legacy;
        /**
         * Extra text for the card body; when it is empty, no detail line is added.
         */
        String detail = "";
        Problem(String label, boolean prepare) {
            this.label = label;
            this.prepare = prepare;
        }
    }

    /**
     * Returns the first problem in a fixed order (pack readable, pack finished, no job rewriting
     * it, build matches, shader library), or null when the pack passes them all; runs on the check
     * thread.
     */
    private Problem problem(Game g) {
        File pd = new File(g.packDir), gd = new File(g.gameDir);
        // Whether the folder is a dump changes only the wording and whether Prepare is offered.
        boolean dump = Ondevice.isDump(gd);
        Pack p;
        try {
            p = Pack.read(pd);
        } catch (IOException e) {
            // A card whose pack is gone can still be a dump: Prepare is
            // the fix.
            return new Problem(dump ? "Needs preparing" : "No pack", dump);
        }
        // A module left unfinished is treated like a missing pack: Prepare for a dump, "Pack
        // unfinished" otherwise.
        if (p.unfinishedModule() != null)
            return new Problem(dump ? "Needs preparing" : "Pack unfinished", dump);
        // While a job rewrites this pack, offer no second one.
        if (PackCheck.rewriting(this, pd, gd, p.titleId) != null)
            return new Problem("Preparing\u2026", false);
        // The game's build is settled before the pack is checked against
        // it; Prepare is offered only for a dump of another or missing
        // build.
        BuildCheck.Result build = BuildCheck.build(p, gd);
        // Logs title, game, pack and build detail, so the mismatch can be traced from the log.
        if (!build.ok()) {
            android.util.Log.w("daltavik", g.titleId + " " + g.gameDir + " with pack "
                    + g.packDir + ": " + build.label() + ": " + build.detail);
            // Prepare is offered only for a dump whose build is another one or missing; other
            // build failures show their label with no action.
            Problem pr = new Problem(build.label(), dump && (
                    build.kind == BuildCheck.Kind.OTHER_BUILD
                    || build.kind == BuildCheck.Kind.MISSING));
            pr.detail = build.detail;
            return pr;
        }
        // Shader checks come last; a non-null string describes what is wrong with the library.
        String lib = Pack.libraryProblem(pd, g.titleId);
        if (lib != null) {
            Problem pr = new Problem("Shaders needed", dump);
            pr.shadersOnly = true;
            // An older library that still plays, or a legacy one, is told
            // apart from one that cannot be used.
            pr.playable = Pack.playableLibrary(pd, g.titleId) != null;
            // legacy is tested only when the library is not playable, so at most one of the two
            // flags is set.
            pr.legacy = !pr.playable && Pack.legacyLibrary(pd, g.titleId) != null;
            return pr;
        }
        return null;
    }

    /** Checks the card's pack off the UI thread and updates its status,
        Play button and notes. */
    private void check(Game g, TextView st, Ui.Action play, LinearLayout info) {
        // The worker reads pack files; every view change is posted back with runOnUiThread.
        new Thread(() -> {
            // Take over a compatible shader library of another version
            // (see Pack#restamp).
            String newer = Pack.restamp(new File(g.packDir), g.titleId);
            if (newer != null) android.util.Log.i("daltavik", g.titleId
                    + ": shader library v-" + newer + " taken over as v-"
                    + "31b81e5c07ac (restamp)");
            Problem problem = problem(g);
            // ok stays null when there is a problem or the pack cannot be read; the verdict is
            // asked only of a pack with no problem.
            Boolean ok = null;
            if (problem == null) {
                try {
                    ok = PackCheck.code(this, Pack.read(new File(g.packDir)), new File(g.gameDir));
                } catch (IOException e) {
                    // unreadable pack: no verdict
                }
            }
            // An effectively final copy, so the verdict can be used inside the lambda.
            Boolean code = ok;
            runOnUiThread(() -> {
                // refresh() rebuilt the cards: this card (info's row's parent) left the list
                if (info.getParent().getParent().getParent() == null) return;
                // A shader-only problem on a dump starts the automatic shader update as soon as
                // the card is checked.
                if (problem != null && problem.shadersOnly && problem.prepare)
                    Ondevice.autoUpdate(this, new File(g.gameDir),
                            new File(g.packDir), g.titleId);
                // Status order: ready, ready while shaders update, ready with a legacy library,
                // and otherwise the problem's label, in accent when Prepare can fix it and in
                // danger colour when it cannot.
                if (problem == null)
                    Ui.status(st, "Ready", R.color.bn_leaf);
                else if (problem.playable)
                    Ui.status(st, "Ready \u00B7 updating shaders", R.color.bn_leaf);
                else if (problem.legacy)
                    Ui.status(st, "Ready \u00B7 shaders need one update", R.color.bn_accent);
                else Ui.status(st, problem.label,
                        problem.prepare ? R.color.bn_accent : R.color.bn_danger);
                if (problem != null && !problem.detail.isEmpty()) {
                    TextView d = Ui.small(this, problem.detail);
                    d.setTextIsSelectable(true);
                    d.setTextSize(11);
                    LinearLayout.LayoutParams dl = Ui.wrap();
                    dl.topMargin = dp(2);
                    info.addView(d, dl);
                }
                if (problem != null && problem.legacy) {
                    TextView n = Ui.warnChip(this, "Shaders need one update",
                            "Shaders need one update",
                            "This game's shaders were made before versioned shader "
                            + "updates, so this app version cannot update them in part. "
                            + "You can keep playing on them, but updating the shaders "
                            + "once more with Prepare shaders is suggested: after that, "
                            + "shader fixes arrive as small incremental updates.");
                    LinearLayout.LayoutParams wl = Ui.wrap();
                    wl.topMargin = dp(6);
                    info.addView(n, wl);
                }
                // A playable or legacy library keeps Play; only the rest
                // turns the button into Prepare.
                if (problem != null && problem.prepare
                        && !problem.playable && !problem.legacy) {
                    // "Prepare shaders" when only the library is wrong, plain "Prepare" for pack
                    // or build problems.
                    play.setText(problem.shadersOnly ? "Prepare shaders" : "Prepare");
                    play.setIcon(R.drawable.ic_build);
                    // The new listener replaces launch(g) and still asks for file access first.
                    play.setOnClickListener(v -> {
                        if (!needAccess())
                            Ondevice.prepare(this, new File(g.gameDir), false);
                    });
                }
                // Only ever stated as a suspicion, since the check is a
                // heuristic.
                if (!Boolean.FALSE.equals(code)) return;
                TextView n = Ui.warnChip(this, "Pack from other tools",
                        "Pack from other tools",
                        "This game's pack was made by other tools than this app's. "
                        + "It usually still runs. If the game misbehaves, "
                        + "\u22EF \u203A Prepare again remakes it from your dump.");
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                info.addView(n, lp);
            });
        }, "nx-pack-check").start();
    }

    /**
     * Builds the per-game sheet; each row dismisses the sheet before opening its own flow.
     */
    private void manage(Game g) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // A null save folder shows as "not set" in the info block and is left out of the remove
        // message.
        File save = Folders.save(this, g);
        String lib = Pack.libraryProblem(new File(g.packDir), g.titleId);
        String noProfile = Profile.missing(g.titleId, g.name);
        // A one-element array lets the row listeners reach the dialog, which exists only once
        // show() returns at the end; rows can be tapped only after that, so dialog[0] is set by
        // then.
        AlertDialog[] dialog = new AlertDialog[1];
        // Why editing is blocked is stated at the top of the sheet.
        if (noProfile != null)
            Ui.add(box, Ui.small(this, noProfile), 0);
        // Game settings are offered only for a title that has a profile.
        if (noProfile == null)
            Ui.add(box, new Ui.Setting(this, "\u2699\uFE0F", "Game settings",
                    v -> {
                dialog[0].dismiss();
                GameSettings.dialog(this, g);
            }).chevron(this).view, 0);
        Ui.add(box, new Ui.Setting(this, "\uD83D\uDCC1", "Folders",
                v -> {
            dialog[0].dismiss();
            Folders.dialog(this, g);
        }).chevron(this).view, 0);
        Ui.add(box, new Ui.Setting(this, "\uD83D\uDCBE", "Back up saves",
                v -> {
            dialog[0].dismiss();
            SaveUi.backup(this, g);
        }).value("To " + SaveUi.backups(g)).chevron(this).view, 0);
        Ui.add(box, new Ui.Setting(this, "\u21A9\uFE0F", "Restore saves",
                v -> {
            dialog[0].dismiss();
            SaveUi.restoreList(this, g);
        }).chevron(this).view, 0);
        Ui.add(box, new Ui.Setting(this, "\uD83D\uDCE5", "Import save",
                v -> {
            dialog[0].dismiss();
            SaveUi.importPick(this, g);
        }).chevron(this).view, 0);
        // In the overflow, not beside Play: a second long action there
        // invites a mis-tap.
        if (Ondevice.isDump(new File(g.gameDir)) && noProfile == null)
            Ui.add(box, new Ui.Setting(this, "\uD83D\uDD01", "Prepare again",
                    v -> {
                dialog[0].dismiss();
                Ondevice.prepare(this, new File(g.gameDir), true);
            }).value("Remakes what does not fit").chevron(this).view, 0);
        Ui.add(box, new Ui.Setting(this, "\uD83D\uDCE6", "Export pack\u2026",
                v -> {
            dialog[0].dismiss();
            PackUi.exportPick(this, g);
        }).value("One .zip, into a folder you pick").chevron(this).view, 0);
        // A pack can only be imported into a supported game.
        if (noProfile == null)
            Ui.add(box, new Ui.Setting(this, "\uD83D\uDCF2", "Import pack\u2026",
                    v -> {
                dialog[0].dismiss();
                PackUi.importPick(this, g);
            }).value("A .zip or a pack folder").chevron(this).view, 0);
        Ui.add(box, new Ui.Setting(this, "\uD83D\uDCE8", "Share log",
                v -> {
            dialog[0].dismiss();
            shareLog(g.titleId);
        }).chevron(this).view, 0);
        // With no library problem the line reads as present; otherwise it shows the problem text
        // itself.
        String shadersText = lib == null ? "present (31b81e5c07ac)" : lib;
        // Selectable: this block is what a support question needs pasted.
        TextView info = Ui.small(this, "Title ID: " + g.titleId
                + "\nGame: " + g.gameDir + (Nup.isNup(new File(g.gameDir))
                        ? " (.nup)" : "")
                + "\nPack: " + g.packDir
                + "\nShaders: " + shadersText
                + "\nSaves: " + (save != null ? save.getPath() : "not set"));
        info.setTextIsSelectable(true);
        info.setTextSize(12);
        info.setPadding(dp(4), 0, dp(4), 0);
        Ui.add(box, info, 16);
        Ui.add(box, Ui.divider(this), 16,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        // Removal goes through a confirm dialog, and only the list entry is dropped.
        Ui.add(box, Ui.button(this, "Remove from list", Ui.Kind.DANGER,
                v -> {
            dialog[0].dismiss();
            confirmRemove(g);
        }), 16);
        dialog[0] = Ui.sheet(this, g.name, box)
                .setPositiveButton("Done", null)
                .show();
    }

    private void openAccessSettings() {
        // The per-app access page is tried first; if starting it throws, the general all-files
        // access list opens instead.
        try {
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Returns false when all-files access is granted; otherwise it shows a dialog that can open
     * the settings and returns true, so callers stop.
     */
    boolean needAccess() {
        if (android.os.Environment.isExternalStorageManager()) return false;
        new AlertDialog.Builder(this)
                .setTitle("Allow file access")
                .setMessage("The app needs All files access to read your game dump."
                        + " Allow it, then come back.")
                .setPositiveButton("Open settings",
                        (d, w) -> openAccessSettings())
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }

    /**
     * Shows the hint as a long toast, then opens the folder tree picker starting at primary
     * storage; the result comes back to onActivityResult under req.
     */
    void pickFolder(int req, String hint) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(i, req);
    }

    /**
     * Asks which kind of dump it is: item 0 picks a folder under PICK_GAME, item 1 a single file
     * under PICK_NUP.
     */
    void addGame() {
        if (needAccess()) return;
        new AlertDialog.Builder(this)
                .setTitle("Add game: your dump is\u2026")
                .setItems(new String[]{
                        "A folder (with base/, and updates/ if any)",
                        "A .nup file"}, (d, w) -> {
                    if (w == 0) pickFolder(PICK_GAME,
                            "Pick your dump folder (with base/, and updates/ if any)");
                    else pickNup();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void pickNup() {
        Toast.makeText(this, "Pick your game's .nup file", Toast.LENGTH_LONG).show();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(i, PICK_NUP);
    }

    /**
     * Results are offered in a fixed order: Ondevice, the readiness check, then only successful
     * picks with a URI reach the driver, document, .nup, DLL and folder handlers.
     */
    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // A true return means Ondevice took the result, and nothing else runs.
        if (Ondevice.activityResult(this, req, code, data)) return;
        // The readiness check may ask for the GPU driver picker; it must
        // not fall into the folder-picker cascade below.
        if (req == ReadinessActivity.REQUEST) {
            // Any other readiness result, cancel included, just returns.
            if (code == ReadinessActivity.FIX_DRIVER) GpuDriver.dialog(this, PICK_DRIVER);
            return;
        }
        // From here on, a cancelled pick or one without a URI is ignored.
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        if (req == PICK_DRIVER) {
            GpuDriver.picked(this, data.getData());
            return;
        }
        // A true return from PackUi.documentResult ends handling before the request codes below
        // are tested.
        if (PackUi.documentResult(this, req, data.getData())) return;
        if (req == PICK_NUP) {
            // Only a document that maps to a file path can be used; null means the provider gave
            // no such path.
            String p = PathUtil.documentToPath(data.getData());
            if (p == null) {
                error("That file is not on this phone's storage by a path the"
                        + " app can read (" + data.getData() + ")."
                        + " Pick it from the phone's storage (\u2630 \u203A the"
                        + " phone's name), not from Recent or Downloads.");
                return;
            }
            gamePicked(new File(p));
            return;
        }
        if (req == PICK_DLL) {
            // A null result means the file was installed; any other string is the reason shown in
            // the toast.
            String err = Lsfg.install(this, data.getData());
            Toast.makeText(this, err == null ? "Lossless.dll installed"
                            : "Lossless.dll not installed: " + err,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Everything left is a folder tree pick, which is turned into a file path first.
        String path = PathUtil.treeToPath(data.getData());
        if (path == null) {
            error("That folder is not on this phone's storage (" + data.getData() + ").");
            return;
        }
        File dir = new File(path);
        // Every picked folder goes through one chain of handlers.
        if (Folders.activityResult(this, req, dir)) return;
        if (SaveUi.activityResult(this, req, dir)) return;
        if (PackUi.activityResult(this, req, dir)) return;
        // Reached only when the three handlers decline: PICK_GAME adds the folder, and PICK_PACK
        // completes a pending add.
        if (req == PICK_GAME) gamePicked(dir);
        else if (req == PICK_PACK && pendingGame != null) {
            // Recorded before addWithPack, so addWithPack can tell that this exact folder was
            // picked by hand and remember it.
            pendingPackPick = dir;
            addWithPack(pendingGame, pendingId, dir);
        }
    }

    /** The folder pick and the .nup pick both come through here. A folder
        is checked as a game of its own first and only then as a folder
        that holds games, so a game folder is never mistaken for one. */
    private void gamePicked(File game) {
        // Wrong-case names go to nupPicked as well, which refuses them with a rename message.
        if (Nup.isNup(game) || Nup.wrongCase(game)) {
            nupPicked(game);
            return;
        }
        // A folder with a main.npdm of its own is one game.
        if (Pack.npdmOf(game) != null) {
            addAll(Arrays.asList(game), true);
            return;
        }
        // Not a game itself, so the folder is searched for games inside it.
        List<File> found = PackFind.gamesIn(game);
        if (found.size() == 1) {
            // Re-enters with the one path found, so it takes the single-game route with its
            // dialogs.
            gamePicked(found.get(0));   // one game held in this folder: singular
            return;
        }
        if (found.isEmpty()) {
            error(game + " has no main.npdm (base/exefs/, updates/<version>/exefs/"
                    + " or exefs/), no .nup file and no game folder in it."
                    + " Pick the game's own folder, its .nup file, or the folder"
                    + " that holds your games.");
            return;
        }
        // Two or more games make a batch, with one summary instead of a question per game.
        addAll(found, false);
    }

    private void nupPicked(File nup) {
        // Tested again here because gamePicked sends wrong-case names this way.
        if (Nup.wrongCase(nup)) {
            error(nup.getName() + ": rename it so that its name ends in"
                    + " \".nup\" (lower case); the game and the tools read"
                    + " only that name.");
            return;
        }
        if (!nup.canRead()) {
            error(nup + " cannot be read. Check that All files access is on.");
            return;
        }
        // The file goes through addAll as a single pick.
        addAll(Arrays.asList(nup), true);
    }

    /** One candidate of a pick, with everything the decision needs - read
        off the UI thread, since each check reads game and pack files. */
    private static final class Pick {
        final File game;
        String id, name;
        String error;             // refused without asking: no id, wrong case
        boolean unsupported;      // its own list, its own wording
        boolean dump;             // offers Prepare when no pack fits
        PackFind.Found pack;      // an installed pack that fits, or null
        DumpLayout.Found found;   // what is in the folder otherwise
        String key;               // this dump's list identity
        /**
         * Entries for the same game under another dump, filled from GameList.others; a non-empty
         * list makes the single flow ask about replacing.
         */
        final List<Game> others = new ArrayList<>();
        Pick(File game) {
            this.game = game;
            // The file name is the display name until the profile's name replaces it.
            this.name = game.getName();
        }
    }

    /**
     * Checks every candidate on a worker thread, filling one Pick each in input order, then hands
     * the whole list to added() on the UI thread.
     */
    private void addAll(List<File> picked, boolean single) {
        // A single pick names the file; a batch gives the count, for example "Checking 3 games…".
        Toast.makeText(this, single ? "Checking " + picked.get(0).getName() + "\u2026"
                : "Checking " + picked.size() + " games\u2026", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            List<Pick> out = new ArrayList<>();
            for (File g : picked) {
                Pick pick = new Pick(g);
                out.add(pick);
                // Wrong case is refused before the id is read.
                if (Nup.wrongCase(g)) {
                    pick.error = g.getName() + ": rename it so that its name"
                            + " ends in \".nup\" (lower case).";
                    continue;
                }
                try {
                    pick.id = Pack.titleIdOf(g);
                } catch (IOException e) {
                    pick.error = e.getMessage();
                    continue;
                }
                // Unsupported games get their own list and wording.
                String why = Profile.missing(pick.id,
                        single ? "This game" : g.getName());
                if (why != null) {
                    pick.unsupported = true;
                    pick.error = why;
                    continue;
                }
                // A supported title takes its profile's display name.
                pick.name = Profile.of(pick.id).name;
                pick.dump = Pack.isDump(g);
                // A pack folder once picked by hand for this title is reused only while it still
                // reads and holds the same title ID; otherwise pd falls back to null.
                String pp = Folders.pickedPack(this, pick.id);
                File pd = pp == null ? null : new File(pp);
                if (pd != null) try {
                    if (!Pack.read(pd).titleId.equals(pick.id)) pd = null;
                } catch (IOException e) {
                    pd = null;
                }
                // Folders.find gets that folder or null along with the game; a non-null result
                // supplies the pack folder, the pack and its tier.
                pick.pack = Folders.find(this, pd, g, pick.id);
                // Without a fitting pack, what the folder holds decides.
                if (pick.pack == null) {
                    // found is filled only when no pack fits; added() uses it to choose between
                    // Prepare and the no-pack dialog.
                    pick.found = DumpLayout.find(g);
                } else if (!pick.pack.pack.gameVersion(g).equals(pick.pack.pack.version)) {
                    android.util.Log.i("daltavik", "Add game: " + g.getName() + " keeps the"
                            + " pack's build (version " + pick.pack.pack.version
                            + ") as version " + pick.pack.pack.gameVersion(g)
                            + ": same build IDs, same code");
                }
                // The key is the list identity used to find other dumps of the same game below.
                pick.key = Game.key(g.getPath(), pick.id);
                List<Game> list = Game.load(this);
                // GameList.others yields indexes into list, so the entries are taken from this
                // same loaded copy.
                for (int i : GameList.others(list, pick.id, g.getPath(), pick.key, Game::key))
                    pick.others.add(list.get(i));
                // Diagnosable after the fact: every pick leaves a log line.
                android.util.Log.i("daltavik", "Add game: " + g + " (" + pick.id + ", "
                        + pick.key + "): " + (pick.pack == null
                        ? "no usable pack"
                        : "pack " + pick.pack.dir
                        + (pick.pack.tier == PackFind.READY ? " (ready)" : " (shader update)"))
                        + (pick.others.isEmpty() ? ""
                        : "; " + pick.others.size() + " other dump(s) of it on the list"));
            }
            runOnUiThread(() -> {
                // When the activity is finishing, the results are dropped.
                if (!isFinishing()) added(out, single);
            });
        }, "nx-add-game").start();
    }

    /** A single pick keeps the asking flows (replace another dump, pick a
        pack folder). A batch adds what fits and lists the rest in one
        message. */
    private void added(List<Pick> picks, boolean single) {
        // Only the first pick is used: addAll was given exactly one file in this case.
        if (single) {
            Pick pick = picks.get(0);
            if (pick.error != null) {
                error(pick.error);
                return;
            }
            // askReplace calls back with the folders to replace, or with null to keep both; Cancel
            // calls nothing, so nothing is added.
            askReplace(pick.name, pick.game, pick.others, replace -> {
                if (pick.pack != null) {
                    // The replace list is passed on with the pack, through add() into Game.put.
                    addWithPack(pick.game, pick.id, pick.pack.dir, replace);
                } else {
                    // Without a pack, the old entries are removed first, whichever branch follows.
                    if (replace != null) removeEntries(replace);
                    if (pick.found != null && pick.found.error == null) {
                        // A dump the pack only fits by its build IDs: say
                        // so once, where it happened.
                        if (pick.found.build >= 0
                                && pick.found.build != pick.found.version)
                            android.util.Log.i("daltavik", "Add game: " + pick.game.getName()
                                    + " " + DumpLayout.name(pick.found.version) + " is "
                                    + Profile.of(pick.id).buildName(pick.found.build)
                                    + " by its build IDs");
                        // A dump layout with no error goes straight to Ondevice.prepare.
                        Ondevice.prepare(this, pick.game, false);
                    } else {
                        // Kept for the "Pick a pack folder" button, whose result arrives as
                        // PICK_PACK.
                        pendingGame = pick.game;
                        pendingId = pick.id;
                        // Names the kind of thing that was actually picked.
                        String what = Nup.isNup(pick.game) ? ".nup" : "folder";
                        // The layout's own error wins; otherwise a general reason that names .nup
                        // or folder.
                        String why = pick.found != null && pick.found.error != null
                                ? pick.found.error
                                : "No pack found for this " + what
                                + ", and it is not a dump Prepare can start from.";
                        // "Another version of" is used only when the layout found a supported
                        // title ID but no usable version (version below 0) and DumpLayout.versions
                        // still lists some.
                        String title = pick.found != null
                                && pick.found.version < 0
                                && pick.found.titleId != null
                                && Profile.of(pick.found.titleId) != null
                                && !DumpLayout.versions(pick.game).isEmpty()
                                ? "Another version of " + pick.name
                                : "No pack for this " + what;
                        new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(why + "\n\nIf you have a pack folder"
                                        + " made for exactly this " + what
                                        + " (with pack.tsv), you can pick it.")
                                .setPositiveButton("OK", null)
                                .setNeutralButton("Pick a pack folder",
                                        (d, w) -> pickFolder(PICK_PACK,
                                                "Pick the pack folder (android-pack, with pack.tsv)"))
                                .show();
                    }
                }
            });
            return;
        }
        // A game that needs Prepare only gets its card here: the user
        // prepares one game at a time.
        List<String> ok = new ArrayList<>(), unsupported = new ArrayList<>(),
                prepare = new ArrayList<>(), noPack = new ArrayList<>(),
                failed = new ArrayList<>(), twice = new ArrayList<>();
        for (Pick pick : picks) {
            if (pick.unsupported) {
                unsupported.add(pick.game.getName() + " (" + pick.id + ")");
                continue;
            }
            if (pick.error != null) {
                failed.add(pick.error);
                continue;
            }
            if (pick.pack != null) {
                // The same checks the single-pick flow uses.
                String err = add(pick.game, pick.id, pick.pack.dir, null);
                // The pack's own name, or the profile name when the pack has none.
                if (err == null) ok.add(pick.pack.pack.name.isEmpty()
                        ? pick.name : pick.pack.pack.name);
                else failed.add(pick.game.getName() + ": " + err);
            } else if (pick.dump) {
                // cardFor reuses a matching entry or adds one that points at the app's pack
                // folder, so Prepare can run from the card.
                cardFor(pick.game, pick.id);
                prepare.add(pick.name);
            } else noPack.add(pick.game.getName());
            // Not worth a dialog among many picks, but named in the summary.
            if (!pick.others.isEmpty() && (pick.pack != null || pick.dump))
                twice.add(pick.game.getName());
        }
        // One redraw after the whole batch, on top of the refreshes cardFor has already done.
        refresh();
        StringBuilder m = new StringBuilder();
        // Sections are separated by blank lines, and each appears only when its list has entries.
        if (!ok.isEmpty()) m.append("Added: ").append(TextUtils.join(", ", ok)).append(".");
        if (!prepare.isEmpty()) m.append(m.length() > 0 ? "\n\n" : "")
                .append("Needs Prepare: ").append(TextUtils.join(", ", prepare))
                .append(". No pack that fits was found: its card's Prepare makes one"
                        + " on this phone (one game at a time).");
        if (!unsupported.isEmpty()) m.append(m.length() > 0 ? "\n\n" : "")
                .append("Not supported by this app: ")
                .append(TextUtils.join(", ", unsupported)).append(".")
                .append(" This app runs: ").append(TextUtils.join(", ", profileIds())).append(".");
        if (!noPack.isEmpty()) m.append(m.length() > 0 ? "\n\n" : "")
                .append("No pack found: ").append(TextUtils.join(", ", noPack))
                .append(". Add it on its own to pick its pack folder.");
        if (!failed.isEmpty()) m.append(m.length() > 0 ? "\n\n" : "")
                .append("Not added: ").append(TextUtils.join(" ", failed));
        if (!twice.isEmpty()) m.append(m.length() > 0 ? "\n\n" : "")
                .append("Another dump of the same game was on the list"
                        + " already, so both cards are kept: ")
                .append(TextUtils.join(", ", twice))
                .append(". \u22EF \u203A Remove from list takes one away"
                        + " (nothing is deleted).");
        // The whole outcome goes to the log as well.
        android.util.Log.i("daltavik", "Add game: " + m.toString()
                .replace("\n\n", " | "));
        // The title reads "No game added" when nothing was added or given a Prepare card, even if
        // some picks were unsupported or failed.
        new AlertDialog.Builder(this)
                .setTitle(ok.isEmpty() && prepare.isEmpty()
                        ? "No game added" : "Games added")
                .setMessage(m)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Asks whether other dumps of the game on the list are replaced; then
        gets their folders, or null to keep them. Cancel calls nothing. */
    private void askReplace(String name, File game, List<Game> others, Consumer<List<String>> then) {
        // With no other dumps the answer is null at once, without a dialog.
        if (others.isEmpty()) {
            then.accept(null);
            return;
        }
        // The Replace button captures dirs; the message shows each folder on its own bullet line.
        List<String> dirs = new ArrayList<>();
        StringBuilder listText = new StringBuilder();
        for (Game o : others) {
            dirs.add(o.gameDir);
            listText.append("\n\u2022 ").append(o.gameDir);
        }
        new AlertDialog.Builder(this)
                .setTitle("Replace " + name + "?")
                .setMessage("Another dump of " + name + " is on your list:" + listText
                        + "\n\nUse " + game.getName() + " instead? Only the list entry"
                        + " changes: no dump, pack or save is deleted.")
                .setPositiveButton("Replace", (d, w) -> then.accept(dirs))
                .setNeutralButton("Keep both", (d, w) -> then.accept(null))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Removes list entries by game folder, under the list's lock. */
    private void removeEntries(List<String> gameDirs) {
        // Locking on Game.class makes load, change and save one step against other writers that
        // lock the same way, such as confirmRemove.
        synchronized (Game.class) {
            List<Game> l = Game.load(this);
            // Matches by the exact gameDir string.
            l.removeIf(x -> gameDirs.contains(x.gameDir));
            Game.save(this, l);
        }
        refresh();
    }

    /**
     * Supported title IDs in Profile.all() order, used in the batch summary.
     */
    private static List<String> profileIds() {
        List<String> ids = new ArrayList<>();
        for (Profile p : Profile.all()) ids.add(p.titleId);
        return ids;
    }

    /** The card of a picked game: the existing one, or a new one with the
        app's own pack folder. */
    Game cardFor(File game, String id) {
        // A matching entry is returned as it is, and the first match wins; matching uses the title
        // ID, the path and the key.
        List<Game> list = Game.load(this);
        List<Integer> same = GameList.matches(list, id, game.getPath(),
                Game.key(game.getPath(), id), Game::key);
        if (!same.isEmpty()) return list.get(same.get(0));
        Profile p = Profile.of(id);
        // A new card points at the app's own pack folder for the title; a title with no profile is
        // named by its ID.
        Game g = Game.put(this, new Game(id, p == null ? id : p.name,
                game.getPath(), AppStorage.pack(this, id).getPath()));
        refresh();
        return g;
    }

    /**
     * Sets the pending game and opens the pack folder picker; the pick finishes in
     * onActivityResult through addWithPack.
     */
    void pickPackFor(File game, String id) {
        pendingGame = game;
        pendingId = id;
        pickFolder(PICK_PACK, "Pick the pack folder (the one with pack.tsv and shaders/)");
    }

    /** Any shader library problem is added to the toast, not asked about. */
    private boolean addWithPack(File game, String id, File packDir) {
        return addWithPack(game, id, packDir, null);
    }

    private boolean addWithPack(File game, String id, File packDir,
            List<String> replaceEntries) {
        // add() checks and stores the entry; a non-null return is the reason, shown in a dialog.
        String err = add(game, id, packDir, replaceEntries);
        if (err != null) {
            error(err);
            return false;
        }
        refresh();
        // Only a folder picked by hand is remembered as the title's picked pack; packs found by
        // searching are not stored.
        if (packDir.equals(pendingPackPick))
            Folders.pickedPack(this, id, packDir.getPath());
        String note = "";
        String lp = Pack.libraryProblem(packDir, id);
        // A library problem does not block the add; it is appended to the toast.
        if (lp != null) note += " " + lp;
        String name;
        try {
            name = Pack.read(packDir).name;
        } catch (IOException e) {
            // If the pack cannot be read at this point, the title ID is used as the name.
            name = id;
        }
        Toast.makeText(this, "Added " + (name.isEmpty() ? id : name) + "." + note,
                Toast.LENGTH_LONG).show();
        return true;
    }

    /** Validates and stores one picked game+pack, or returns the reason for
        "not added". {@code replaceEntries} names list cards that the add
        replaces. */
    private String add(File game, String id, File packDir, List<String> replaceEntries) {
        // Checks in order: pack readable, same title ID, title supported, RomFS reachable; the
        // entry is stored only when all of them pass.
        Pack pack;
        try {
            pack = Pack.read(packDir);
        } catch (IOException e) {
            return e.getMessage();
        }
        // A pack for another title is refused, and both IDs are named.
        if (!pack.titleId.equals(id)) return "The pack is for " + pack.titleId
                + ", the game " + (Nup.isNup(game) ? ".nup" : "folder")
                + " holds " + id + ".";
        String why = Profile.missing(id, pack.name.isEmpty() ? null : pack.name);
        if (why != null) return why;
        // A .nup is kept only if the pack can open a RomFS in it.
        if (Nup.isNup(game)) {
            String romfs;
            try {
                // For a .nup, null means no RomFS matched the pack's selector, and an IOException
                // means the file could not be read.
                romfs = pack.romfsPath(game);
            } catch (IOException e) {
                return game.getName() + " cannot be used: " + e.getMessage();
            }
            if (romfs == null) return game.getName() + " has no "
                    + pack.romfsSelector() + " with a RomFS (the pack is for"
                    + " version " + pack.version + ").";
        } else if (pack.romfs(game) == null) {
            return "No RomFS in " + game + " (looked for " + pack.romfsRel
                    + ", romfs/ and updates/<version>/romfs).";
        }
        // An empty pack name falls back to the title ID as the card name.
        Game.put(this, new Game(id, pack.name.isEmpty() ? id : pack.name,
                game.getPath(), packDir.getPath()), replaceEntries);
        return null;
    }

    private void confirmRemove(Game g) {
        // The save folder, when known, is named in the message.
        File save = Folders.save(this, g);
        Ui.confirmDanger(this, "Remove " + g.name + "?",
                "Only the list entry goes. Your dump, its pack and your saves"
                + (save != null ? " (" + save.getPath() + ")" : "")
                + " stay on the phone; Add game brings it back.",
                "Remove", () -> {
                    // Under the list's lock, so that a merge or another writer loses nothing.
                    synchronized (Game.class) {
                        List<Game> l = Game.load(this);
                        // Removes every entry that has the same game folder string.
                        l.removeIf(x -> x.gameDir.equals(g.gameDir));
                        Game.save(this, l);
                    }
                    refresh();
                });
    }

    /** Play from a card: checks the pack and its shaders, then starts the
        game or says what is missing. */
    void launch(Game g) {
        // Checks run in order and the first failure ends the tap: access, profile, save job, pack
        // job, pack readable, blocking pack problem, then the shader library.
        if (needAccess()) return;
        String why = Profile.missing(g.titleId, g.name);
        if (why != null) {
            error(why);
            return;
        }
        // No start while a save or pack job of this game is running.
        if (SaveUi.busy(g.titleId)) {
            error("A save backup or restore of " + g.name
                    + " is still working: Play waits for it.");
            return;
        }
        if (PackUi.busy(g.titleId)) {
            error("An export or import of " + g.name + "'s pack is still working:"
                    + " Play waits for it.");
            return;
        }
        // The pack decides; whether the folder is a dump only decides what
        // the messages may offer.
        File gd = new File(g.gameDir);
        boolean dump = Ondevice.isDump(gd);
        // Kept in a Runnable so that both the pack-problem dialog and the shaders dialog offer the
        // same pick, which resumes through PICK_PACK.
        Runnable pickPack = () -> {
            pendingGame = gd;
            pendingId = g.titleId;
            pickFolder(PICK_PACK,
                    "Pick the pack folder (the one with pack.tsv and shaders/)");
        };
        Pack p;
        try {
            p = Pack.read(new File(g.packDir));
        } catch (IOException e) {
            // For a dump, the dialog offers Prepare again; otherwise the raw read error is shown.
            if (dump) packProblem(g, "The pack cannot be used: " + e.getMessage(), pickPack);
            else error(e.getMessage());
            return;
        }
        // A non-null string from PackCheck.blocking is the reason this pack cannot start the game.
        String bad = PackCheck.blocking(this, p, gd);
        if (bad != null) {
            packProblem(g, bad, pickPack);
            return;
        }
        String lib = Pack.libraryProblem(new File(g.packDir), g.titleId);
        // Playable older library: the game starts now, and for a dump the update is started
        // alongside.
        if (lib != null && Pack.playableLibrary(new File(g.packDir), g.titleId) != null) {
            if (dump) Ondevice.autoUpdate(this, gd, new File(g.packDir), g.titleId);
            start(g);   // playable older library: run, update later
            return;
        }
        // Legacy library: the game also starts, after a long toast that suggests one more Prepare
        // shaders.
        if (lib != null && Pack.legacyLibrary(new File(g.packDir), g.titleId) != null) {
            if (dump) Ondevice.autoUpdate(this, gd, new File(g.packDir), g.titleId);
            Toast.makeText(this, "This game's shaders were made before versioned shader "
                    + "updates, so this app version cannot update them in part. "
                    + "You can keep playing on them, but updating the shaders "
                    + "once more with Prepare shaders is suggested: after that, "
                    + "shader fixes arrive as small incremental updates.",
                    Toast.LENGTH_LONG).show();
            start(g);
            return;
        }
        // Any other library problem asks first: a dump gets Prepare, anything else gets Start
        // anyway, and both get Pick pack folder and Cancel.
        if (lib != null) {
            // For a dump, a leading "Updates" or "Makes" in the shaders text is lowercased so that
            // it reads on after "Prepare ".
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("Shaders missing")
                    .setMessage((dump
                            ? "Prepare "
                                    + Ondevice.shadersText(new File(g.packDir), g.titleId)
                                            .replaceFirst("^Updates", "updates")
                                            .replaceFirst("^Makes", "makes")
                            : "Without them the game draws nothing.")
                            + "\n\n" + lib)
                    .setNeutralButton("Pick pack folder", (d, w) -> pickPack.run())
                    .setNegativeButton("Cancel", null);
            if (dump) b.setPositiveButton("Prepare",
                    (d, w) -> Ondevice.prepare(this, gd, false));
            else b.setPositiveButton("Start anyway", (d, w) -> start(g));
            b.show();
            return;
        }
        start(g);
    }

    /**
     * Shared by the unreadable-pack and blocking-pack cases of launch; Prepare again appears only
     * for a dump.
     */
    private void packProblem(Game g, String why, Runnable pickPack) {
        File gd = new File(g.gameDir);
        boolean dump = Ondevice.isDump(gd);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("The pack cannot start this game")
                .setMessage((dump ? "Prepare again fixes it from your dump,"
                        + " on this phone.\n\n" : "")
                        + why + "\n\nPack: " + g.packDir)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Pick pack folder", (d, w) -> pickPack.run());
        if (dump) b.setPositiveButton("Prepare again",
                (d, w) -> Ondevice.prepare(this, gd, false));
        b.show();
    }

    private void start(Game g) {
        // Game.touch runs before the activity starts; the title, the name and both folders go to
        // GameActivity as extras.
        Game.touch(this, g);
        startActivity(new Intent(this, GameActivity.class)
                .putExtra("title_id", g.titleId)
                .putExtra("name", g.name)
                .putExtra("game", g.gameDir)
                .putExtra("pack", g.packDir));
    }

    private String resLabel() {
        return Prefs.windowName(Prefs.window(this), true);
    }

    private void gameRes() {
        // An unknown stored value gives -1 from indexOf, which max turns into 0, so the first
        // option is preselected.
        int cur = Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)));
        new AlertDialog.Builder(this)
                .setTitle("Game resolution")
                .setSingleChoiceItems(Prefs.WINDOW_NAMES, cur, (d, w) -> {
                    // The chosen index maps straight back into WINDOWS, so WINDOW_NAMES and
                    // WINDOWS line up by position.
                    Prefs.window(this, Prefs.WINDOWS[w]);
                    refreshSettings();
                    d.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    static String capLabel(int cap) {
        // Negative means Default and 0 means the game's own rate; any other value is a number, so
        // capLabel(60) gives "60 fps".
        return cap < 0 ? "Default" : cap == 0 ? "The game's own" : cap + " fps";
    }

    private void fpsCap() {
        int cur = Prefs.fpsCap(this);
        // One extra leading item for Default (-1), so list index i+1 shows FPS_CAPS[i].
        String[] items = new String[Prefs.FPS_CAPS.length + 1];
        items[0] = capLabel(-1);
        int sel = 0;
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            items[i + 1] = capLabel(Prefs.FPS_CAPS[i]);
            // A stored cap that is not in FPS_CAPS leaves Default selected.
            if (Prefs.FPS_CAPS[i] == cur) sel = i + 1;
        }
        new AlertDialog.Builder(this)
                .setTitle("Frame rate cap")
                .setSingleChoiceItems(items, sel, (d, w) -> {
                    // Index 0 stores -1, and any other index w stores FPS_CAPS[w-1]; w=2 stores
                    // the second cap.
                    Prefs.fpsCap(this, w == 0 ? -1 : Prefs.FPS_CAPS[w - 1]);
                    refreshSettings();
                    d.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void frameGen() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // A null result means the file was not found, and the note then says where to put it.
        File dll = Lsfg.find(this);
        Lsfg.rows(this, box, Lsfg.note + (dll != null ? ""
                : ". Put it in Documents/Emulation/bios or Switch2, or pick it."),
                () -> {});
        Ui.add(box, Ui.small(this,
                "Ported from Eden (GPL-3.0-or-later). Lossless.dll is"
                        + " yours; it is never part of the app."), 10);
        Ui.sheet(this, "Frame generation", box)
                .setPositiveButton("Done", null)
                .setOnDismissListener(d -> refreshSettings())
                .setNeutralButton("Pick Lossless.dll", (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    // Picked under PICK_DLL; onActivityResult installs it through Lsfg.install and
                    // reports the outcome in a toast.
                    startActivityForResult(i, PICK_DLL);
                })
                .show();
    }

    /** Shares the newest log of any game. */
    private void shareLog() {
        shareLog(null);
    }

    /** Shares the newest log, of one game if titleId is given. */
    private void shareLog(String titleId) {
        File log = LogProvider.newest(this, titleId);
        // With no log found, the message says whether no log exists at all or none exists for this
        // game.
        if (log == null) {
            error(titleId == null ? "No log yet."
                    : "No log of this game yet.");
            return;
        }
        Uri uri = LogProvider.uri(log);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "daltavik log " + log.getName());
        // ClipData together with the read flag carries the read grant to
        // the target the user picks in the chooser.
        send.setClipData(ClipData.newRawUri(log.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A chooser, so the user picks the target app each time.
        startActivity(Intent.createChooser(send, "Share " + log.getName()));
    }

    void error(String msg) {
        // A plain dialog with only OK, used for every refusal in this activity.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show();
    }
}

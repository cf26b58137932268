package dev.daltavik.android;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/** FSR 1 upscaling: whether it is on and how sharp it is, as settings rows and
 *  as the game's environment. */
final class Fsr {

    private Fsr() {}

    static boolean on(Context ctx) {
        return Prefs.of(ctx).getBoolean("fsr", false);
    }

    /** The sharpness values, from sharpest to softest. */
    static final float[] SHARPS = {0.0f, 0.25f, 0.5f, 1.0f};

    /**
     * 0.25 is SHARPS[1], the button labelled "Default".
     */
    static float sharp(Context ctx) {
        return Prefs.of(ctx).getFloat("fsr_sharp", 0.25f);
    }

    /** Adds the FSR settings to the game's environment. */
    static void env(Context ctx, List<String> env) {
        // Written as 1 or 0, and the sharpness as Java float text, e.g. "DM_VK_FSR_SHARP=0.25".
        env.add("DM_VK_FSR=" + (on(ctx) ? 1 : 0));
        env.add("DM_VK_FSR_SHARP=" + sharp(ctx));
    }

    /** Appends the current settings to ctl.txt so a running game can pick them up. */
    private static void push(Context ctx) {
        // Without external storage, nothing is sent and the setting applies at the next start.
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) return;
        // Append mode, so lines build up in the file rather than replacing earlier ones.
        try (FileWriter w = new FileWriter(new File(ext, "ctl.txt"), true)) {
            w.write("env DM_VK_FSR=" + (on(ctx) ? 1 : 0) + "\n"
                + "env DM_VK_FSR_SHARP=" + sharp(ctx) + "\n");
        } catch (IOException e) {
            Native.note("[RED] FSR: the setting could not be sent to the game ("
                + e.getMessage() + "); it applies at the next start");
        }
    }

    /** The settings rows: a check box for FSR and a radio button per sharpness. */
    static void rows(Context ctx, LinearLayout col) {
        TextView head = new TextView(ctx);
        head.setText("Upscaling");
        head.setPadding(0, 24, 0, 0);
        col.addView(head);

        CheckBox cb = new CheckBox(ctx);
        cb.setText("FSR 1 (sharper when the picture is scaled up to the screen)");
        cb.setChecked(on(ctx));
        cb.setOnCheckedChangeListener((b, c) -> {
            // commit() is synchronous, so push() reads the new value.
            Prefs.of(ctx).edit().putBoolean("fsr", c).commit();
            push(ctx);
        });
        col.addView(cb);

        TextView sh = new TextView(ctx);
        sh.setText("Sharpness");
        col.addView(sh);
        RadioGroup rg = new RadioGroup(ctx);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        // One label per SHARPS entry, in the same order.
        String[] labels = {"Max", "Default", "Soft", "Softer"};
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton r = new RadioButton(ctx);
            r.setText(labels[i]);
            // The listener maps an ID back with id - 3000, so the IDs must follow SHARPS order.
            r.setId(3000 + i);
            rg.addView(r);
            // Exact comparison works because stored values come from SHARPS; any other stored
            // value leaves no button checked.
            if (SHARPS[i] == sharp(ctx)) r.setChecked(true);
        }
        rg.setOnCheckedChangeListener((g, id) -> {
            Prefs.of(ctx).edit().putFloat("fsr_sharp", SHARPS[id - 3000]).commit();
            push(ctx);
        });
        col.addView(rg);
    }
}

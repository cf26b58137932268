package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.IntConsumer;

// Frame generation via Lossless Scaling.
//
// The DLL is not shipped; the file is picked by the player (Settings) or
// found where it is already on the device.
final class Lsfg {
	// Where we look for a DLL that is already on the device (then also the
	// app's external files).
	static final String[] KNOWN = {
			"/storage/emulated/0/Documents/Emulation/bios/Lossless.dll",
			"/storage/emulated/0/Switch2/Lossless.dll",
			"/storage/emulated/0/Download/Lossless.dll",
	};

	// The values the UI offers
	static final int[] MULTS = {2, 3, 4};
	/**
	 * Here 0 is the "Fixed" choice, and in FLOWS it is "Auto".
	 */
	static final int[] TARGETS = {0, 60, 90, 120};
	static final int[] FLOWS = {0, 25, 50, 75, 100};

	// Where the last search ended (shown on the setting)
	static String note = "";

	private Lsfg() {}

	// The one private copy under the app's own internal files
	static File privateCopy(Context context) {
		return new File(context.getFilesDir(), "lsfg/Lossless.dll");
	}

	private static SharedPreferences prefs(Context c) {
		return Prefs.of(c);
	}

	static boolean on(Context c) {
		return prefs(c).getBoolean("lsfg", false);
	}

	static int multiplier(Context c) {
		return prefs(c).getInt("lsfg_mult", 2);
	}

	static int target(Context c) {
		return prefs(c).getInt("lsfg_target", 0);
	}

	static int flow(Context c) {
		return prefs(c).getInt("lsfg_flow", 75);
	}

	// A Windows DLL (starts with "MZ") and not something far too small
	private static boolean looksLikeDll(File file) {
		if (!file.isFile() || file.length() < 100_000)
			return false;

		try (InputStream in = new FileInputStream(file)) {
			// Both bytes must match; read() gives -1 at the end of the file, which never matches.
			return in.read() == 'M' && in.read() == 'Z';
		} catch (IOException | SecurityException unreadable) {
			// A file of another app on external storage can refuse to be opened
			return false;
		}
	}

	private static void copy(InputStream in, File dest) throws IOException {
		File folder = dest.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("cannot create " + folder);

		// Through a temporary file, so that a broken copy never looks valid
		File part = new File(dest.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
		if (!part.renameTo(dest))
			throw new IOException("cannot replace " + dest);
	}

	// Find the DLL: a file already on the device is copied to the app's
	// own storage and used from there; otherwise the copy picked earlier.
	static File find(Context context) {
		File copy = privateCopy(context);
		File appDir = context.getExternalFilesDir(null);
		// KNOWN is never changed; a longer array is built when the app's folder is added.
		String[] spots = KNOWN;
		if (appDir != null) {
			spots = new String[KNOWN.length + 1];
			System.arraycopy(KNOWN, 0, spots, 0, KNOWN.length);
			spots[KNOWN.length] = new File(appDir, "Lossless.dll").getPath();
		}
		for (String spot : spots) {
			File source = new File(spot);
			if (!looksLikeDll(source))
				continue;

			// Another app's file can refuse to be read at all
			try {
				// One that we already have, unchanged, stays untouched
				if (copy.isFile() && copy.length() == source.length()
						&& copy.lastModified() == source.lastModified()) {
					note = "Lossless.dll from " + spot;
					return copy;
				}

				try (InputStream in = new FileInputStream(source)) {
					copy(in, copy);
				}
				// Without this stamp, the next find would copy the file again.
				copy.setLastModified(source.lastModified());
				note = "Lossless.dll from " + spot;
				return copy;
			} catch (IOException | SecurityException unusable) {
				note = "Lossless.dll at " + spot + " could not be copied: "
						+ unusable.getMessage();
			}
		}

		// Picked earlier
		if (looksLikeDll(copy)) {
			note = "Lossless.dll: the copy picked earlier";
			return copy;
		}

		// A copy failure stays the reason shown
		if (note.isEmpty() || !note.contains("could not"))
			note = "Lossless.dll not found (looked in Documents/Emulation/bios, Switch2,"
					+ " Download and the app's files)";
		return null;
	}

	// The DLL that the player picked; null on success, else the reason
	static String install(Context context, Uri uri) {
		File dest = privateCopy(context);
		// Copied beside the copy in use, so that a wrong pick leaves that one in place
		File got = new File(dest.getPath() + ".new");
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			if (in == null)
				return "cannot open " + uri;
			copy(in, got);
		} catch (IOException | SecurityException e) {
			return e.getMessage();
		}
		// The check comes after copying, because a content URI has no file to inspect beforehand.
		if (!looksLikeDll(got)) {
			got.delete();
			return "that file is not a Windows DLL";
		}
		if (!got.renameTo(dest))
			return "cannot replace " + dest;
		note = "Lossless.dll: picked by hand";
		return null;
	}

	// The launch environment for the core
	static void env(Context c, List<String> env) {
		// The path is passed only when the file is there
		File dll = find(c);
		if (dll != null)
			env.add("DM_LSFG_DLL=" + dll.getPath());
		env.add("DM_LSFG=" + (on(c) ? 1 : 0));
		env.add("DM_LSFG_MULT=" + multiplier(c));
		env.add("DM_LSFG_TARGET=" + target(c));
		env.add("DM_LSFG_FLOW=" + flow(c));
	}

	// Choice buttons over an int row; pick receives the chosen value
	private static RadioGroup choice(Context c, int[] values, int value, String[] labels,
			IntConsumer pick) {
		RadioGroup row = new RadioGroup(c);
		row.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < values.length; i++) {
			RadioButton button = new RadioButton(c);
			button.setText(labels[i]);
			// The id encodes the index, for example 1002 maps to values[2], which is 4 in MULTS.
			button.setId(1000 + i);
			row.addView(button);
			// A stored value that is not in values leaves no button checked.
			if (values[i] == value)
				button.setChecked(true);
		}
		// The listener is set after the initial check, so restoring the stored value does not call
		// pick.
		row.setOnCheckedChangeListener((group, id) -> pick.accept(values[id - 1000]));
		return row;
	}

	// The frame-generation section of the Settings. apply is run after each
	// change; the returned TextView shows the DLL status.
	static TextView rows(Context c, LinearLayout box, String state, Runnable apply) {
		TextView title = new TextView(c);
		title.setText("Frame generation (Lossless Scaling, your own Lossless.dll)");
		title.setPadding(0, 24, 0, 0);
		box.addView(title);

		CheckBox on = new CheckBox(c);
		on.setText("Frame generation (LSFG)");
		on.setChecked(on(c));
		on.setOnCheckedChangeListener((b, v) -> {
			// commit, so the new value is stored before apply runs
			prefs(c).edit().putBoolean("lsfg", v).commit();
			apply.run();
		});
		box.addView(on);

		TextView dllStatus = new TextView(c);
		dllStatus.setText(state);
		dllStatus.setTextSize(12);
		box.addView(dllStatus);

		TextView multLabel = new TextView(c);
		multLabel.setText("Frames per game frame");
		box.addView(multLabel);
		box.addView(choice(c, MULTS, multiplier(c),
				new String[]{"2x", "3x", "4x"}, v -> {
					prefs(c).edit().putInt("lsfg_mult", v).commit();
					apply.run();
				}));

		TextView targetLabel = new TextView(c);
		targetLabel.setText("Target frame rate (the multiplier follows it)");
		box.addView(targetLabel);
		box.addView(choice(c, TARGETS, target(c),
				new String[]{"Fixed", "60", "90", "120"}, v -> {
					prefs(c).edit().putInt("lsfg_target", v).commit();
					apply.run();
				}));

		// Flow = the resolution of the motion estimation
		TextView flowLabel = new TextView(c);
		flowLabel.setText("Motion estimation resolution (lower is faster; Auto = the game's own)");
		box.addView(flowLabel);
		box.addView(choice(c, FLOWS, flow(c),
				new String[]{"Auto", "25%", "50%", "75%", "100%"}, v -> {
					prefs(c).edit().putInt("lsfg_flow", v).commit();
					apply.run();
				}));

		// The mode is stated rather than offered as a choice
		TextView mode = new TextView(c);
		mode.setText("Mode: performance (the only shader set Eden's LSFG uses)");
		mode.setTextSize(12);
		box.addView(mode);
		return dllStatus;
	}

	// Pushes the current settings into a running stream
	static void push(Context c) {
		// Reads the stored settings, so it sees a change only after the commit.
		Native.frameGenSet(on(c), multiplier(c), target(c), flow(c));
	}
}

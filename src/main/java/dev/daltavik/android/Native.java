package dev.daltavik.android;

import android.view.Surface;

// The JNI methods of the per-title host library
final class Native {
	// The title whose host this process has loaded; a process runs the
	// host of one title only.
	private static String loaded;

	private Native() {}

	// Bind this process to a title by loading its host libraries
	static synchronized void load(String titleId) {
		// Loading the same title again does nothing. The method is synchronized, so two threads
		// cannot both load a title.
		if (titleId.equals(loaded))
			return;
		// Libraries cannot be unloaded, so a second title in one process is refused.
		if (loaded != null)
			throw new IllegalStateException("this process runs the host of " + loaded
					+ ", not " + titleId);
		// An absent host gets a readable message, not a crash
		String why = Profile.missing(titleId, null);
		if (why != null)
			throw new IllegalStateException(why);
		try {
			// loaded is set only after both libraries load, so after a failure a later call for
			// the same title tries again.
			System.loadLibrary("nxhost_" + titleId);
			System.loadLibrary("nxlaunch_" + titleId);
		} catch (UnsatisfiedLinkError e) {
			throw new IllegalStateException("The host of " + titleId
					+ " cannot be loaded: " + e.getMessage());
		}
		loaded = titleId;
	}

	// One line for the external log
	static native void note(String text);
	static native int openLog(String dest);
	static native int start(String[] argv, String[] env, String log4jXml, String guestDir);
	static native String readiness(String[] missing);
	static native boolean hasSelftest();
	static native int selftest(Surface surface, int frames);
	static native void setSurface(Surface surface);
	static native void lifecycle(int event);
	static native int paused();
	static native boolean fps(float[] out);
	static native void picturePlace(float w, float h);
	// FPS cap of the emulation
	static native void fpsCapSet(int cap);
	static native String fpsCapStatus();

	// Touch overlay: left, top, right, bottom, scale, opacity
	static native void touchLayout(float l, float t, float r, float b, float scale, float opacity);
	static native void touchControlsEnable(boolean enabled);
	static native int touchControlsSet(float[] layout);
	static native void touchControlsState(long[] form, float[] scalars);
	static native void audioRouteChanged();
	static native void audioInterrupt(boolean began);

	static native void touch(int finger, int action, float x, float y);
	static native boolean hasInput();
	static native boolean key(int code, int action, boolean source);
	static native boolean axes(int kind, int[] axes, float[] values);
	static native int deviceAdded(int sdl_id, String name, boolean gamepad);
	static native void deviceRemoved(int kernel_id);
	static native boolean motionStart();
	static native void motionStop();
	// Display rotation, so the motion reports follow how the phone is held
	static native void motionRotation(int rotation);

	static native String frameGenStatus();
	// The settings of the LSFG generator, pushed into a running stream
	static native void frameGenSet(boolean on, int multiplier, int target,
			int flow);
}

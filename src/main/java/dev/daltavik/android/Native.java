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
	static native int start(String[] argv, String[] env, String logPath, String guestDir);
	static native String readiness(String[] driverEnv);
	static native boolean hasSelftest();
	static native int selftest(Surface surface, int frames);
	static native void setSurface(Surface surface);
	static native void lifecycle(int event);
	static native int paused();
	static native boolean fps(float[] out);
	static native void picturePlace(float x, float y);
	// FPS cap of the emulation
	static native void fpsCapSet(int cap);
	static native String fpsCapStatus();

	// Touch overlay: the view's width and height, then the picture's x, y, width and height
	static native void touchLayout(float viewW, float viewH, float picX, float picY, float picW, float picH);
	static native void touchControlsEnable(boolean enabled);
	static native int touchControlsSet(float[] layout);
	static native void touchControlsState(long[] pressed, float[] sticks);
	static native void audioRouteChanged();
	static native void audioInterrupt(boolean began);

	static native void touch(int action, int pointer, float x, float y);
	static native boolean hasInput();
	static native boolean key(int device, int code, boolean down);
	static native boolean axes(int device, int[] axes, float[] values);
	static native int deviceAdded(int device, String name, boolean gamepad);
	static native void deviceRemoved(int device);
	static native boolean motionStart();
	static native void motionStop();
	// Display rotation, so the motion reports follow how the phone is held
	static native void motionRotation(int rotation);

	static native String frameGenStatus();
	// The settings of the LSFG generator, pushed into a running stream
	static native void frameGenSet(boolean on, int multiplier, int target,
			int flow);
}

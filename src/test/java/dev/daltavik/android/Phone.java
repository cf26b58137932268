/*
 * Prepares the simulated phone for each test: an external storage folder, the All files access app
 * op allowed or denied, and one PackService instance that binds, starts and PendingIntents all
 * reach. The static pack links setUp, ended() and the Starts shadow, so setUp must run before
 * anything starts the service. The Starts and Power shadows take the place of Robolectric's
 * context and power manager behaviour where the app depends on more than those provide.
 */
package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import java.io.File;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/** The phone the app runs on: its shared storage, whether the app has All files access, and
 *  binds to and starts of PackService that reach the app's own service, as Android's would. */
final class Phone {
    private Phone() {}

    /** The app's PackService of this test, and the last start id it was given. */
    private static PackService pack;
    /**
     * Incremented before each delivery, so the first start of a service gets id 1.
     */
    private static int startId;

    /** Sets the phone up; returns its shared storage folder. */
    static File setUp(boolean allFilesAccess) {
        // Frames come when a test moves the clock: the background's animation never ends.
        ShadowChoreographer.setPaused(true);
        // The returned folder is the phone's external storage root that the tests write dumps and
        // packs into.
        File root = ShadowEnvironment.addExternalDir("storage");
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED makes the app see All files access as denied; MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                allFilesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        Intent bind = new Intent(app, PackService.class);
        // Creates the service and runs its onCreate, as the system would before the first bind.
        pack = Robolectric.setupService(PackService.class);
        // Any bind with this intent receives pack's binder, so the activity and the start path
        // work with the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                pack.onBind(bind));
        return root;
    }

    /** Whether PackService has left the foreground: its worker ended, and a start is taken. */
    static boolean ended() {
        // True once the service has called stopForeground.
        return shadowOf(pack).isForegroundStopped();
    }

    /** Robolectric only notes a started service; Android hands the intent to the service's
     *  onStartCommand on the main thread, which this does for PackService (startForegroundService
     *  and PendingIntents come through startService). Named in robolectric.properties. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Starts extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            // The super call still records the start, so Robolectric's own bookkeeping of started
            // services stays in place.
            ComponentName c = super.startService(service);
            // Read once, so the posted task uses the service that was current when the start
            // happened.
            PackService s = pack;
            // Only starts that name PackService are delivered; a start for any other service is
            // only recorded.
            if (s != null && c != null && c.getClassName().equals(PackService.class.getName()))
                new Handler(Looper.getMainLooper()).post(() -> s.onStartCommand(service, 0, ++startId));
            return c;
        }
    }

    /** Robolectric's power manager takes thermal listeners without an executor only; the app
     *  gives one. Named in robolectric.properties. */
    @Implements(PowerManager.class)
    public static class Power extends ShadowPowerManager {
        @Implementation
        protected void addThermalStatusListener(Executor executor,
                PowerManager.OnThermalStatusChangedListener listener) {
            // The executor is dropped, and the listener is registered the way the shadow already
            // supports.
            addThermalStatusListener(listener);
        }
    }
}

package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowEnvironment;

/** The phone the app runs on: its shared storage, whether the app has All files access, and
 *  binds to PackService that reach the app's own service, as Android's would. */
final class Phone {
    private Phone() {}

    /** Sets the phone up; returns its shared storage folder. */
    static File setUp(boolean allFilesAccess) {
        // Frames come when a test moves the clock: the background's animation never ends.
        ShadowChoreographer.setPaused(true);
        File root = ShadowEnvironment.addExternalDir("storage");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                allFilesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        Intent bind = new Intent(app, PackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(PackService.class).onBind(bind));
        return root;
    }

    /** Robolectric's power manager takes thermal listeners without an executor only; the app
     *  gives one. Named in robolectric.properties. */
    @Implements(PowerManager.class)
    public static class Power extends ShadowPowerManager {
        @Implementation
        protected void addThermalStatusListener(Executor executor,
                PowerManager.OnThermalStatusChangedListener listener) {
            addThermalStatusListener(listener);
        }
    }
}

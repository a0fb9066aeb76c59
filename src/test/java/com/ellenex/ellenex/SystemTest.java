/*
 * Checks the module's device and system methods against conditions that Robolectric can fake. The
 * trust check is driven by the install source, the debug flag, the build tags and the installed
 * packages; the other tests cover memory info, removable storage and, for exit, the current
 * activity. newContext is overridden so that the context reports the activity field, which stays
 * null unless a test sets it.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class SystemTest extends ModuleTestSupport {
    private Activity activity;

    @Override
    protected ReactApplicationContext newContext() {
        // The anonymous subclass reads the field on every call, so an activity set after
        // startModule still reaches the module.
        return new ReactApplicationContext(app) {
            @Override
            public Activity getCurrentActivity() {
                return activity;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> trust() {
        return resolved(p -> module.checkLocalDeviceTrust(p));
    }

    @Test
    public void trustedOnlyWithNoReason() {
        // With the install source set to the Play Store's package and nothing else changed, the
        // check allows ads and gives an empty reasons list. Each trust() call runs the check anew.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals(true, trust().get("allowAds"));
        assertEquals(Arrays.asList(), trust().get("reasons"));
    }

    @Test
    public void reasonsComeInFixedOrder() {
        // The default Robolectric setup has no installer, so this reason appears on its own before
        // the other conditions are faked.
        assertEquals(Arrays.asList("not_play_store"), trust().get("reasons"));
        // Each of the next three changes adds one reason. The expected list is alphabetical, not
        // in the order the conditions were set.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A tags string that holds test-keys next to release-keys is enough for the test_keys
        // reason.
        ShadowBuild.setTags("release-keys,test-keys");
        PackageInfo magisk = new PackageInfo();
        // Installing a package with this name is what produces root_detected in this test.
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        Map<String, Object> result = trust();
        assertEquals(false, result.get("allowAds"));
        assertEquals(Arrays.asList("debuggable", "not_play_store", "root_detected", "test_keys"), result.get("reasons"));
    }

    @Test
    public void uptimeAndMemory() {
        assertTrue((Double) resolved(p -> module.getSystemUptime(p)) >= 0);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 12345;
        info.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        Map<String, Object> memory = resolved(p -> module.getMemoryInfo(p));
        // availMem is a long, but it comes back as a Double, so the expected value is 12345.0; a
        // Long would not be equal to it.
        assertEquals(12345.0, memory.get("availSystemMem"));
        assertEquals(true, memory.get("lowMemory"));
        assertTrue((Double) memory.get("remainingHeap") > 0);
    }

    @Test
    public void externalDirs() {
        File files = app.getExternalFilesDir(null);
        // Directory paths come back with a trailing slash added.
        assertEquals(files.getAbsolutePath() + "/", resolved(p -> module.getPrimaryExternalFilesDir(p)));
        // Until the shadow marks a folder as removable and mounted, the removable getters resolve
        // null and the availability check gives false.
        assertNull(resolved(p -> module.getRemovableExternalFilesDir(p)));
        assertNull(resolved(p -> module.getRemovableExternalCacheDir(p)));
        assertEquals(false, resolved(p -> module.isRemovableSdCardAvailable(p)));

        File cache = app.getExternalCacheDir();
        for (File dir : new File[] {files, cache}) {
            // Both folders are marked removable and mounted. After this, the same primary files
            // folder is also returned as the removable one.
            ShadowEnvironment.setExternalStorageRemovable(dir, true);
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        assertEquals(files.getAbsolutePath() + "/", resolved(p -> module.getRemovableExternalFilesDir(p)));
        assertEquals(cache.getAbsolutePath() + "/", resolved(p -> module.getRemovableExternalCacheDir(p)));
        assertEquals(true, resolved(p -> module.isRemovableSdCardAvailable(p)));
    }

    @Test
    public void exitFinishesTheActivityThenKillsTheProcess() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ShadowProcess keeps its record of killed pids in static state, so the record is cleared
        // before the check.
        ShadowProcess.clearKilledProcesses();
        assertEquals(true, resolved(p -> module.exitAppCleanly(p)));
        assertTrue(activity.isFinishing());
        // The kill does not happen inside exitAppCleanly: the promise resolves and the activity
        // finishes first.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Polls up to 40 times at 50 ms, about two seconds in all, for the deferred kill.
        for (int i = 0; i < 40 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

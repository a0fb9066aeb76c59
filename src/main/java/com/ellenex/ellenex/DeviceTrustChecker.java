/*
 * Decides whether ads may be shown by checking four device and install signals: the app's
 * debuggable flag, whether the installer was the Play Store package, root indicators, and a
 * test-keys build tag. evaluate gathers the signals, buildReasons turns each failing one into a
 * short string, and Result.allowAds is true only when that list is empty. Any exception during
 * gathering gives a Result with allowAds false and the single reason "evaluate_failed". The only
 * shared state is the two static lookup arrays, which are never modified.
 */
package com.ellenex.ellenex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DeviceTrustChecker {
    public static final DeviceTrustChecker INSTANCE = new DeviceTrustChecker();

    /**
     * Filesystem markers of root access. The first path that exists ends the scan, so order only
     * affects speed.
     */
    private static final String[] rootBinaryPaths = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
        "/su/bin/su",
        "/sbin/.magisk",
        "/cache/.disable_magisk",
        "/system/xbin/daemonsu",
        "/system/bin/.ext/.su"
    };

    /**
     * Package names whose presence on the device counts as root, checked only when no marker path
     * exists.
     */
    private static final String[] rootManagerPackages = {
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.noshufou.android.su"
    };

    
    private DeviceTrustChecker() {
    }

    /**
     * Returns true on the first hit: files are checked first and packages only afterwards. For a
     * missing package, getPackageInfo throws NameNotFoundException, which is swallowed so the next
     * name is tried.
     */
    private final boolean isRooted(Context context) {
        boolean found;
        String[] paths = rootBinaryPaths;
        int length = paths.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                found = false;
                break;
            }
            if (new File(paths[index]).exists()) {
                found = true;
                break;
            }
            index++;
        }
        // Returning here skips the package lookups entirely once a root binary is found.
        if (found) {
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : rootManagerPackages) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                // Reaching this line means the lookup succeeded, so the package is installed.
                return true;

            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * A null installer, as with sideloaded or adb installs, compares unequal and gives false. Any
     * exception also gives false, which buildReasons reports as "not_play_store".
     */
    private final boolean isFromPlayStore(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // On API 30 and above, either the installing or the initiating package may match.
            // Older releases only have the single installer name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                Intrinsics.checkNotNullExpressionValue(installSourceInfo, "getInstallSourceInfo(...)");
                return Intrinsics.areEqual(installSourceInfo.getInstallingPackageName(), "com.android.vending") || Intrinsics.areEqual(installSourceInfo.getInitiatingPackageName(), "com.android.vending");
            }
            return Intrinsics.areEqual(packageManager.getInstallerPackageName(packageName), "com.android.vending");
        } catch (Exception e) {
            return false;
        }
    }

    private final boolean hasTestKeys() {
        String tags = Build.TAGS;
        // Case-sensitive substring match, since ignoreCase is false. A null tag string counts as
        // no test keys.
        return tags != null && StringsKt.contains(tags, "test-keys", false);
    }

    public final DeviceTrustChecker.Result evaluate(Context context) {
        DeviceTrustChecker.Result result;
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // FLAG_DEBUGGABLE comes from the manifest's debuggable attribute, so it is set on
            // debug builds.
            boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            boolean fromPlayStore = isFromPlayStore(context);

            boolean rooted = isRooted(context);

            boolean testKeys = hasTestKeys();

            List<String> reasons = buildReasons(isDebuggable, fromPlayStore, rooted, testKeys);
            // Example: a debug build installed over adb gives ["debuggable", "not_play_store"], so
            // allowAds is false.
            result = new DeviceTrustChecker.Result(reasons.isEmpty(), reasons);
        } catch (Exception e) {
            result = new DeviceTrustChecker.Result(false, CollectionsKt.listOf("evaluate_failed"));
        }
        return result;
    }

    /**
     * Each true risk flag adds one reason in a fixed order. A false hasPlayInstaller adds a
     * reason, because a Play install is the expected case. Example: (false, true, false, false)
     * gives an empty list.
     */
    public final List<String> buildReasons(boolean isDebuggable, boolean hasPlayInstaller, boolean isRooted, boolean hasTestKeys) {
        List<String> reasons = new ArrayList<>();
        if (isDebuggable) {
            reasons.add("debuggable");
        }
        if (!hasPlayInstaller) {
            reasons.add("not_play_store");
        }
        if (isRooted) {
            reasons.add("root_detected");
        }
        if (hasTestKeys) {
            reasons.add("test_keys");
        }
        return reasons;
    }

    /**
     * Immutable pair of the ad decision and its reasons. The list is stored as passed, and
     * equality compares both fields.
     */
    public static final class Result {
        private final boolean allowAds;
        private final List<String> reasons;

        public Result(boolean allowAds, List<String> reasons) {
            Intrinsics.checkNotNullParameter(reasons, "reasons");
            this.allowAds = allowAds;
            this.reasons = reasons;
        }

        public final boolean getAllowAds() {
            return this.allowAds;
        }

        public final List<String> getReasons() {
            return this.reasons;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Result)) {
                return false;
            }
            DeviceTrustChecker.Result result = (DeviceTrustChecker.Result) other;
            if (this.allowAds != result.allowAds) {
                return false;
            }
            if (!Intrinsics.areEqual(this.reasons, result.reasons)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal results hash alike.
            return (Boolean.hashCode(this.allowAds) * 31) + this.reasons.hashCode();
        }

        @Override
        public String toString() {
            return "Result(allowAds=" + this.allowAds + ", reasons=" + this.reasons + ")";
        }
    }
}

// Stand-in for SoLoader's SysUtil: the device's ABIs and an ABI's rank among them.
package com.facebook.soloader;

import android.os.Build;

public final class SysUtil {
    private SysUtil() {}

    /** The ABIs this device runs, best first. */
    public static String[] j() {
        return Build.SUPPORTED_ABIS.clone();
    }

    /** The index of abi in abis, or -1 when it is not there. */
    public static int e(String[] abis, String abi) {
        for (int i = 0; i < abis.length; i++) {
            if (abis[i] != null && abis[i].equals(abi)) {
                return i;
            }
        }
        return -1;
    }
}

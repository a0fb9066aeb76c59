/*
 * Initializes the shared random generator once per process: the volatile flag gives a lock-free
 * fast path, and the second check inside the lock keeps concurrent first calls from initializing
 * twice.
 */
package app.crypto;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

public final class CryptoInitializer {
    private static volatile boolean initialized;
    public static final CryptoInitializer instance = new CryptoInitializer();

    private CryptoInitializer() {
    }

    public final void initialize(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (!initialized) {
                SecureRandomHolder.instance.initialize(application);
                initialized = true;
            }
        }
    }
}

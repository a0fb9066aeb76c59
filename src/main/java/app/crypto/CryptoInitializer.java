package app.crypto;

import android.app.Application;

import j6.j_2;

public final class CryptoInitializer {
    private static volatile boolean initialized;
    public static final CryptoInitializer instance = new CryptoInitializer();

    private CryptoInitializer() {
    }

    public final void initialize(Application application) {
        j_2.f(application, "application");
        // Double-checked: once the volatile flag is set, calls skip the lock, and the lock keeps
        // initialization to a single run.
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

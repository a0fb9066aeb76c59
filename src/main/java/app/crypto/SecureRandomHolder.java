package app.crypto;

import N8.h_2;

import U8.f_2;

import android.app.Application;
import android.os.Build;

import j6.j_2;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public final class SecureRandomHolder {
    public static final SecureRandomHolder instance = new SecureRandomHolder();
    private static final AtomicReference randomRef = new AtomicReference(null);

    private SecureRandomHolder() {
    }

    /**
     * Throws until initialize has stored a generator.
     */
    public final SecureRandom getRandom() {
        SecureRandom secureRandom = (SecureRandom) randomRef.get();
        if (secureRandom != null) {
            return secureRandom;
        }
        throw new IllegalStateException("BcSecureRandomHolder not initialized");
    }

    public final void initialize(Application application) {
        j_2.f(application, "app");
        AtomicReference atomicReference = randomRef;
        // Returns without change once a generator is stored.
        if (atomicReference.get() != null) {
            return;
        }
        final SecureRandom secureRandom = new SecureRandom();
        // Build fingerprint, board and files path make these bytes differ per device and per
        // install.
        byte[] strongKeyBytes = (Build.FINGERPRINT + '|' + Build.BOARD + '|' + application.getFilesDir().getAbsolutePath()).getBytes(C7.d_2.b);
        j_2.e(strongKeyBytes, "getBytes(...)");
        // Entropy sources handed to f_2 draw from the same SecureRandom.
        f_2 generator = new f_2(i -> new RandomBitSource(i, secureRandom));
        generator.d(strongKeyBytes);
        Q8.a_2 params = new Q8.a_2(new h_2());
        byte[] seed = secureRandom.generateSeed(32);
        try {
            atomicReference.set(generator.b(params, seed, false));
        } finally {
            // Seed and device bytes are zeroed even when building the generator throws.
            Arrays.fill(seed, (byte) 0);
            Arrays.fill(strongKeyBytes, (byte) 0);
        }
    }
}

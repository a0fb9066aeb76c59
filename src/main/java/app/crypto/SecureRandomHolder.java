/*
 * Builds one process-wide HMAC-SHA256 DRBG with Bouncy Castle's SP 800-90A builder and serves it
 * through getRandom, which throws IllegalStateException until initialize has run. Entropy and
 * nonce come from the platform SecureRandom, and a personalization string mixes in build fields
 * and the app's files path.
 */
package app.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;

import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

import android.app.Application;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public final class SecureRandomHolder {
    public static final SecureRandomHolder instance = new SecureRandomHolder();
    private static final AtomicReference randomRef = new AtomicReference(null);

    private SecureRandomHolder() {
    }

    public final SecureRandom getRandom() {
        SecureRandom secureRandom = (SecureRandom) randomRef.get();
        if (secureRandom != null) {
            return secureRandom;
        }
        throw new IllegalStateException("BcSecureRandomHolder not initialized");
    }

    public final void initialize(Application application) {
        Intrinsics.checkNotNullParameter(application, "app");
        // The check and the later set are separate steps; CryptoInitializer makes this call under
        // its own lock.
        if (randomRef.get() != null) {
            return;
        }
        final SecureRandom secureRandom = new SecureRandom();
        byte[] strongKeyBytes = (Build.FINGERPRINT + '|' + Build.BOARD + '|' + application.getFilesDir().getAbsolutePath()).getBytes(kotlin.text.Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(strongKeyBytes, "getBytes(...)");
        // Entropy sources handed to the DRBG builder draw from the same SecureRandom.
        SP800SecureRandomBuilder generator = new SP800SecureRandomBuilder(i -> new RandomBitSource(i, secureRandom));
        generator.setPersonalizationString(strongKeyBytes);
        HMac mac = new HMac(new SHA256Digest());
        // These 32 bytes go to buildHMAC as the nonce, and the false argument turns prediction
        // resistance off.
        byte[] seed = secureRandom.generateSeed(32);
        try {
            randomRef.set(generator.buildHMAC(mac, seed, false));
        } finally {
            // The local nonce and personalization arrays are zeroed even if building fails.
            Arrays.fill(seed, (byte) 0);
            Arrays.fill(strongKeyBytes, (byte) 0);
        }
    }
}

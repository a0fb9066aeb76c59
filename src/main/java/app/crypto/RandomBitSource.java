/*
 * Supplies entropy to the DRBG builder from a SecureRandom, with length in bits rounded up to
 * whole bytes, so 256 bits give 32 bytes and 257 give 33; it reports no prediction resistance.
 */
package app.crypto;

import java.security.SecureRandom;

public final class RandomBitSource implements org.bouncycastle.crypto.prng.EntropySource {
    final int length;
    final SecureRandom random;

    RandomBitSource(int i, SecureRandom secureRandom) {
        this.length = i;
        this.random = secureRandom;
    }

    @Override
    public byte[] getEntropy() {
        byte[] bytes = new byte[(this.length + 7) / 8];
        this.random.nextBytes(bytes);
        return bytes;
    }

    @Override
    public int entropySize() {
        return this.length;
    }

    @Override
    public boolean isPredictionResistant() {
        return false;
    }
}

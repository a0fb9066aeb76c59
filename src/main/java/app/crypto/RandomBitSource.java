package app.crypto;

import java.security.SecureRandom;

public final class RandomBitSource implements U8.b_2 {
    final int length;
    final SecureRandom random;

    RandomBitSource(int i, SecureRandom secureRandom) {
        this.length = i;
        this.random = secureRandom;
    }

    @Override
    public byte[] a() {
        // Rounds the bit count up to whole bytes: 12 gives 2, 256 gives 32.
        byte[] bytes = new byte[(this.length + 7) / 8];
        this.random.nextBytes(bytes);
        return bytes;
    }

    @Override
    public int b() {
        return this.length;
    }
}

/*
 * Returns key bytes by XOR-unmasking stored arrays with a repeating 8-byte mask. Each call builds
 * a fresh array, so a caller can wipe the result, as CryptoUtils.deriveArgon2Key does, without
 * altering the stored data. Only key version 1 and the default key can be produced.
 */
package com.ellenex.ellenex;

public final class KeyStore2 {

    public static final KeyStore2 INSTANCE = new KeyStore2();

    // Placeholder key material.
    private static final byte[] xorKey = new byte[] {
            (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };

    // Placeholder key material.
    private static final byte[] keyV1Data = new byte[] {
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };

    // Placeholder key material.
    private static final byte[] keyDefault = new byte[] {
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };

    private KeyStore2() {}

    public final byte[] getDefaultKey() {
        // Mask byte i % 8 is used at index i. For this 23-byte array, index 9 uses mask byte 1 and
        // index 22 uses mask byte 6.
        byte[] res = new byte[keyDefault.length];
        for (int i = 0; i < keyDefault.length; i++) {
            res[i] = (byte) (keyDefault[i] ^ xorKey[i % xorKey.length]);
        }
        return res;
    }

    public final byte[] getVersionedKey(int keyVersion) {
        byte[] rawKey;
        // Any version other than 1 throws before an array is allocated, so callers must handle
        // IllegalArgumentException for unknown versions.
        if (keyVersion == 1) {
            rawKey = keyV1Data;
        } else {
            throw new IllegalArgumentException("Unsupported Key Version: " + keyVersion);
        }
        
        // The result has the same length as the stored data, 30 bytes for version 1, not the
        // length of the mask.
        byte[] res = new byte[rawKey.length];
        for (int i = 0; i < rawKey.length; i++) {
            res[i] = (byte) (rawKey[i] ^ xorKey[i % xorKey.length]);
        }
        return res;
    }
}

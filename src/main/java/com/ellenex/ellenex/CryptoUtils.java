package com.ellenex.ellenex;

import app.crypto.CryptoPrimitives;

import org.bouncycastle.crypto.macs.HMac;

import org.bouncycastle.crypto.params.KeyParameter;

import org.bouncycastle.crypto.digests.SHA256Digest;

import java.util.Arrays;

public final class CryptoUtils {

    public static final CryptoUtils INSTANCE = new CryptoUtils();

    private CryptoUtils() {}

    public final char[] bytesToHexChars(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int unsignedByte = bytes[i] & 255;
            chars[(i * 2)] = hexArray[unsignedByte >>> 4];
            chars[(i * 2) + 1] = hexArray[unsignedByte & 15];
        }
        return chars;
    }

    public final String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public final byte[] hmacTag(byte[] key, byte[] data) {
        // Keyed MAC over the data, truncated to 16 bytes.
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);

        byte[] temp = new byte[mac.getMacSize()];
        mac.doFinal(temp, 0);
        byte[] out = new byte[16];
        System.arraycopy(temp, 0, out, 0, 16);

        return out;
    }

    public final String hashPin(String pin, String saltHex) {
        byte[] salt = hexToBytes(saltHex);
        char[] passwordChars = pin.toCharArray();
        try {
            byte[] keyInfo = CryptoPrimitives.INSTANCE.deriveKeyPbkdf2(passwordChars, salt, 100000, 32);
            return bytesToHex(keyInfo);
        } finally {
            Arrays.fill(passwordChars, '\u0000');
        }
    }

    public final String hashPinStrong(String pin, String saltHex) {
        byte[] salt = hexToBytes(saltHex);
        char[] passwordChars = pin.toCharArray();
        byte[] keyInfo = CryptoPrimitives.INSTANCE.deriveKeyPbkdf2(passwordChars, salt, 200000, 32);
        return bytesToHex(keyInfo);
    }

    public final byte[] deriveArgon2Key(String pin, byte[] salt, int keyVersion, int kdfType) {
        byte[] keyBytes = KeyStore2.INSTANCE.getVersionedKey(keyVersion);
        char[] passwordChars;
        if (pin == null || pin.length() == 0) {
            char[] suffix = "_std".toCharArray();
            char[] keyChars = new char[keyBytes.length];
            for (int i = 0; i < keyBytes.length; i++) {
                keyChars[i] = (char) (keyBytes[i] & 255);
            }
            passwordChars = new char[keyChars.length + suffix.length];
            System.arraycopy(keyChars, 0, passwordChars, 0, keyChars.length);
            System.arraycopy(suffix, 0, passwordChars, keyChars.length, suffix.length);
            Arrays.fill(keyChars, '\u0000');
            Arrays.fill(suffix, '\u0000');
        } else {
            char[] suffix = ("_pin:" + pin).toCharArray();
            char[] keyChars = new char[keyBytes.length];
            for (int i = 0; i < keyBytes.length; i++) {
                keyChars[i] = (char) (keyBytes[i] & 255);
            }
            passwordChars = new char[keyChars.length + suffix.length];
            System.arraycopy(keyChars, 0, passwordChars, 0, keyChars.length);
            System.arraycopy(suffix, 0, passwordChars, keyChars.length, suffix.length);
            Arrays.fill(keyChars, '\u0000');
            Arrays.fill(suffix, '\u0000');
        }
        Arrays.fill(keyBytes, (byte) 0);
        byte[] keyInfo;
        if (kdfType == 1) {
            keyInfo = CryptoPrimitives.INSTANCE.deriveKeyArgon2(passwordChars, salt, 4, 131072, 4, 32);
            Arrays.fill(passwordChars, '\u0000');
        } else {
            Arrays.fill(passwordChars, '\u0000');
            throw new IllegalArgumentException("Unsupported KDF Type: " + kdfType);
        }
        return keyInfo;
    }

    public final byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        int i = 0;
        while (i < len) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            i += 2;
        }
        return data;
    }
}

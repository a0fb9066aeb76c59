/*
 * Stateless Bouncy Castle helpers: two KDFs turn a password, salt and cost settings into raw key
 * bytes, and encrypt/decrypt apply AES-GCM with a caller-supplied key and IV. Working buffers that
 * held secret bytes are zeroed with wipe before returning.
 */
package app.crypto

import org.bouncycastle.crypto.PBEParametersGenerator
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.util.DigestFactory
import org.bouncycastle.crypto.params.KeyParameter
import java.util.Arrays

object CryptoPrimitives {
    private val providerName = String(byteArrayOf(66, 67), Charsets.UTF_8)

    /**
     * The caller's password is read but not cleared here, and the result is exactly keyLength
     * bytes.
     */
    fun deriveKeyArgon2(password: CharArray, salt: ByteArray, iterations: Int, memoryKb: Int, parallelism: Int, keyLength: Int): ByteArray {
        val builder = Argon2Parameters.Builder(2)
            .withVersion(19)
            .withIterations(iterations)
            .withMemoryAsKB(memoryKb)
            .withParallelism(parallelism)
            .withSalt(salt)
        val generator = Argon2BytesGenerator()
        generator.init(builder.build())
        val out = ByteArray(keyLength)
        generator.generateBytes(password, out)
        return out
    }

    fun deriveKeyPbkdf2(password: CharArray, salt: ByteArray, iterations: Int, keyLength: Int): ByteArray {
        // The UTF-8 password bytes are zeroed in finally even if derivation throws; the generator
        // takes a bit count, so keyLength 32 requests 256 bits.
        val passBytes = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password)
        return try {
            val generator = PKCS5S2ParametersGenerator(DigestFactory.createSHA256())
            generator.init(passBytes, salt, iterations)
            (generator.generateDerivedParameters(keyLength * 8) as KeyParameter).key
        } finally {
            wipe(passBytes)
        }
    }

    fun encrypt(plaintext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
        cipher.init(true, AEADParameters(KeyParameter(key), 128, iv))
        // Output size adds the 128-bit tag, so 32 plaintext bytes give 48; the returned array is a
        // copy, so zeroing out afterwards leaves the result intact.
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        return try {
            val len = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
            Arrays.copyOf(out, len + cipher.doFinal(out, len))
        } finally {
            wipe(out)
        }
    }

    fun decrypt(ciphertextWithTag: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
        cipher.init(false, AEADParameters(KeyParameter(key), 128, iv))
        // Here the size drops the tag, so 48 input bytes give 32; doFinal throws when the tag does
        // not verify, so no plaintext is returned for a wrong key, IV or altered data.
        val out = ByteArray(cipher.getOutputSize(ciphertextWithTag.size))
        return try {
            val len = cipher.processBytes(ciphertextWithTag, 0, ciphertextWithTag.size, out, 0)
            Arrays.copyOf(out, len + cipher.doFinal(out, len))
        } finally {
            wipe(out)
        }
    }

    /**
     * Zeroes the array in place, so every holder of the same reference then sees only zeros.
     */
    fun wipe(array: ByteArray) {
        Arrays.fill(array, 0.toByte())
    }
}

package app.crypto

import L8.r_2
import R8.c_2
import org.bouncycastle.crypto.params.KeyParameter
import java.util.Arrays

object CryptoPrimitives {
    private val providerName = String(byteArrayOf(66, 67), Charsets.UTF_8)

    /**
     * The arguments are passed through unchanged; unlockFolder calls this with 2, 32768, 1 and 32.
     */
    fun deriveKeyArgon2(password: CharArray, salt: ByteArray, iterations: Int, memoryKb: Int, parallelism: Int, keyLength: Int): ByteArray {
        val builder = T8.b_2.b_3(2)
            .f(19)
            .b(iterations)
            .c(memoryKb)
            .d(parallelism)
            .e(salt)
        val generator = P8.a_2()
        generator.r(builder.a())
        val out = ByteArray(keyLength)
        generator.k(password, out)
        return out
    }

    fun deriveKeyPbkdf2(password: CharArray, salt: ByteArray, iterations: Int, keyLength: Int): ByteArray {
        val passBytes = r_2.c(password)
        return try {
            val generator = P8.b_2(W8.a_2.d())
            generator.d(passBytes, salt, iterations)
            (generator.g(keyLength * 8) as KeyParameter).key
        } finally {
            // The encoded password is zeroed on both the success and the exception path.
            wipe(passBytes)
        }
    }

    fun encrypt(plaintext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = c_2.n(O8.a_2.m())
        cipher.d(true, T8.a_2(KeyParameter(key), 128, iv))
        val out = ByteArray(cipher.b(plaintext.size))
        return try {
            val len = cipher.c(plaintext, 0, plaintext.size, out, 0)
            // Arrays.copyOf returns a new array, so wiping out afterwards leaves the returned
            // bytes intact.
            Arrays.copyOf(out, len + cipher.a(out, len))
        } finally {
            wipe(out)
        }
    }

    fun decrypt(ciphertextWithTag: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = c_2.n(O8.a_2.m())
        cipher.d(false, T8.a_2(KeyParameter(key), 128, iv))
        val out = ByteArray(cipher.b(ciphertextWithTag.size))
        return try {
            val len = cipher.c(ciphertextWithTag, 0, ciphertextWithTag.size, out, 0)
            Arrays.copyOf(out, len + cipher.a(out, len))
        } finally {
            wipe(out)
        }
    }

    /**
     * Zeroes in place; the caller's array loses its contents.
     */
    fun wipe(array: ByteArray) {
        Arrays.fill(array, 0.toByte())
    }
}

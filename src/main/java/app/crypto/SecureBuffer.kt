/*
 * Holds a secret byte array that can be lent through use or copied until close zeroes it once;
 * after that, use and copy throw IllegalStateException.
 */
package app.crypto

import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

class SecureBuffer private constructor(private var data: ByteArray) : AutoCloseable {
    private val wiped = AtomicBoolean(false)

    val isWiped: Boolean
        get() = wiped.get()

    /**
     * Lends the internal array, not a copy, and does not close; this member wins over the
     * AutoCloseable.use extension.
     */
    fun <T> use(block: (ByteArray) -> T): T {
        if (wiped.get()) {
            throw IllegalStateException("Buffer already wiped from RAM")
        }
        return block(data)
    }

    fun copy(): SecureBuffer {
        if (wiped.get()) {
            throw IllegalStateException("Buffer already wiped from RAM")
        }
        return SecureBuffer(Arrays.copyOf(data, data.size))
    }

    override fun close() {
        if (wiped.compareAndSet(false, true)) {
            Arrays.fill(data, 0.toByte())
            data = ByteArray(0)
        }
    }

    companion object {
        /**
         * Takes the array without copying, so close also zeroes the caller's array.
         */
        fun wrap(bytes: ByteArray): SecureBuffer {
            return SecureBuffer(bytes)
        }
    }
}

/*
 * Holds a secret as a private copy of its bytes behind a lock, and lends callers a fresh copy only
 * while their block runs, zeroing that copy afterwards. close wipes and drops the stored array,
 * after which every use call throws IllegalStateException. The UTF-8 variants decode the lent copy
 * into a String before calling the block.
 */
package tv.lannetia.player.security

import java.nio.charset.StandardCharsets

public class SecretValue private constructor(initialValue: ByteArray) : AutoCloseable {
    private val lock: Any = Any()
    /**
     * Null marks the closed state; copying the argument lets the caller wipe its own array without
     * touching this one.
     */
    private var value: ByteArray? = initialValue.copyOf()

    public val isClosed: Boolean
        get() = synchronized(lock) { value == null }

    internal fun <T> useBytes(block: (ByteArray) -> T): T {
        // Copying under the lock lets the block run without holding it, so a concurrent close
        // cannot zero bytes the block is reading.
        val copy = synchronized(lock) {
            val current = value ?: error("Secret value is closed")
            current.copyOf()
        }
        try {
            return block(copy)
        } finally {
            copy.fill(0)
        }
    }

    internal suspend fun <T> useBytesSuspending(block: suspend (ByteArray) -> T): T {
        val copy = synchronized(lock) {
            (value ?: error("Secret value is closed")).copyOf()
        }
        try {
            return block(copy)
        } finally {
            copy.fill(0)
        }
    }

    internal fun <T> useUtf8(block: (String) -> T): T = useBytes { bytes ->
        block(String(bytes, StandardCharsets.UTF_8))
    }

    internal suspend fun <T> useUtf8Suspending(block: suspend (String) -> T): T =
        useBytesSuspending { bytes ->
            block(String(bytes, StandardCharsets.UTF_8))
        }

    override fun close() {
        synchronized(lock) {
            value?.fill(0)
            value = null
        }
    }

    override fun toString(): String = "SecretValue([REDACTED])"

    public companion object {
        public fun copyOf(value: ByteArray): SecretValue {
            require(value.isNotEmpty()) { "Secret value is empty" }
            return SecretValue(value)
        }

        internal fun fromUtf8(value: String): SecretValue {
            require(value.isNotEmpty()) { "Secret value is empty" }
            val encoded = value.toByteArray(StandardCharsets.UTF_8)
            try {
                return SecretValue(encoded)
            } finally {
                // The constructor has already copied encoded, so this wipe leaves the stored
                // secret intact.
                encoded.fill(0)
            }
        }
    }
}

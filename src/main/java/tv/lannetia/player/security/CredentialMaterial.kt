package tv.lannetia.player.security

/**
 * Serialized source credentials. Holds its own copy of the bytes; close zeroes it, and any use
 * after close throws.
 */
public class CredentialMaterial private constructor(private val secret: SecretValue) : AutoCloseable {
    /**
     * The bytes are lent only for the duration of block, under SecretValue's rules.
     */
    internal fun <T> useBytes(block: (ByteArray) -> T): T = secret.useBytes(block)

    internal suspend fun <T> useBytesSuspending(block: suspend (ByteArray) -> T): T =
        secret.useBytesSuspending(block)

    /**
     * Idempotent, like SecretValue.close.
     */
    override fun close() {
        secret.close()
    }

    /**
     * This keeps the secret out of logs and string templates.
     */
    override fun toString(): String = "CredentialMaterial([REDACTED])"

    public companion object {
        /**
         * Copies value, so the caller may wipe its array afterwards; empty input is rejected.
         */
        public fun copyOf(value: ByteArray): CredentialMaterial = CredentialMaterial(SecretValue.copyOf(value))
    }
}

package tv.lannetia.player.security

import java.security.SecureRandom

/**
 * Opaque name of a stored credential. The value becomes a file name inside the vault, so only
 * "cred_" plus 32 lowercase hex digits is accepted.
 */
@JvmInline
public value class CredentialRef private constructor(public val value: String) {
    public companion object {
        /**
         * 32 hex digits are the 16 random bytes of create. matches needs the whole string to fit,
         * so no prefix or suffix gets through.
         */
        private val credentialRefPattern = Regex("cred_[0-9a-f]{32}")

        /**
         * Rejects any other form, so a stored value cannot name a path outside the vault.
         */
        public fun parse(value: String): CredentialRef {
            require(credentialRefPattern.matches(value)) { "Invalid credential reference" }
            return CredentialRef(value)
        }

        /**
         * 16 random bytes as hex; goes through parse like stored values do.
         */
        internal fun create(random: SecureRandom): CredentialRef {
            val bytes = ByteArray(16).also(random::nextBytes)
            // The mask turns the signed byte into 0..255. For example, byte -1 gives "ff", whereas
            // the unmasked Int would print "ffffffff" and fail the pattern.
            return parse("cred_" + bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) })
        }
    }
}

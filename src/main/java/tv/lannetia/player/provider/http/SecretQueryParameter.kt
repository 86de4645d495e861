/*
 * Holds a validated query parameter name together with a SecretValue that toString never prints.
 */
package tv.lannetia.player.provider.http

import tv.lannetia.player.security.SecretValue

class SecretQueryParameter(
    val name: String,
    internal val value: SecretValue,
) {
    init {
        // Accepts 1 to 64 letters, digits, underscores or hyphens; any other name throws
        // IllegalArgumentException.
        require(Regex("[A-Za-z0-9_-]{1,64}").matches(name)) { "Invalid credential parameter" }
    }

    override fun toString(): String = "SecretQueryParameter($name, [REDACTED])"
}

package tv.lannetia.player.provider.http

import tv.lannetia.player.security.SecretValue

/**
 * Private constructor: instances cannot be built directly from outside this class.
 */
class SecretRequestHeader private constructor(
    val name: String,
    internal val value: SecretValue,
) {
    override fun toString(): String = "SecretRequestHeader($name, [REDACTED])"
}

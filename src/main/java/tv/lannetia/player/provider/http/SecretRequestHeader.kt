package tv.lannetia.player.provider.http

import tv.lannetia.player.security.SecretValue

/**
 * Internal constructor: instances cannot be built from outside this module.
 */
class SecretRequestHeader internal constructor(
    val name: SafeRequestHeaderName,
    internal val value: SecretValue,
) {
    override fun toString(): String = "SecretRequestHeader($name, [REDACTED])"
}

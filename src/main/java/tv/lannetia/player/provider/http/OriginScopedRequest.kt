/*
 * Bundles a secret fetch target with its permitted origins, credential query parameters, content
 * kind and limits, and checks their consistency at construction.
 */
package tv.lannetia.player.provider.http

import java.util.Locale
import tv.lannetia.player.security.SecretValue

data class OriginScopedRequest(
    val target: SecretValue,
    val configuredOrigin: AuthorizedOrigin,
    val credentialOrigins: Set<AuthorizedOrigin>,
    val credentials: List<SecretQueryParameter>,
    val contentKind: HttpContentKind,
    val limits: HttpRequestLimits,
) {
    init {
        require(configuredOrigin in credentialOrigins) { "Configured origin must be credential-authorized" }
        // Names compare case-insensitively, so "Key" and "key" count as duplicates.
        require(credentials.map { it.name.lowercase(Locale.ROOT) }.toSet().size == credentials.size) {
            "Duplicate credential parameter"
        }
    }

    override fun toString(): String = "OriginScopedRequest(${configuredOrigin.transportSecurity.name}, [REDACTED])"
}

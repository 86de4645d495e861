/*
 * Keeps only the scheme, host and effective port of a source base URI and checks later URIs
 * against them. fromBaseUri validates the input and lowercases it, and matches compares
 * case-insensitively with the same default-port rule. An explicit :443 on https therefore matches
 * an origin built without a port.
 */
package tv.lannetia.player.provider.http

import java.net.URI

import tv.lannetia.player.domain.source.SourceTransportSecurity

/** Authority for one source origin without retaining the caller's precise base URL. */
class AuthorizedOrigin private constructor(
    internal val scheme: String,
    internal val host: String,
    internal val port: Int,
) {
    val transportSecurity: SourceTransportSecurity =
        if (scheme == "https") SourceTransportSecurity.ENCRYPTED else SourceTransportSecurity.UNENCRYPTED

    /** Compares scheme, host, and effective port. Paths, queries, and fragments are never origin material. */
    internal fun matches(uri: URI): Boolean =
        scheme.equals(uri.scheme, ignoreCase = true) &&
            host.equals(uri.host, ignoreCase = true) &&
            port == effectivePort(uri)

    override fun equals(other: Any?): Boolean =
        other is AuthorizedOrigin && scheme == other.scheme && host == other.host && port == other.port

    override fun hashCode(): Int = ((scheme.hashCode() * 31) + host.hashCode()) * 31 + port

    /**
     * Prints only the transport security, leaving host and port out.
     */
    override fun toString(): String = "AuthorizedOrigin(${transportSecurity.name}, [REDACTED])"

    companion object {
        fun fromBaseUri(uri: URI, allowHttp: Boolean): AuthorizedOrigin {
            // Rejects relative URIs, missing or blank hosts, user info and fragments; paths and
            // queries are accepted but dropped.
            require(uri.isAbsolute && uri.host != null && uri.host.isNotBlank() && uri.rawUserInfo == null && uri.rawFragment == null) {
                "Invalid source origin"
            }
            val scheme = uri.scheme.lowercase()
            require(scheme == "https" || scheme == "http") { "Unsupported source transport" }
            // Plain HTTP passes only when the caller sets allowHttp.
            require(scheme == "https" || allowHttp) { "HTTP transport is not authorized" }
            require(uri.port == -1 || uri.port in 1..65535) { "Invalid source origin" }
            return AuthorizedOrigin(scheme, checkNotNull(uri.host).lowercase(), effectivePort(uri))
        }

        private fun effectivePort(uri: URI): Int =
            if (uri.port != -1) uri.port else if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
    }
}

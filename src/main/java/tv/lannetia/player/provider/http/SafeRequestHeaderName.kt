/*
 * Header names are built only through parse, which lowercases them and admits four named headers
 * or x- prefixed ones, minus a fixed deny list.
 */
package tv.lannetia.player.provider.http

import java.util.Locale

@JvmInline
value class SafeRequestHeaderName private constructor(val value: String) {
    companion object {
        /**
         * Lowercase token characters only, one to 64 of them, checked after lowercasing.
         */
        private val headerName = Regex("[a-z0-9!#$%&'*+.^_`|~-]{1,64}")
        private val explicitHeaders = setOf("authorization", "cookie", "referer", "origin")
        private val forbiddenHeaders = setOf(
            "host", "content-length", "connection", "transfer-encoding", "upgrade", "te", "trailer",
            "proxy-authorization", "user-agent", "accept-encoding",
        )

        fun parse(value: String): SafeRequestHeaderName {
            val canonical = value.lowercase(Locale.ROOT)
            require(headerName.matches(canonical) && canonical !in forbiddenHeaders) {
                "Request header is not permitted"
            }
            // Example: "X-Trace-Id" becomes "x-trace-id" and passes, while "Accept" matches the
            // pattern but fails here.
            require(canonical in explicitHeaders || canonical.startsWith("x-")) {
                "Request header is not permitted"
            }
            return SafeRequestHeaderName(canonical)
        }
    }
}

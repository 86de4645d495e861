/*
 * Holds an Xtream account's secrets (base URL, username, password) together with non-secret
 * settings, and hands out request targets or stream locators only inside scoped callbacks.
 * `create` validates every input and takes ownership of the three `SecretValue`s, closing them on
 * any failure. `toCredentialMaterial` writes a versioned binary envelope, and
 * `fromCredentialMaterial` reads the same layout back and passes it through `create` again. API
 * and XMLTV requests get an endpoint secret plus the username and password as query credentials
 * tied to the configured origin. Stream locators instead embed the percent-encoded credentials in
 * the URL path. `close` closes the three owned secrets.
 */
package tv.lannetia.player.provider.xtream

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.URI

import tv.lannetia.player.domain.source.SourceTransportSecurity
import tv.lannetia.player.provider.http.AuthorizedOrigin
import tv.lannetia.player.provider.http.HttpContentKind
import tv.lannetia.player.provider.http.HttpRequestLimits
import tv.lannetia.player.provider.http.OriginScopedRequest
import tv.lannetia.player.provider.http.SecretQueryParameter
import tv.lannetia.player.security.CredentialMaterial
import tv.lannetia.player.security.SecretValue
import tv.lannetia.player.security.VaultException
import tv.lannetia.player.security.VaultFailureReason

/**
 * Resolved account secrets and session constraints for an Xtream source.
 * [transportSecurity] exposes only a non-secret policy.
 */
class XtreamAccessMaterial private constructor(
    private val baseUrl: SecretValue,
    private val username: SecretValue,
    private val password: SecretValue,
    val output: String,
    val playerApiPath: String,
    val xmltvPath: String,
    val allowHttp: Boolean,
    val preferHttpsWhenExplicitlyAvailable: Boolean,
    val limits: XtreamDevelopmentLimits,
    val requestLimits: HttpRequestLimits,
    val origin: AuthorizedOrigin,
) : AutoCloseable {
    /**
     * Derived from `origin` on each read rather than stored, so it always matches the origin used
     * for requests.
     */
    val transportSecurity: SourceTransportSecurity
        get() = origin.transportSecurity

    /**
     * Resolves against `playerApiPath` and expects JSON; `useEndpoint` validates `action` and
     * `parameters` before any URL is built.
     */
    suspend fun <T> useApiRequest(
        action: String? = null,
        parameters: Map<String, String> = emptyMap(),
        block: suspend (OriginScopedRequest) -> T,
    ): T = useEndpoint(playerApiPath, action, parameters, HttpContentKind.JSON, block)

    /**
     * With no action and no parameters, the resolved XMLTV URL has no query part at all.
     */
    suspend fun <T> useXmltvRequest(block: suspend (OriginScopedRequest) -> T): T =
        useEndpoint(xmltvPath, action = null, parameters = emptyMap(), HttpContentKind.XMLTV, block)

    /**
     * The live, VOD and episode variants differ only in the first path segment: "live", "movie" or
     * "series".
     */
    suspend fun <T> useLiveStreamLocator(
        providerId: String,
        container: String,
        block: suspend (SecretValue) -> T,
    ): T = useStreamLocator("live", providerId, container, block)

    suspend fun <T> useVodStreamLocator(
        providerId: String,
        container: String,
        block: suspend (SecretValue) -> T,
    ): T = useStreamLocator("movie", providerId, container, block)

    suspend fun <T> useSeriesEpisodeLocator(
        providerId: String,
        container: String,
        block: suspend (SecretValue) -> T,
    ): T = useStreamLocator("series", providerId, container, block)

    /**
     * Copies only a validated provider identifier into an owned closeable value.
     */
    suspend fun <T> useSeriesDetailsKey(
        providerId: String,
        block: suspend (SecretValue) -> T,
    ): T {
        // Validates the identifier before copying it, so `block` only ever sees strings matching
        // `SAFE_PROVIDER_ID`.
        requireProviderId(providerId)
        // `use` closes the copy whether `block` returns or throws; the `return` leaves the
        // function directly because `use` is inline.
        SecretValue.fromUtf8(providerId).use { return block(it) }
    }

    @Throws(IOException::class)
    fun toCredentialMaterial(): CredentialMaterial {
        // The buffer is wiped in the outer `finally`, even when a bounded write throws
        // `invalidMaterial`.
        val output = XtreamWipingOutput()
        try {
            // Layout: version byte, three length-prefixed secrets, three length-prefixed strings,
            // two booleans, then the limits as fixed-width ints and longs;
            // `fromCredentialMaterial` reads in exactly this order, so both sides must change
            // together.
            DataOutputStream(output).use { stream ->
                stream.writeByte(FORMAT_VERSION)
                baseUrl.writeTo(stream, MAX_URL_BYTES)
                username.writeTo(stream, MAX_CREDENTIAL_BYTES)
                password.writeTo(stream, MAX_CREDENTIAL_BYTES)
                // `this.output` is needed because the local buffer named `output` shadows the
                // property.
                stream.writeBoundedUtf8(this.output, MAX_SAFE_TEXT_BYTES)
                stream.writeBoundedUtf8(playerApiPath, MAX_PATH_BYTES)
                stream.writeBoundedUtf8(xmltvPath, MAX_PATH_BYTES)
                stream.writeBoolean(allowHttp)
                stream.writeBoolean(preferHttpsWhenExplicitlyAvailable)
                stream.writeInt(limits.maximumLiveItems)
                stream.writeInt(limits.maximumVodItems)
                stream.writeInt(limits.maximumSeriesItems)
                stream.writeInt(limits.maximumSeriesDetailItems)
                stream.writeInt(limits.maximumEpgChannels)
                stream.writeInt(requestLimits.connectTimeoutMillis)
                stream.writeInt(requestLimits.readTimeoutMillis)
                stream.writeLong(requestLimits.totalDeadlineMillis)
                stream.writeLong(requestLimits.maximumResponseBytes)
                stream.writeInt(requestLimits.maximumRedirects)
                stream.writeInt(requestLimits.maximumAttempts)
                stream.writeLong(requestLimits.initialBackoffMillis)
            }
            val material = output.toByteArray()
            try {
                // The largest possible envelope is 1 + 3×(4+8192) + (4+128) + 2×(4+512) + 2 + 5×4
                // + 40 = 25815 bytes, well under the 131072-byte cap.
                if (material.size !in 1..MAX_ENVELOPE_BYTES) invalidMaterial()
                return CredentialMaterial.copyOf(material)
            } finally {
                // Zeroes the temporary array whether `copyOf` succeeds or throws.
                material.fill(0)
            }
        } finally {
            output.wipe()
        }
    }

    override fun close() {
        baseUrl.close()
        username.close()
        password.close()
    }

    /**
     * Exposes only the transport policy name, never the URL or credentials.
     */
    override fun toString(): String =
        "XtreamAccessMaterial(${origin.transportSecurity.name}, [REDACTED])"

    private suspend fun <T> useEndpoint(
        path: String,
        action: String?,
        parameters: Map<String, String>,
        expectedContent: HttpContentKind,
        block: suspend (OriginScopedRequest) -> T,
    ): T {
        // Actions are 1–64 lowercase letters or underscores, so they need no escaping in the
        // query.
        require(action == null || SAFE_ACTION.matches(action)) { "Invalid API action" }
        // At most 8 parameters; names and values cannot contain '&', '=' or '%', so joining them
        // raw cannot change the query's structure.
        require(parameters.size <= 8 && parameters.all {
            it.key.matches(SAFE_PARAMETER_NAME) && it.value.matches(SAFE_PARAMETER_VALUE)
        }) { "Invalid API parameter" }
        // The plain base URL exists only inside `useUtf8`; only the resolved endpoint, without
        // credentials, becomes the new secret.
        val endpoint = baseUrl.useUtf8 { raw -> URI(raw).resolveEndpoint(path, action, parameters) }
        // The endpoint secret is closed once block completes.
        return SecretValue.fromUtf8(endpoint.toASCIIString()).use { endpointSecret ->
            block(
                OriginScopedRequest(
                    target = endpointSecret,
                    configuredOrigin = origin,
                    credentialOrigins = setOf(origin),
                    credentials = listOf(
                        SecretQueryParameter(name = "username", value = username),
                        SecretQueryParameter(name = "password", value = password),
                    ),
                    contentKind = expectedContent,
                    limits = requestLimits,
                ),
            )
        }
    }

    /**
     * Checks both inputs before any secret is decoded, so invalid calls fail with
     * `IllegalArgumentException` without touching the credentials.
     */
    private suspend fun <T> useStreamLocator(
        kind: String,
        providerId: String,
        container: String,
        block: suspend (SecretValue) -> T,
    ): T {
        requireProviderId(providerId)
        require(container.matches(SAFE_CONTAINER)) { "Invalid stream container" }
        val locator = baseUrl.useUtf8 { raw ->
            username.useUtf8 { user ->
                password.useUtf8 { secret ->
                    val base = URI(raw)
                    SecretValue.fromUtf8(
                        "${base.toASCIIString().trimEnd('/')}/$kind/" +
                            "${user.encodePathSegment()}/${secret.encodePathSegment()}/" +
                            "${providerId.encodePathSegment()}.$container",
                    )
                }
            }
        }
        // The locator secret is closed after `block` returns or throws.
        return locator.use { block(it) }
    }

    private fun URI.resolveEndpoint(
        path: String,
        action: String?,
        parameters: Map<String, String>,
    ): URI {
        val relativePath = path.removePrefix("/")
        val baseWithTrailingSlash = toASCIIString().trimEnd('/') + "/"
        val endpoint = URI(baseWithTrailingSlash).resolve(relativePath)
        // The query holds the validated action followed by the parameters sorted by name.
        val query = buildList {
            action?.let { add("action=$it") }
            // Sorting by name gives the same query string for the same map regardless of its
            // iteration order.
            parameters.toSortedMap().forEach { add("${it.key}=${it.value}") }
        }.joinToString("&").ifEmpty { null }
        // Rebuilt from its components so the new query replaces any existing one and no fragment
        // is carried over.
        return URI(endpoint.scheme, endpoint.rawAuthority, endpoint.rawPath, query, null)
    }

    companion object {
        /**
         * Written as one byte and read back with `readUnsignedByte`, so it must stay in 0..255.
         */
        private const val FORMAT_VERSION = 1
        private const val MAX_URL_BYTES = 8 * 1024
        private const val MAX_CREDENTIAL_BYTES = 8 * 1024
        private const val MAX_PATH_BYTES = 512
        private const val MAX_SAFE_TEXT_BYTES = 128
        private const val MAX_ENVELOPE_BYTES = 128 * 1024
        private val SAFE_ACTION = Regex("[a-z_]{1,64}")
        private val SAFE_PARAMETER_NAME = Regex("[a-z_]{1,32}")
        private val SAFE_PARAMETER_VALUE = Regex("[A-Za-z0-9_.:-]{1,128}")
        /**
         * One optional leading slash, then name segments of letters, digits, '_' or '-' joined by
         * '.' or '/'; "/player_api.php" and "xmltv.php" both match.
         */
        private val SAFE_PATH = Regex("/?[A-Za-z0-9_-]+(?:[./][A-Za-z0-9_-]+)*")
        private val SAFE_PROVIDER_ID = Regex("[A-Za-z0-9_.:-]{1,128}")
        private val SAFE_CONTAINER = Regex("[A-Za-z0-9]{1,16}")

        fun create(
            baseUrl: SecretValue,
            username: SecretValue,
            password: SecretValue,
            output: String,
            playerApiPath: String,
            xmltvPath: String,
            allowHttp: Boolean,
            preferHttpsWhenExplicitlyAvailable: Boolean,
            limits: XtreamDevelopmentLimits,
            requestLimits: HttpRequestLimits,
        ): XtreamAccessMaterial = try {
            // The origin is built from the validated, slash-trimmed URI, and `allowHttp` is passed
            // through to it.
            val origin = AuthorizedOrigin.fromBaseUri(
                uri = baseUrl.useUtf8(::validateBaseUri),
                allowHttp = allowHttp,
            )
            validateSecret(username)
            validateSecret(password)
            // `output` must be 1–16 ASCII letters or digits and is stored lowercased, so "TS"
            // becomes "ts".
            require(output.matches(SAFE_CONTAINER)) { "Invalid output preference" }
            validatePath(playerApiPath)
            validatePath(xmltvPath)
            XtreamAccessMaterial(
                baseUrl,
                username,
                password,
                output.lowercase(),
                playerApiPath,
                xmltvPath,
                allowHttp,
                preferHttpsWhenExplicitlyAvailable,
                limits,
                requestLimits,
                origin,
            )
        } catch (failure: Exception) {
            // On any failure the caller's three secrets are closed, so the caller must not reuse
            // them. A `VaultException` is rethrown unchanged; anything else, such as a failed
            // `require`, becomes `INVALID_MATERIAL`.
            baseUrl.close()
            username.close()
            password.close()
            if (failure is VaultException) throw failure
            invalidMaterial()
        }

        fun fromCredentialMaterial(material: CredentialMaterial): XtreamAccessMaterial =
            material.useBytes { bytes ->
                if (bytes.size !in 1..MAX_ENVELOPE_BYTES) invalidMaterial()
                // The envelope size is checked before parsing begins, using the same range that
                // `toCredentialMaterial` enforces.
                DataInputStream(bytes.inputStream()).use { stream ->
                    if (stream.readUnsignedByte() != FORMAT_VERSION) invalidMaterial()
                    // The three secrets are read first, in write order, because they lead the
                    // envelope.
                    val url = stream.readSecret(MAX_URL_BYTES)
                    val user = stream.readSecret(MAX_CREDENTIAL_BYTES)
                    val secret = stream.readSecret(MAX_CREDENTIAL_BYTES)
                    try {
                        // Kotlin evaluates the arguments in the order written, which matches the
                        // write order; every remaining field is read before `create` runs.
                        val created = create(
                            baseUrl = url,
                            username = user,
                            password = secret,
                            output = stream.readBoundedUtf8(MAX_SAFE_TEXT_BYTES),
                            playerApiPath = stream.readBoundedUtf8(MAX_PATH_BYTES),
                            xmltvPath = stream.readBoundedUtf8(MAX_PATH_BYTES),
                            allowHttp = stream.readBoolean(),
                            preferHttpsWhenExplicitlyAvailable = stream.readBoolean(),
                            limits = XtreamDevelopmentLimits(
                                maximumLiveItems = stream.readInt(),
                                maximumVodItems = stream.readInt(),
                                maximumSeriesItems = stream.readInt(),
                                maximumSeriesDetailItems = stream.readInt(),
                                maximumEpgChannels = stream.readInt(),
                            ),
                            requestLimits = HttpRequestLimits(
                                connectTimeoutMillis = stream.readInt(),
                                readTimeoutMillis = stream.readInt(),
                                totalDeadlineMillis = stream.readLong(),
                                maximumResponseBytes = stream.readLong(),
                                maximumRedirects = stream.readInt(),
                                maximumAttempts = stream.readInt(),
                                initialBackoffMillis = stream.readLong(),
                            ),
                        )
                        // Any bytes left over after the last field mean the envelope does not
                        // match this layout, so it is rejected.
                        if (stream.read() != -1) {
                            created.close()
                            invalidMaterial()
                        }
                        created
                    } catch (failure: Exception) {
                        // Also reached when a read fails before `create` runs, such as an
                        // `EOFException` on a truncated envelope, so the secrets already read are
                        // closed here.
                        url.close()
                        user.close()
                        secret.close()
                        if (failure is VaultException) throw failure
                        invalidMaterial()
                    }
                }
            }

        private fun validateBaseUri(raw: String): URI {
            val bounded = raw.length in 1..MAX_URL_BYTES && raw.none(Char::isISOControl)
            if (!bounded) invalidMaterial()
            val uri = runCatching { URI(raw.trimEnd('/')) }.getOrElse { invalidMaterial() }
            val valid = uri.isAbsolute &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                uri.rawQuery == null &&
                uri.scheme.lowercase() in setOf("http", "https") &&
                (uri.port == -1 || uri.port in 1..65_535)
            return if (valid) uri else invalidMaterial()
        }

        /**
         * Rejects empty credentials, those longer than 8192 characters and any with control
         * characters; the value is decoded only inside `useUtf8`.
         */
        private fun validateSecret(value: SecretValue) {
            value.useUtf8 { raw ->
                if (raw.isEmpty() || raw.length > MAX_CREDENTIAL_BYTES || raw.any(Char::isISOControl)) {
                    invalidMaterial()
                }
            }
        }

        private fun validatePath(value: String) {
            if (!SAFE_PATH.matches(value) || value.contains("..")) invalidMaterial()
        }

        /**
         * Throws `IllegalArgumentException` rather than `VaultException`, so callers of the `use*`
         * methods see a plain argument error.
         */
        private fun requireProviderId(value: String) {
            require(value.matches(SAFE_PROVIDER_ID)) { "Invalid provider identifier" }
        }

        /**
         * Keeps the RFC 3986 unreserved characters and percent-encodes every other UTF-8 byte in
         * uppercase hex; "é" (bytes C3 A9) becomes "%C3%A9", and "/" becomes "%2F", so a value
         * cannot add path segments.
         */
        private fun String.encodePathSegment(): String = buildString {
            toByteArray(Charsets.UTF_8).forEach { rawByte ->
                val byte = rawByte.toInt() and 0xFF
                val safe = byte in 'a'.code..'z'.code || byte in 'A'.code..'Z'.code ||
                    byte in '0'.code..'9'.code || byte == '-'.code || byte == '_'.code ||
                    byte == '.'.code || byte == '~'.code
                if (safe) {
                    append(byte.toChar())
                } else {
                    append('%').append(HEX[byte ushr 4])
                        .append(HEX[byte and 0x0F])
                }
            }
        }

        private const val HEX = "0123456789ABCDEF"

        private fun DataOutputStream.writeBoundedUtf8(value: String, maximum: Int) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeBoundedBytes(bytes, maximum)
        }

        private fun SecretValue.writeTo(stream: DataOutputStream, maximum: Int) {
            useBytes { stream.writeBoundedBytes(it, maximum) }
        }

        /**
         * Writes a 4-byte big-endian length, then the bytes; empty or oversized values fail with
         * `INVALID_MATERIAL`, which aborts serialization.
         */
        private fun DataOutputStream.writeBoundedBytes(
            bytes: ByteArray,
            maximum: Int,
        ) {
            if (bytes.isEmpty() || bytes.size > maximum) invalidMaterial()
            writeInt(bytes.size)
            write(bytes)
        }

        /**
         * The temporary buffer is zeroed once `SecretValue` holds its copy, or if copying throws.
         */
        private fun DataInputStream.readSecret(maximum: Int): SecretValue {
            val bytes = readBoundedBytes(maximum)
            return try {
                SecretValue.copyOf(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * The decoded string survives, but its byte buffer is zeroed.
         */
        private fun DataInputStream.readBoundedUtf8(maximum: Int): String {
            val bytes = readBoundedBytes(maximum)
            return try {
                bytes.toString(Charsets.UTF_8)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * The length is checked before allocating, so a corrupt prefix cannot request an array
         * larger than `maximum`; a short read throws `EOFException` after the partial buffer is
         * zeroed.
         */
        private fun DataInputStream.readBoundedBytes(maximum: Int): ByteArray {
            val length = readInt()
            if (length !in 1..maximum) invalidMaterial()
            val bytes = ByteArray(length)
            return try {
                readFully(bytes)
                bytes
            } catch (failure: Throwable) {
                bytes.fill(0)
                throw failure
            }
        }

        /**
         * Returns `Nothing`, so it can stand in expression position, for example after `getOrElse`
         * or as the `else` branch of an `if`.
         */
        private fun invalidMaterial(): Nothing =
            throw VaultException(VaultFailureReason.INVALID_MATERIAL)
    }
}

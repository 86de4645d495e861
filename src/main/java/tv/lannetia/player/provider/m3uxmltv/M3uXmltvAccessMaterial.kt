/*
 * Holds a playlist URL, an optional guide URL and named request headers as secret values; it
 * checks them, lends them to callers and converts them to and from a versioned binary envelope.
 * Both create and fromCredentialMaterial reject anything other than HTTPS endpoints and
 * control-free header values, and close every secret they were given if a check fails. After that
 * the instance owns the secrets until close. toCredentialMaterial writes fields in the exact order
 * that fromCredentialMaterial reads them back.
 */
package tv.lannetia.player.provider.m3uxmltv

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets
import tv.lannetia.player.provider.http.SafeRequestHeaderName
import tv.lannetia.player.provider.http.SecretRequestHeader
import tv.lannetia.player.security.CredentialMaterial
import tv.lannetia.player.security.SecretValue
import tv.lannetia.player.security.VaultException
import tv.lannetia.player.security.VaultFailureReason

/**
 * Secret access credentials for an M3U playlist and an optional XMLTV guide. Both URLs must be HTTPS;
 * request headers are only sent to the guide when it shares the playlist's origin.
 */
class M3uXmltvAccessMaterial private constructor(
    private val playlistUrl: SecretValue,
    private val xmltvUrl: SecretValue?,
    private val requestHeaders: LinkedHashMap<SafeRequestHeaderName, SecretValue>,
) : AutoCloseable {
    val hasXmltv: Boolean get() = xmltvUrl != null

    suspend fun <T> usePlaylist(
        block: suspend (SecretValue, List<SecretRequestHeader>) -> T,
    ): T = block(playlistUrl, secretHeaders())

    suspend fun <T> useXmltv(
        block: suspend (SecretValue, List<SecretRequestHeader>) -> T,
    ): T? {
        // With no guide URL the block is never invoked and the caller receives null.
        val guideUrl = xmltvUrl ?: return null
        // Headers go to the guide only when its origin matches the playlist's. For example, a
        // playlist on host A with no port and a guide on host A at port 443 match, because an
        // absent port counts as 443. A guide on any other host gets an empty list.
        val headers = if (sharesHttpsOrigin(playlistUrl, guideUrl)) secretHeaders() else emptyList()
        return block(guideUrl, headers)
    }

    @Throws(IOException::class)
    fun toCredentialMaterial(): CredentialMaterial {
        // The outer finally wipes this buffer even when writing fails partway.
        val buffer = WipingByteArrayOutputStream()
        try {
            DataOutputStream(buffer).use { output ->
                output.writeByte(FORMAT_VERSION)
                output.writeSecret(playlistUrl, MAX_URL_BYTES)
                output.writeBoolean(xmltvUrl != null)
                xmltvUrl?.let { output.writeSecret(it, MAX_URL_BYTES) }
                output.writeInt(requestHeaders.size)
                // Sorting by name makes the bytes independent of the map's insertion order.
                requestHeaders.entries
                    .sortedBy { it.key.value }
                    .forEach { (name, value) ->
                        output.writeBytes(name.value.toByteArray(StandardCharsets.US_ASCII), MAX_HEADER_NAME_BYTES)
                        output.writeSecret(value, MAX_HEADER_VALUE_BYTES)
                    }
            }
            val envelope = buffer.toByteArray()
            try {
                // The per-field limits alone can exceed the envelope cap. Two full URLs take 2 ×
                // (4 + 8192) = 16392 bytes, and 16 full headers take 16 × (4 + 64 + 4 + 8192) =
                // 132224 bytes. Together with the 6 fixed bytes that is 148622, above 131072.
                if (envelope.size > MAX_ENVELOPE_BYTES) invalidMaterial()
                return CredentialMaterial.copyOf(envelope)
            } finally {
                // The temporary array is zeroed once CredentialMaterial has taken its copy.
                envelope.fill(0)
            }
        } finally {
            buffer.wipe()
        }
    }

    override fun close() {
        playlistUrl.close()
        xmltvUrl?.close()
        requestHeaders.values.forEach(SecretValue::close)
        // Clearing the map means later calls to secretHeaders lend no closed values.
        requestHeaders.clear()
    }

    override fun toString(): String = "M3uXmltvAccessMaterial([REDACTED])"

    private fun secretHeaders(): List<SecretRequestHeader> =
        requestHeaders.map { (name, value) -> SecretRequestHeader(name, value) }

    companion object {
        fun create(
            playlistUrl: SecretValue,
            xmltvUrl: SecretValue? = null,
            requestHeaders: Map<SafeRequestHeaderName, SecretValue> = emptyMap(),
        ): M3uXmltvAccessMaterial {
            try {
                // The header count is checked before any URL is parsed.
                if (requestHeaders.size > MAX_HEADERS) invalidMaterial()
                requireHttpsEndpoint(playlistUrl)
                xmltvUrl?.let(::requireHttpsEndpoint)
                requestHeaders.values.forEach(::requireSafeHeaderValue)
                // The copy keeps the caller's iteration order, which secretHeaders then follows.
                return M3uXmltvAccessMaterial(playlistUrl, xmltvUrl, LinkedHashMap(requestHeaders))
            } catch (failure: Exception) {
                playlistUrl.close()
                xmltvUrl?.close()
                requestHeaders.values.forEach(SecretValue::close)
                throw failure
            }
        }

        fun fromCredentialMaterial(material: CredentialMaterial): M3uXmltvAccessMaterial =
            material.useBytes { envelope ->
                if (envelope.isEmpty() || envelope.size > MAX_ENVELOPE_BYTES) invalidMaterial()
                DataInputStream(ByteArrayInputStream(envelope)).use { input ->
                    if (input.readUnsignedByte() != FORMAT_VERSION) invalidMaterial()
                    val playlistUrl = input.readSecret(MAX_URL_BYTES)
                    var xmltvUrl: SecretValue? = null
                    val headers = LinkedHashMap<SafeRequestHeaderName, SecretValue>()
                    try {
                        if (input.readBoolean()) xmltvUrl = input.readSecret(MAX_URL_BYTES)
                        val headerCount = input.readInt()
                        // Negative counts from corrupted data are rejected here, as are counts
                        // above 16.
                        if (headerCount !in 0..MAX_HEADERS) invalidMaterial()
                        repeat(headerCount) {
                            val rawName = input.readBytes(MAX_HEADER_NAME_BYTES)
                            val name = try {
                                SafeRequestHeaderName.parse(String(rawName, StandardCharsets.US_ASCII))
                            } finally {
                                rawName.fill(0)
                            }
                            // A duplicate name is rejected before its value is read, so no extra
                            // secret is created.
                            if (headers.containsKey(name)) invalidMaterial()
                            headers[name] = input.readSecret(MAX_HEADER_VALUE_BYTES)
                        }
                        // Trailing bytes after the last header make the envelope invalid.
                        if (input.read() != -1) invalidMaterial()
                        requireHttpsEndpoint(playlistUrl)
                        xmltvUrl?.let(::requireHttpsEndpoint)
                        headers.values.forEach(::requireSafeHeaderValue)
                        return@useBytes M3uXmltvAccessMaterial(playlistUrl, xmltvUrl, headers)
                    } catch (failure: Exception) {
                        playlistUrl.close()
                        xmltvUrl?.close()
                        headers.values.forEach(SecretValue::close)
                        // VaultExceptions propagate unchanged. Any other error, such as running
                        // out of input or a name that fails to parse, is reported as
                        // INVALID_MATERIAL.
                        if (failure is VaultException) throw failure
                        invalidMaterial()
                    }
                }
            }

        private fun DataOutputStream.writeSecret(secret: SecretValue, maximumBytes: Int) {
            secret.useBytes { writeBytes(it, maximumBytes) }
        }

        private fun DataOutputStream.writeBytes(value: ByteArray, maximumBytes: Int) {
            // Writing enforces the same 1..maximumBytes bound that readBytes checks, so a written
            // envelope never fails on field length.
            if (value.isEmpty() || value.size > maximumBytes) invalidMaterial()
            writeInt(value.size)
            write(value)
        }

        private fun DataInputStream.readSecret(maximumBytes: Int): SecretValue {
            val value = readBytes(maximumBytes)
            try {
                return SecretValue.copyOf(value)
            } finally {
                value.fill(0)
            }
        }

        private fun DataInputStream.readBytes(maximumBytes: Int): ByteArray {
            val length = readInt()
            // The length is validated before allocation, so a corrupted prefix cannot request a
            // huge or negative array.
            if (length !in 1..maximumBytes) invalidMaterial()
            val value = ByteArray(length)
            try {
                readFully(value)
                return value
            } catch (failure: Throwable) {
                value.fill(0)
                throw failure
            }
        }

        /**
         * Rejects text that URI cannot parse, any scheme other than https, a missing host, user
         * info and a fragment. The length check counts characters, not encoded bytes.
         */
        private fun requireHttpsEndpoint(value: SecretValue) {
            value.useUtf8 { raw ->
                val uri = try {
                    URI(raw)
                } catch (_: Exception) {
                    invalidMaterial()
                }
                if (raw.length > MAX_URL_BYTES || !uri.scheme.equals("https", ignoreCase = true) ||
                    uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawFragment != null ||
                    uri.port != -1 && uri.port !in 1..65535
                ) invalidMaterial()
            }
        }

        private fun requireSafeHeaderValue(value: SecretValue) {
            // ISO control characters are refused, which includes carriage return and line feed.
            value.useUtf8 { raw ->
                if (raw.isEmpty() || raw.length > MAX_HEADER_VALUE_BYTES || raw.any(Char::isISOControl)) invalidMaterial()
            }
        }

        /**
         * Both values have already passed requireHttpsEndpoint in create or
         * fromCredentialMaterial, so parsing them again here does not fail. Scheme and host
         * compare case-insensitively.
         */
        private fun sharesHttpsOrigin(first: SecretValue, second: SecretValue): Boolean =
            first.useUtf8 { firstRaw ->
                second.useUtf8 { secondRaw ->
                    val firstUri = URI(firstRaw)
                    val secondUri = URI(secondRaw)
                    firstUri.scheme.equals(secondUri.scheme, ignoreCase = true) &&
                        firstUri.host.equals(secondUri.host, ignoreCase = true) &&
                        firstUri.effectiveHttpsPort() == secondUri.effectiveHttpsPort()
                }
            }

        /**
         * An explicit 443 and an absent port compare equal.
         */
        private fun URI.effectiveHttpsPort(): Int = if (port == -1) HTTPS_DEFAULT_PORT else port

        /**
         * Every validation and parse failure is reported with this single reason.
         */
        private fun invalidMaterial(): Nothing =
            throw VaultException(VaultFailureReason.INVALID_MATERIAL)

        private const val FORMAT_VERSION = 1
        /**
         * 131072 bytes.
         */
        private const val MAX_ENVELOPE_BYTES = 128 * 1024
        private const val MAX_URL_BYTES = 8 * 1024
        private const val MAX_HEADERS = 16
        private const val MAX_HEADER_NAME_BYTES = 64
        private const val MAX_HEADER_VALUE_BYTES = 8 * 1024
        private const val HTTPS_DEFAULT_PORT = 443
    }
}

/*
 * Reduces untrusted catalogue strings to bounded values: hashed keys, filtered http(s) locators,
 * length-capped text free of URL or credential patterns, restricted identifiers, years and
 * durations. Each helper returns null instead of throwing on empty, oversized, malformed or
 * out-of-range input. decodedSafeText builds on safeText and checks the text both before and after
 * Base64 decoding.
 */
package tv.lannetia.player.provider.xtream

import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

const val UNCATEGORIZED_PROVIDER_ID = "__uncategorized__"

/**
 * Keeps 32 hex characters, the first 128 bits of the digest, so kind "live" gives "live-" plus 32
 * hex digits.
 */
fun stableXtreamKey(kind: String, providerId: String): String =
    "$kind-${stableHash(providerId).take(32)}"

// Lowercase hex SHA-256 of the UTF-8 bytes; the input copy is wiped afterwards.
fun stableHash(value: String): String {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    return try {
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    } finally {
        bytes.fill(0)
    }
}

// Accepts only absolute http(s) locators without user info, fragment or secret-looking query keys.
fun safeRemoteLocator(raw: String?): String? {
    val value = raw?.trim()
    // Any control character, including a newline, rejects the whole value.
    if (value.isNullOrEmpty() || value.length > 8192 || value.any(Char::isISOControl)) return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    if (!uri.isAbsolute || uri.scheme.lowercase() !in setOf("http", "https")) return null
    if (uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawFragment != null) return null
    // Keys are lowercased but not percent-decoded, so "Password=x" is caught, and a bare "token"
    // without '=' also matches.
    val secretQuery = uri.rawQuery?.split('&').orEmpty().any { item ->
        item.substringBefore('=').lowercase() in SECRET_QUERY_KEYS
    }
    return value.takeUnless { secretQuery }
}

fun safeText(raw: String?, maximum: Int): String? {
    val value = raw?.trim()
    if (value.isNullOrEmpty() || value.length > maximum || value.any(Char::isISOControl)) return null
    val lower = value.lowercase()
    return value.takeUnless {
        "://" in lower || SECRET_ASSIGNMENT.containsMatchIn(lower) || "authorization:" in lower
    }
}

internal fun providerId(raw: String?): String? =
    raw?.trim()?.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]{1,128}")) }

internal fun safeContainer(raw: String?): String? =
    raw?.trim()?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,16}")) }

internal fun safeChannelNumber(raw: String?): String? {
    val value = raw?.trim()
    return value?.takeIf { it.length in 1..32 && it.none(Char::isISOControl) }
}

/**
 * Reads only the first four characters, so "2019-05-01" gives 2019, while "19" gives 19 and then
 * fails the range.
 */
internal fun String?.safeYear(): Int? =
    this?.take(4)?.toIntOrNull()?.takeIf { it in 1888..2200 }

// Plain seconds, or a clock form of two or three numeric parts, limited to one week.
internal fun String?.safeDuration(): Long? {
    val value = this?.trim() ?: return null
    val direct = value.toLongOrNull()
    // For example, "1:02:03" is 3600 + 120 + 3 = 3723 seconds and "45:30" is 2730, while a single
    // non-numeric part makes the whole result null.
    val clock = direct ?: value.split(':').takeIf { parts -> parts.size in 2..3 }?.let { parts ->
        val numbers = parts.map { it.toLongOrNull() ?: return@let null }
        if (numbers.size == 3) numbers[0] * 3_600 + numbers[1] * 60 + numbers[2] else numbers[0] * 60 + numbers[1]
    }
    return clock?.takeIf { it in 0..604_800 }
}

// Decodes text that looks like Base64 when the decoded result is still safe; otherwise keeps the plain text.
@OptIn(ExperimentalEncodingApi::class)
internal fun decodedSafeText(raw: String?, maximum: Int): String? {
    val direct = safeText(raw, maximum) ?: return null
    // Only strings whose length is divisible by four and that use the Base64 alphabet are tried,
    // so "Movie", with five characters, returns unchanged.
    if (direct.length % 4 != 0 || !direct.matches(Regex("[A-Za-z0-9+/]+={0,2}"))) return direct
    val bytes = runCatching { Base64.Default.decode(direct) }.getOrNull() ?: return direct
    return try {
        // Falls back to the undecoded text rather than null, so decoding never drops a value that
        // was safe as given.
        safeText(String(bytes, StandardCharsets.UTF_8), maximum) ?: direct
    } finally {
        bytes.fill(0)
    }
}

private val SECRET_ASSIGNMENT =
    Regex("""(?:password|passwd|username|token|authorization|cookie)\s*[:=]""")

private val SECRET_QUERY_KEYS = setOf(
    "username",
    "user",
    "password",
    "pass",
    "token",
    "auth",
    "authorization",
)

/*
 * Shared validation patterns and helpers for source-domain strings: stable keys, short container
 * labels, and metadata screened for URLs, credential assignments, auth headers, user-info and PEM
 * headers.
 */
package tv.lannetia.player.domain.source

import kotlin.text.Regex

internal const val MAX_STABLE_KEY_LENGTH = 256

internal val sourceIdPattern = Regex("src_[A-Za-z0-9_-]{8,64}")
internal val locatorRefPattern = Regex("plr_[0-9a-f]{32}")
internal val artworkRefPattern = Regex("art_[0-9a-f]{32}")
internal val aliasHashPattern = Regex("[0-9a-f]{64}")

fun String.isSafeContainerLabel(): Boolean =
    length in 1..16 && all { it.isLetterOrDigit() || it == '-' || it == '_' }

internal fun requireStableKey(value: String, label: String) {
    require(value.isNotBlank() && value.length <= MAX_STABLE_KEY_LENGTH && value.all { !it.isISOControl() }) {
        "Invalid $label stable key"
    }
}

internal fun String.isSafeMetadata(maxLength: Int): Boolean =
    isNotBlank() && length <= maxLength && all { !it.isISOControl() } && !containsSecretBearingMetadataSyntax()

private val SECRET_ASSIGNMENT = Regex("(?:password|passwd|user(?:name)?|token|access[_-]?token|api[_-]?key|credential|secret)\\s*[:=]")
/**
 * Bearer or basic values need at least 12 non-space characters, so a short word after 'basic' does
 * not match.
 */
private val AUTH_VALUE = Regex("(?:authorization|cookie)\\s*[:=]|(?:bearer|basic)\\s+\\S{12,}")
/**
 * Matches user:pass@host, for example "a:b@host1", and runs on the original string rather than the
 * lowered one.
 */
private val USER_INFO = Regex("[^\\s:@/]+:[^\\s@/]+@[A-Za-z0-9.-]+")

private fun String.containsSecretBearingMetadataSyntax(): Boolean {
    val normalized = lowercase()
    return "://" in normalized || "www." in normalized || SECRET_ASSIGNMENT.containsMatchIn(normalized) || AUTH_VALUE.containsMatchIn(normalized) || USER_INFO.containsMatchIn(this) || "-----begin " in normalized
}

internal fun String.containsSecretBearingSourceSyntax(): Boolean {
    val normalized = lowercase()
    return containsSecretBearingMetadataSyntax() || '@' in this || "authorization" in normalized
}

package tv.lannetia.player.domain.source

// Rejects blank, overlong, control-character, URL-like or credential-like text.
internal fun String.isSafeSharedMetadata(maxLength: Int): Boolean =
    isNotBlank() && length <= maxLength && all { !it.isISOControl() } &&
        !contains("://") && !Regex("(?i)(?:password|token|authorization|cookie)\\s*[:=]").containsMatchIn(this)

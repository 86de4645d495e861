/*
 * Lists why JSON parsing failed: malformed input or a limit that was exceeded.
 */
package tv.lannetia.player.provider.xtream

internal enum class XtreamJsonFailureReason {
    MALFORMED,
    LIMIT_EXCEEDED,
}

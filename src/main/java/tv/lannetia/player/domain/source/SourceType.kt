/*
 * Source kinds, each flagged by isSupported; only UNSUPPORTED is false.
 */
package tv.lannetia.player.domain.source

enum class SourceType(
    val isSupported: Boolean,
) {
    M3U_XMLTV(isSupported = true),
    XTREAM(isSupported = true),
    UNSUPPORTED(isSupported = false),
}

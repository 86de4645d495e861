package tv.lannetia.player.domain.source

/**
 * Semantic playback capabilities used by the application.
 */
enum class SourceCapability {
    /**
     * Listed in declaration order, so ordinal follows this order.
     */
    M3U_LIVE,
    XMLTV_GUIDE,
    SAFE_STREAM_HEADERS,
    XTREAM_LIVE,
    XTREAM_VOD,
    XTREAM_SERIES,
    XTREAM_SHORT_EPG,
    XTREAM_XMLTV,
    CATCH_UP,
}

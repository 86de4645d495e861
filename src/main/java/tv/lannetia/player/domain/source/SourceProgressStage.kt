/*
 * Stages a source operation can report, from connecting through downloading, parsing and
 * validating to activating.
 */
package tv.lannetia.player.domain.source

public enum class SourceProgressStage {
    CONNECTING,
    AUTHENTICATING,
    DISCOVERING,
    DOWNLOADING_PLAYLIST,
    PARSING_PLAYLIST,
    DOWNLOADING_GUIDE,
    PARSING_GUIDE,
    DOWNLOADING_LIVE,
    DOWNLOADING_VOD,
    DOWNLOADING_SERIES,
    DOWNLOADING_SERIES_DETAILS,
    VALIDATING,
    ACTIVATING,
}

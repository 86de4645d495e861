package tv.lannetia.player.data

/** Programme as read by the parser, not yet keyed by source/generation. */
data class ParsedProgramme(
    val channelId: String,
    val startUtc: Long,
    val endUtc: Long,
    val title: String,
    val description: String,
)

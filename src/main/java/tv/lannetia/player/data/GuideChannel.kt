package tv.lannetia.player.data

/**
 * One channel lane in the guide: the [channel] plus its [programmes].
 */
data class GuideChannel(
    val channel: ChannelEntity,
    val programmes: List<ProgrammeEntity>,
)

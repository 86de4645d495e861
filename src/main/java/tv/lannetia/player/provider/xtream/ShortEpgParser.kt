/*
 * Binds one live channel's provider id into the short EPG parser call, so that the stream and the
 * job are the only inputs left.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlinx.coroutines.Job

internal class ShortEpgParser(
    private val channel: XtreamLiveRecord
) : suspend (InputStream, Job) -> List<XtreamProgrammeRecord> {
    override suspend fun invoke(stream: InputStream, job: Job): List<XtreamProgrammeRecord> =
        XtreamCatalogueParser.shortEpg(stream, job, channel.providerId, 4)
}

/*
 * Turns the catalogue parser's series-details reader into a suspend function that takes only a
 * stream and a job, with a fixed third argument.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlinx.coroutines.Job

internal class DiscoverSeriesDetails : suspend (InputStream, Job) -> XtreamSeriesDetails {
    override suspend fun invoke(stream: InputStream, job: Job): XtreamSeriesDetails =
        XtreamCatalogueParser.seriesDetails(stream, job, 10000)
}

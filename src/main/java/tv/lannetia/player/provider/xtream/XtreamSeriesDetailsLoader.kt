/*
 * Returns a suspend step that parses one series details payload, passing its job through along
 * with a fixed 10000 argument.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlinx.coroutines.Job

internal fun seriesDetailsLoader(): suspend (InputStream, Job) -> XtreamSeriesDetails =
    { input, job ->
        XtreamCatalogueParser.seriesDetails(input, job, 10000)
    }

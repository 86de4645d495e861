/*
 * Declares the shared dependencies the app reads from one place: storage repositories, the set of
 * source adapters, use cases for testing, connecting, refreshing and deleting sources, and the
 * playback controls. Callers only read properties. The implementation decides how each object is
 * built and which objects share state.
 */
package tv.lannetia.player

import tv.lannetia.player.data.TVUERepository
import tv.lannetia.player.domain.catalogue.CatalogueRepository
import tv.lannetia.player.domain.playback.PlaybackPort
import tv.lannetia.player.domain.source.ConnectSource
import tv.lannetia.player.domain.source.DeleteSource
import tv.lannetia.player.domain.source.RefreshSource
import tv.lannetia.player.domain.source.SourcePort
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.TestSourceConnection
import tv.lannetia.player.domain.source.UserStateRepository
import tv.lannetia.player.playback.PlaybackVideoSurface
import tv.lannetia.player.provider.xtream.ConnectXtreamSource
import tv.lannetia.player.provider.xtream.DeleteXtreamSource
import tv.lannetia.player.provider.xtream.FetchXtreamSeriesDetails
import tv.lannetia.player.provider.xtream.RefreshXtreamSource
import tv.lannetia.player.provider.xtream.TestXtreamConnection

interface AppContainer {
    val sourceRepository: SourceRepository
    val catalogueRepository: CatalogueRepository
    val userStateRepository: UserStateRepository
    val tvueRepository: TVUERepository
    /**
     * A set, so each adapter instance appears once. The default implementation builds one
     * M3U/XMLTV adapter and one Xtream adapter.
     */
    val sourcePorts: Set<SourcePort>
    val testSourceConnection: TestSourceConnection
    val refreshSource: RefreshSource
    val connectSource: ConnectSource
    val deleteSource: DeleteSource
    /**
     * The Xtream-named operations sit beside the generic ones. In the default implementation, all
     * but series details wrap the matching generic use case.
     */
    val fetchXtreamSeriesDetails: FetchXtreamSeriesDetails
    val testXtreamConnection: TestXtreamConnection
    val connectXtreamSource: ConnectXtreamSource
    val refreshXtreamSource: RefreshXtreamSource
    val deleteXtreamSource: DeleteXtreamSource
    /**
     * The command side of playback, as opposed to the rendering surface below. The default
     * implementation backs the two with one session and one engine.
     */
    val playbackPort: PlaybackPort
    val playbackVideoSurface: PlaybackVideoSurface
}

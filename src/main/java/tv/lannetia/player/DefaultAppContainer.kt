/*
 * Builds the app's object graph on demand with lazy properties, so nothing is created until first
 * read. The order of declarations does not matter because each lazy block resolves its
 * dependencies when it runs. One database and one keystore vault are shared by the repositories,
 * adapters, use cases and playback. The Xtream adapter and the operation coordinator are also
 * single instances reused by several consumers. Playback commands go through a session controller
 * running on a main-thread scope, and the video surface is the engine the controller drives.
 */
package tv.lannetia.player

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tv.lannetia.player.data.RoomCatalogueRepository
import tv.lannetia.player.data.RoomSourceRepository
import tv.lannetia.player.data.RoomUserStateRepository
import tv.lannetia.player.data.TVUEDatabase
import tv.lannetia.player.data.TVUERepository
import tv.lannetia.player.domain.catalogue.CatalogueRepository
import tv.lannetia.player.domain.playback.PlaybackPort
import tv.lannetia.player.domain.source.ConnectSource
import tv.lannetia.player.domain.source.DeleteSource
import tv.lannetia.player.domain.source.RefreshSource
import tv.lannetia.player.domain.source.SourceOperationCoordinator
import tv.lannetia.player.domain.source.SourcePort
import tv.lannetia.player.domain.source.SourcePortRegistry
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.TestSourceConnection
import tv.lannetia.player.domain.source.UserStateRepository
import tv.lannetia.player.playback.Media3PlaybackEngine
import tv.lannetia.player.playback.PlaybackSessionController
import tv.lannetia.player.playback.PlaybackVideoSurface
import tv.lannetia.player.playback.RoomPlaybackLocatorResolver
import tv.lannetia.player.provider.http.HttpsUrlConnectionClient
import tv.lannetia.player.provider.http.UrlConnectionOriginScopedHttpClient
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvSourceAdapter
import tv.lannetia.player.provider.xtream.ConnectXtreamSource
import tv.lannetia.player.provider.xtream.DeleteXtreamSource
import tv.lannetia.player.provider.xtream.FetchXtreamSeriesDetails
import tv.lannetia.player.provider.xtream.RefreshXtreamSource
import tv.lannetia.player.provider.xtream.TestXtreamConnection
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter
import tv.lannetia.player.security.AndroidKeystoreCredentialVault

class DefaultAppContainer(
    context: Context,
) : AppContainer {
    /**
     * Keeps the application context rather than the caller's context, so long-lived objects built
     * here never retain an Activity.
     */
    private val applicationContext: Context = context.applicationContext
    /**
     * SupervisorJob stops one failing playback coroutine from cancelling the others.
     * Main.immediate runs work in place when the caller is already on the main thread.
     */
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still open a single
     * database.
     */
    private val database by lazy { TVUEDatabase.open(applicationContext) }
    /**
     * This one object is passed both as the credential vault and as the locator vault throughout
     * the graph.
     */
    private val secureVault by lazy { AndroidKeystoreCredentialVault(applicationContext) }
    override val sourceRepository: SourceRepository by lazy { RoomSourceRepository(database) }
    override val catalogueRepository: CatalogueRepository by lazy { RoomCatalogueRepository(database, sourceRepository) }
    override val userStateRepository: UserStateRepository by lazy { RoomUserStateRepository(database) }
    override val tvueRepository by lazy {
        TVUERepository(
            context = applicationContext,
            database = database,
            sourceRepository = sourceRepository,
            userStateRepository = userStateRepository,
        )
    }
    /**
     * Refers to xtreamSourceAdapter, which is declared later. This works because that property is
     * lazy too.
     */
    override val sourcePorts: Set<SourcePort> by lazy {
        setOf(
            M3uXmltvSourceAdapter(
                credentialVault = secureVault,
                locatorVault = secureVault,
                httpClient = HttpsUrlConnectionClient(),
            ),
            xtreamSourceAdapter,
        )
    }
    private val sourcePortRegistry by lazy { SourcePortRegistry(sourcePorts) }
    /**
     * The same coordinator instance goes to both RefreshSource and DeleteSource, so the two
     * operations work through shared state.
     */
    private val sourceOperationCoordinator by lazy { SourceOperationCoordinator() }
    override val testSourceConnection by lazy {
        TestSourceConnection(sourcePortRegistry, secureVault)
    }
    override val refreshSource by lazy {
        RefreshSource(
            repository = sourceRepository,
            ports = sourcePortRegistry,
            locatorVault = secureVault,
            coordinator = sourceOperationCoordinator,
        )
    }
    /**
     * Reading this builds refreshSource and deleteSource as well, because ConnectSource takes
     * both.
     */
    override val connectSource by lazy {
        ConnectSource(
            repository = sourceRepository,
            credentialVault = secureVault,
            refreshSource = refreshSource,
            deleteSource = deleteSource,
        )
    }
    override val deleteSource by lazy {
        DeleteSource(
            repository = sourceRepository,
            credentialVault = secureVault,
            locatorVault = secureVault,
            coordinator = sourceOperationCoordinator,
        )
    }
    /**
     * A single instance serves both as a member of sourcePorts and as the fetcher behind
     * fetchXtreamSeriesDetails.
     */
    private val xtreamSourceAdapter by lazy {
        XtreamSourceAdapter(
            locatorVault = secureVault,
            credentialVault = secureVault,
            httpClient = UrlConnectionOriginScopedHttpClient(),
        )
    }
    override val fetchXtreamSeriesDetails by lazy {
        FetchXtreamSeriesDetails(sourceRepository, xtreamSourceAdapter)
    }
    override val testXtreamConnection by lazy { TestXtreamConnection(testSourceConnection) }
    override val connectXtreamSource by lazy { ConnectXtreamSource(connectSource) }
    /**
     * Wraps the generic refreshSource rather than using the adapter directly, so the generic
     * refresh flow still does the work.
     */
    override val refreshXtreamSource by lazy {
        RefreshXtreamSource(
            repository = sourceRepository,
            delegate = refreshSource,
        )
    }
    override val deleteXtreamSource by lazy {
        DeleteXtreamSource(
            repository = sourceRepository,
            delegate = deleteSource,
        )
    }
    /**
     * Playback locators are resolved from Room rows plus secrets in the keystore vault.
     */
    private val playbackEngine by lazy {
        Media3PlaybackEngine(
            context = applicationContext,
            locatorResolver = RoomPlaybackLocatorResolver(database, secureVault),
        )
    }
    /**
     * Launches its work in playbackScope, which lives as long as this container.
     */
    private val playbackSession by lazy {
        PlaybackSessionController(playbackEngine, playbackScope)
    }
    /**
     * A plain getter over the lazy session. Every read returns the same controller, and the first
     * read also builds the engine.
     */
    override val playbackPort: PlaybackPort
        get() = playbackSession
    /**
     * Exposes the engine itself, so the surface renders whatever the session controller is
     * playing.
     */
    override val playbackVideoSurface: PlaybackVideoSurface
        get() = playbackEngine
}

/*
 * Drives a debug catalogue screen. It connects an Xtream development profile read from a Uri,
 * pages through live categories and channels and VOD and series categories, and sends playback
 * commands to the playback port. All screen state lives in one MutableStateFlow that is changed
 * only through copy-based updates. Most loads go through the shared pageJob, which is cancelled
 * before it is replaced, and each takes a loadGuard token so only the newest result reaches the
 * state. Channel guide loads use their own channelGuard instead. On construction the persisted
 * source, group, channel and guide anchor are restored in that order.
 */
package tv.lannetia.player.debugcatalogue

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import tv.lannetia.player.AppContainer
import tv.lannetia.player.TVUEApplication
import tv.lannetia.player.domain.catalogue.CATALOGUE_PAGE_SIZE
import tv.lannetia.player.domain.catalogue.CataloguePage
import tv.lannetia.player.domain.catalogue.LiveCategorySummary
import tv.lannetia.player.domain.catalogue.LiveChannelSummary
import tv.lannetia.player.domain.catalogue.MediaCategorySummary
import tv.lannetia.player.domain.catalogue.PageRequest
import tv.lannetia.player.domain.catalogue.SeasonMetadataSummary
import tv.lannetia.player.domain.catalogue.SeriesMetadataSummary
import tv.lannetia.player.domain.playback.LivePlaybackQueue
import tv.lannetia.player.domain.playback.PlaybackCommand
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.LastLiveContext
import tv.lannetia.player.domain.source.MediaKind
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceOperationResult
import tv.lannetia.player.domain.source.SourceProgress
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.provider.http.UrlConnectionOriginScopedHttpClient
import tv.lannetia.player.provider.xtream.XtreamProfileException
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter
import tv.lannetia.player.security.AndroidKeystoreCredentialVault

class DebugCatalogueViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the process Application is any other class, so this
     * view model only works inside TVUEApplication.
     */
    internal val app = application as TVUEApplication
    private val container: AppContainer = app.appContainer
    internal val catalogue = container.catalogueRepository
    private val userState = container.userStateRepository
    /**
     * Internal so other code in the module can read and update it. Every writer should use update
     * with copy so concurrent coroutines do not lose each other's fields.
     */
    internal val _state = MutableStateFlow(DebugCatalogueUiState())
    val state = _state.asStateFlow()
    val playbackState = container.playbackPort.state
    /**
     * Shared by live category, live channel, media category, series and season loads. Taking a new
     * token in any of them makes all older pending results of the others stale.
     */
    internal val loadGuard = LatestLoadGuard()
    /**
     * Kept apart from loadGuard so picking a channel never invalidates a page load, and a page
     * load never drops a guide result.
     */
    private val channelGuard = LatestLoadGuard()
    /**
     * Holds the latest page-load coroutine. Callers cancel it before assigning a new one, so at
     * most one such load runs at a time.
     */
    private var pageJob: Job? = null

    init {
        // Runs once per view model instance, in parallel with any call the UI makes right after
        // creation.
        viewModelScope.launch { restorePersistedContext() }
    }

    fun connectSelectedProfile(uri: Uri) {
        // Stops any page load in progress so its results cannot land while the source is being
        // replaced.
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            _state.update { it.copy(sourceState = DebugSourceState.Loading("Reading selected profile")) }
            try {
                // Reading the profile from the content Uri is blocking I/O, so it runs on the IO
                // dispatcher.
                val profile = withContext(Dispatchers.IO) {
                    loadSelectedProfile(uri)
                }
                // use closes the loaded profile when the block ends, including when it throws or
                // is cancelled.
                profile.use { loaded ->
                    _state.update { it.copy(sourceState = DebugSourceState.Loading("Discovering safe capabilities")) }
                    // The same vault object fills both of the adapter's first two parameters.
                    val vault = AndroidKeystoreCredentialVault(app)
                    val adapter = XtreamSourceAdapter(
                        vault,
                        vault,
                        UrlConnectionOriginScopedHttpClient(),
                    )
                    // Only a newly created descriptor uses the discovered capabilities and
                    // transport security.
                    val discovered = adapter.discoverDevelopment(loaded.accessMaterial)
                    // Reuse the stored source only when it is the same Xtream profile.
                    val existing = userState.selection().selectedSourceId
                        ?.let { container.sourceRepository.descriptor(it) }
                        ?.takeIf { it.type == SourceType.XTREAM && it.displayName == loaded.displayName }
                    // Refreshing keeps the existing source id. Otherwise a fresh id is created and
                    // the profile is connected as a new source. Both report stages through
                    // progressSink.
                    val result = if (existing != null) {
                        container.refreshXtreamSource(existing.id, progressSink())
                    } else {
                        val id = SourceId.create()
                        container.connectXtreamSource(
                            SourceDescriptor(
                                id = id,
                                displayName = loaded.displayName,
                                type = SourceType.XTREAM,
                                capabilities = discovered.capabilities,
                                transportSecurity = discovered.transportSecurity,
                            ),
                            loaded.accessMaterial,
                            progressSink(),
                        )
                    }
                    when (result) {
                        is SourceOperationResult.Completed -> {
                            // The selection is persisted first, so restorePersistedContext picks
                            // this source on the next launch.
                            userState.selectSource(result.sourceId)
                            loadSource(result.sourceId)
                            // Starts page 0 of the live categories as a new pageJob, which then
                            // auto-selects a category.
                            loadLiveCategories(result.sourceId, 0)
                        }
                        is SourceOperationResult.Failed -> showFailure(result.safeReason)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled connect ends quietly rather than falling into the
                // generic handler and showing Offline.
                throw cancelled
            } catch (_: XtreamProfileException) {
                // Profile problems get a fixed message, so no exception detail reaches the UI.
                _state.update { it.copy(sourceState = DebugSourceState.Failed("The selected development profile is unavailable or invalid")) }
            } catch (_: Exception) {
                // Any other failure, including those from discovery or storage calls, is shown as
                // Offline.
                _state.update { it.copy(sourceState = DebugSourceState.Offline) }
            }
        }
    }

    fun selectSection(section: DebugCatalogueSection) {
        // The message is cleared even when no source is loaded and nothing is reloaded.
        _state.update { it.copy(section = section, message = null) }
        val sourceId = _state.value.source?.sourceId ?: return
        // Each section switch reloads its category list from offset 0, so the previous paging
        // position is lost.
        when (section) {
            DebugCatalogueSection.LIVE -> loadLiveCategories(sourceId, 0)
            DebugCatalogueSection.VOD -> loadMediaCategories(sourceId, MediaKind.VOD, 0)
            DebugCatalogueSection.SERIES -> loadMediaCategories(sourceId, MediaKind.SERIES, 0)
        }
    }

    fun selectLiveCategory(category: LiveCategorySummary) {
        // The token is taken before cancelling, so a cancelled job that already passed its
        // suspension still fails isLatest and cannot write.
        val token = loadGuard.next()
        pageJob?.cancel()
        // Channels and programmes are cleared at once so the old category's rows never show under
        // the new selection.
        _state.update {
            it.copy(
                selectedLiveCategory = category.id,
                liveOffset = 0,
                liveChannels = emptyList(),
                programmes = emptyList(),
                loadingDetail = true,
            )
        }
        pageJob = viewModelScope.launch {
            // The group is persisted before the channel page is fetched, so restore uses it even
            // if this load is superseded.
            userState.selectGroup(category.id)
            loadLivePage(token, 0)
        }
    }

    fun searchLive(query: String) {
        // Caps the query at 80 characters; a 100-character paste keeps only its first 80.
        val safeQuery = query.take(80)
        _state.update { it.copy(liveSearch = safeQuery) }
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            // Debounce: each keystroke cancels the pending job, so the search runs only after 180
            // ms with no new query. The query is stored in state at once, and loadLivePage reads
            // it from there.
            delay(180)
            loadLivePage(token, 0)
        }
    }

    /**
     * Returns null when there is no next page, which makes the call a no-op.
     */
    fun nextLivePage(): Unit? = _state.value.liveNextOffset?.let { offset ->
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch { loadLivePage(token, offset) }
    }

    fun previousLivePage() {
        // An offset smaller than CATALOGUE_PAGE_SIZE clamps to 0, so on the first page this
        // reloads page 0.
        val offset = (_state.value.liveOffset - CATALOGUE_PAGE_SIZE).coerceAtLeast(0)
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch { loadLivePage(token, offset) }
    }

    /**
     * Also yields null when no source is loaded.
     */
    fun nextLiveCategoryPage(): Unit? = _state.value.liveCategoryNextOffset?.let { offset ->
        _state.value.source?.let { loadLiveCategories(it.sourceId, offset) }
    }

    fun previousLiveCategoryPage() {
        val sourceId = _state.value.source?.sourceId ?: return
        // Offsets below one page clamp to 0, so on the first page this reloads it.
        loadLiveCategories(sourceId, (_state.value.liveCategoryOffset - CATALOGUE_PAGE_SIZE).coerceAtLeast(0))
    }

    fun toggleFavourite(channel: LiveChannelSummary) {
        // Launched outside pageJob, so page loads do not cancel it.
        viewModelScope.launch {
            userState.setFavourite(channel.id, !channel.favourite)
            _state.update { current ->
                current.copy(
                    liveChannels = current.liveChannels.map {
                        // Only the matching row in the current list is patched after the write, so
                        // no reload is needed.
                        if (it.id == channel.id) it.copy(favourite = !channel.favourite) else it
                    }
                )
            }
        }
    }

    fun selectLiveChannel(channel: LiveChannelSummary) {
        val token = channelGuard.next()
        viewModelScope.launch {
            // An existing positive anchor is kept, so switching channels shows the same guide time
            // window; 0 or below falls back to the current time.
            val anchor = _state.value.guideAnchorUtc.takeIf { it > 0 } ?: nowEpochSeconds()
            userState.selectChannel(channel.id)
            userState.setGuideAnchor(channel.id.sourceId, anchor)
            // Saved before programmes are fetched, so the last live context is persisted even when
            // a newer selection later drops this result.
            userState.saveLastLiveContext(
                LastLiveContext(
                    sourceId = channel.id.sourceId,
                    groupId = channel.groupId,
                    channelId = channel.id,
                    guideAnchorUtc = anchor,
                    logicalFocusKey = "live:${channel.id.stableKey}",
                    updatedAtUtc = nowEpochSeconds(),
                )
            )
            // This runs after all three persistence calls, so guide data arrives only after they
            // finish.
            val items = catalogue.programmes(channel.id, anchor)
            // A newer selection has started; its channel and guide are the ones shown.
            if (!channelGuard.isLatest(token)) return@launch
            _state.update { it.copy(selectedLiveChannel = channel.id, programmes = items, guideAnchorUtc = anchor) }
        }
    }

    fun openLive(channel: LiveChannelSummary) {
        selectLiveChannel(channel)
        // The queue is the currently shown page of channels. When that list is empty, the queue
        // holds only the opened channel.
        val queue = _state.value.liveChannels.map { it.playbackRequest() }.ifEmpty { listOf(channel.playbackRequest()) }
        // The dispatch happens right away, while selectLiveChannel is still updating its state in
        // its own coroutine.
        container.playbackPort.dispatch(
            PlaybackCommand.OpenLive(channel.playbackRequest(), LivePlaybackQueue(queue))
        )
    }

    /**
     * This and the next commands only forward to the playback port; their effect is observed
     * through playbackState.
     */
    fun previousLive() {
        container.playbackPort.dispatch(PlaybackCommand.PreviousLive)
    }

    fun nextLive() {
        container.playbackPort.dispatch(PlaybackCommand.NextLive)
    }

    fun pause() {
        container.playbackPort.dispatch(PlaybackCommand.Pause)
    }

    fun resume() {
        container.playbackPort.dispatch(PlaybackCommand.Resume)
    }

    fun retry() {
        container.playbackPort.dispatch(PlaybackCommand.Retry)
    }

    fun stop() {
        container.playbackPort.dispatch(PlaybackCommand.Stop)
    }

    fun selectMediaCategory(category: MediaCategorySummary) {
        // VOD and series items are both cleared because one selected category field serves both
        // sections.
        _state.update {
            it.copy(
                selectedMediaCategory = category.id,
                vodItems = emptyList(),
                seriesItems = emptyList(),
                mediaOffset = 0,
            )
        }
        // loadMediaPage reads selectedMediaCategory from state, so this must come after the update
        // above.
        loadMediaPage(0)
    }

    fun nextMediaPage(): Unit? = _state.value.mediaNextOffset?.let { offset ->
        loadMediaPage(offset)
    }

    fun previousMediaPage() {
        loadMediaPage((_state.value.mediaOffset - CATALOGUE_PAGE_SIZE).coerceAtLeast(0))
    }

    /**
     * When no source is loaded, return@let yields Unit and nothing loads.
     */
    fun nextMediaCategoryPage(): Unit? = _state.value.mediaCategoryNextOffset?.let { offset ->
        val sourceId = _state.value.source?.sourceId ?: return@let
        // Any section other than VOD, including LIVE, is treated as SERIES here.
        val kind = if (_state.value.section == DebugCatalogueSection.VOD) MediaKind.VOD else MediaKind.SERIES
        loadMediaCategories(sourceId, kind, offset)
    }

    fun previousMediaCategoryPage() {
        val sourceId = _state.value.source?.sourceId ?: return
        val kind = if (_state.value.section == DebugCatalogueSection.VOD) MediaKind.VOD else MediaKind.SERIES
        loadMediaCategories(sourceId, kind, (_state.value.mediaCategoryOffset - CATALOGUE_PAGE_SIZE).coerceAtLeast(0))
    }

    fun selectSeries(series: SeriesMetadataSummary) {
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            // Only the first page of seasons is requested.
            val page = catalogue.seasons(series.id, PageRequest())
            if (!loadGuard.isLatest(token)) return@launch
            // The series becomes selected only when its seasons arrive and this is still the
            // latest load. A superseded call leaves the earlier series in place.
            _state.update {
                it.copy(
                    selectedSeries = series.id,
                    seasons = page.items,
                    selectedSeason = null,
                    episodes = emptyList(),
                )
            }
        }
    }

    fun selectSeason(season: SeasonMetadataSummary) {
        // Without a selected series no season load starts, and the pending pageJob is not
        // cancelled.
        val series = _state.value.selectedSeries ?: return
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            val page = catalogue.episodes(series, season.id, PageRequest())
            if (!loadGuard.isLatest(token)) return@launch
            _state.update { it.copy(selectedSeason = season.id, episodes = page.items) }
        }
    }

    private suspend fun restorePersistedContext() {
        // Each step below awaits the previous one, so the steps run in order.
        val selection = userState.selection()
        val sourceId = selection.selectedSourceId ?: return
        loadSource(sourceId)
        // loadSource left source null and set Failed, so nothing more is restored.
        if (_state.value.source == null) return
        val liveCategoryPage = findLiveCategoryPage(sourceId, selection.selectedGroupId)
        val persistedCategories = liveCategoryPage.items
        // The persisted group is kept only if it is on the page found. Otherwise the first
        // category is used, or null when there are none.
        val selectedGroup = selection.selectedGroupId?.takeIf { group -> persistedCategories.any { it.id == group } }
            ?: persistedCategories.firstOrNull()?.id
        _state.update {
            it.copy(
                liveCategories = persistedCategories,
                liveCategoryOffset = liveCategoryPage.offset,
                liveCategoryNextOffset = liveCategoryPage.nextOffset,
                selectedLiveCategory = selectedGroup,
                guideAnchorUtc = selection.guideAnchorUtc ?: nowEpochSeconds(),
            )
        }
        // Awaited directly with a fresh token rather than launched, so any load the user starts
        // meanwhile supersedes it.
        if (selectedGroup != null) loadLivePage(loadGuard.next(), 0)
        val selectedChannel = selection.selectedChannelId ?: return
        _state.update { it.copy(selectedLiveChannel = selectedChannel) }
        val anchor = selection.guideAnchorUtc ?: nowEpochSeconds()
        // Not guarded by channelGuard, so this can overwrite programmes from a channel the user
        // picked during restore.
        _state.update { it.copy(programmes = catalogue.programmes(selectedChannel, anchor)) }
    }

    private suspend fun loadSource(sourceId: SourceId) {
        val summary = catalogue.source(sourceId)
        // A missing summary sets Failed but leaves any earlier source in state.
        if (summary == null) {
            _state.update { it.copy(sourceState = DebugSourceState.Failed("No active catalogue is available")) }
        } else {
            _state.update { it.copy(source = summary, sourceState = DebugSourceState.Ready, message = null) }
        }
    }

    private fun loadLiveCategories(sourceId: SourceId, offset: Int) {
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            val page = catalogue.liveCategories(sourceId, PageRequest(offset))
            if (!loadGuard.isLatest(token)) return@launch
            _state.update {
                it.copy(
                    liveCategories = page.items,
                    liveCategoryOffset = page.offset,
                    liveCategoryNextOffset = page.nextOffset,
                    loadingDetail = false,
                )
            }
            // Keeps the current category if it is on this page, else takes the first one; an empty
            // page selects nothing.
            val nextSelection = _state.value.selectedLiveCategory
                ?.takeIf { current -> page.items.any { it.id == current } }
                ?: page.items.firstOrNull()?.id
            // selectLiveCategory takes a new token and replaces this job with the channel load for
            // that category.
            page.items.firstOrNull { it.id == nextSelection }?.let(::selectLiveCategory)
        }
    }

    private fun loadMediaCategories(sourceId: SourceId, kind: MediaKind, offset: Int) {
        val token = loadGuard.next()
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            val page = catalogue.mediaCategories(sourceId, kind, PageRequest(offset))
            if (!loadGuard.isLatest(token)) return@launch
            _state.update {
                it.copy(
                    mediaCategories = page.items,
                    mediaCategoryOffset = page.offset,
                    mediaCategoryNextOffset = page.nextOffset,
                    loadingDetail = false,
                )
            }
            // Unlike live categories, the first category is always auto-selected, whatever was
            // chosen before.
            page.items.firstOrNull()?.let(::selectMediaCategory)
        }
    }

    /**
     * Follows nextOffset from offset 0 until a page holds selectedGroup, so a group on page three
     * costs three fetches.
     */
    private suspend fun findLiveCategoryPage(
        sourceId: SourceId,
        selectedGroup: ChannelGroupId?,
    ): CataloguePage<LiveCategorySummary> {
        var page = catalogue.liveCategories(sourceId, PageRequest())
        // Stops at once when no group is persisted, so the loop is bounded by the page count; a
        // group that is never found gives the first page again.
        while (selectedGroup != null && page.items.none { it.id == selectedGroup } && page.nextOffset != null) {
            page = catalogue.liveCategories(sourceId, PageRequest(offset = page.nextOffset!!))
        }
        // When the group was never found, the first page is fetched once more.
        return if (selectedGroup == null || page.items.any { it.id == selectedGroup }) page else catalogue.liveCategories(sourceId, PageRequest())
    }

    private fun loadMediaPage(offset: Int) {
        // Does nothing without a selected category, so loadingDetail is not set either.
        val category = _state.value.selectedMediaCategory ?: return
        val token = loadGuard.next()
        pageJob?.cancel()
        // Set before launching, so the loading indicator shows even while the job is still waiting
        // to start.
        _state.update { it.copy(loadingDetail = true) }
        pageJob = viewModelScope.launch {
            // The token is passed on so loadMediaPageRequest can drop its result if a newer load
            // started.
            loadMediaPageRequest(category, offset, token)
        }
    }

    private suspend fun loadLivePage(token: Long, offset: Int) {
        // With no source loaded this returns before loadingDetail is set.
        val sourceId = _state.value.source?.sourceId ?: return
        _state.update { it.copy(loadingDetail = true) }
        // Category and search are read from state at call time, so a debounced search uses the
        // latest query.
        val page = catalogue.liveChannels(
            sourceId,
            _state.value.selectedLiveCategory,
            _state.value.liveSearch,
            PageRequest(offset),
        )
        // A newer load has started; drop this result.
        if (!loadGuard.isLatest(token)) return
        // liveOffset stores the requested offset, while category loads store page.offset from the
        // result.
        _state.update {
            it.copy(
                liveChannels = page.items,
                liveOffset = offset,
                liveNextOffset = page.nextOffset,
                loadingDetail = false,
            )
        }
    }

    /**
     * Each call makes a new sink that maps stage names to Loading labels, so STAGE_NAME becomes
     * "stage name".
     */
    private fun progressSink(): SourceProgressSink = object : SourceProgressSink {
        override suspend fun emit(progress: SourceProgress) {
            val label = progress.stage.name.lowercase().replace('_', ' ')
            _state.update { it.copy(sourceState = DebugSourceState.Loading(label)) }
        }
    }

    private fun showFailure(reason: RefreshState.FailureReason) {
        _state.update {
            it.copy(
                sourceState = when (reason) {
                    // Network and timeout failures show the Offline state instead of a labelled
                    // failure.
                    RefreshState.FailureReason.NETWORK,
                    RefreshState.FailureReason.TIMEOUT,
                    -> DebugSourceState.Offline
                    else -> DebugSourceState.Failed(reason.safeLabel())
                }
            )
        }
    }

    /**
     * With no else branch, this when must cover every FailureReason, so a new reason needs a label
     * here before it compiles.
     */
    private fun RefreshState.FailureReason.safeLabel(): String =
        when (this) {
            RefreshState.FailureReason.NETWORK -> "The source is offline"
            RefreshState.FailureReason.TIMEOUT -> "The source timed out"
            RefreshState.FailureReason.CANCELLED -> "Connection cancelled"
            RefreshState.FailureReason.INSECURE_TRANSPORT -> "Transport policy rejected the source"
            RefreshState.FailureReason.RESPONSE_TOO_LARGE -> "The source response exceeded its safe limit"
            RefreshState.FailureReason.INVALID_DATA -> "The source returned unsupported data"
            RefreshState.FailureReason.CREDENTIAL_UNAVAILABLE -> "The development credential is unavailable"
            RefreshState.FailureReason.STORAGE -> "The catalogue could not be saved"
            RefreshState.FailureReason.UNKNOWN -> "The source could not be connected"
        }

    /**
     * Integer division drops the milliseconds, so 12_345_678 ms gives 12_345 seconds.
     */
    private fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1_000
}

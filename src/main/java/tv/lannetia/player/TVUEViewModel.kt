/*
 * Holds the screen state for a TV player in one MutableStateFlow and exposes the playback port's
 * state unchanged. On creation it either imports fixtures or loads the stored workspace, which
 * fills groups, the guide and the catalogue. User actions update the state at once, then launch
 * repository writes and refreshes in viewModelScope. Live playback works only through commands
 * dispatched to the playback port. A search debounce and catalogue refreshes share queryJob, so
 * starting either one cancels the query still pending.
 */
package tv.lannetia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.lannetia.player.data.ChannelGroupEntity
import tv.lannetia.player.data.GuideChannel
import tv.lannetia.player.data.TVUERepository
import tv.lannetia.player.domain.playback.LivePlaybackQueue
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.PlaybackCommand
import tv.lannetia.player.domain.playback.PlaybackPort
import tv.lannetia.player.domain.playback.PlaybackState
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId

class TVUEViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast fails at construction unless the application is a TVUEApplication.
     */
    private val appContainer = (application as TVUEApplication).appContainer
    private val repository: TVUERepository = appContainer.tvueRepository
    private val playbackPort: PlaybackPort = appContainer.playbackPort
    private val mutableState = MutableStateFlow(TVUEUiState())
    val state: StateFlow<TVUEUiState> = mutableState.asStateFlow()
    val playbackState: StateFlow<PlaybackState> = playbackPort.state
    private var queryJob: Job? = null
    /**
     * loadWorkspace runs again after every successful import, so this flag makes sure the last
     * live channel is restored at most once per ViewModel.
     */
    private var restoredColdPlaybackContext = false

    init {
        viewModelScope.launch {
            // An empty repository is imported first, and importFixtures loads the workspace itself
            // once the import succeeds.
            if (repository.hasData()) loadWorkspace() else importFixtures()
        }
    }

    fun importFixtures() {
        viewModelScope.launch {
            mutableState.update { it.copy(importing = true, importProgress = 0, error = null) }
            runCatching {
                // The callback pushes each progress and status report into the state while the
                // import runs.
                repository.importFixtures { progress, status ->
                    mutableState.update { it.copy(importProgress = progress, status = status) }
                }
            }.onSuccess {
                mutableState.update { it.copy(importing = false, importProgress = 100, status = "Local library ready") }
                // The workspace is loaded only after a successful import; after a failure the
                // state shows the error and the groups stay as they were.
                loadWorkspace()
            }.onFailure { error ->
                mutableState.update { it.copy(importing = false, status = "Import failed", error = error.message ?: "Fixture import failed") }
            }
        }
    }

    private suspend fun loadWorkspace() {
        repository.ensureFixtureSelected()
        val groups: List<ChannelGroupEntity> = repository.groups()
        // The stored group counts only if it is still among the groups; otherwise the current
        // selection is used, then the first group. For example, stored "news", groups [sports,
        // films] and no current selection give "sports".
        val savedGroup = repository.selectedGroupId()?.takeIf { id -> groups.any { it.id == id } }
            ?: mutableState.value.selectedGroup
            ?: groups.firstOrNull()?.id
        val anchor = repository.guideAnchorUtc()
        val favourites = repository.favouriteChannelIds()
        mutableState.update {
            it.copy(
                groups = groups,
                selectedGroup = savedGroup,
                guideStartUtc = anchor ?: it.guideStartUtc,
                favourites = favourites,
                status = "Local library ready",
            )
        }
        // Storing the chosen group makes a fallback choice stick on the next load.
        savedGroup?.let { repository.selectGroup(it) }
        if (!restoredColdPlaybackContext) {
            repository.lastLiveChannelId()?.let { lastChannelId: ChannelId ->
                playbackPort.dispatch(PlaybackCommand.RestoreColdLiveContext(lastChannelId))
            }
            restoredColdPlaybackContext = true
        }
        // Both refreshes read the selection and anchor from the state, so they must run after the
        // update above.
        refreshGuide()
        refreshCatalogue()
    }

    fun selectSection(section: Section) {
        // Picking the same section again keeps the category, and switching to another section
        // clears it.
        mutableState.update { it.copy(section = section, category = if (it.section == section) it.category else "") }
        // Other sections do not need catalogue data, so they skip the query.
        if (section == Section.MOVIES || section == Section.SERIES || section == Section.SEARCH) refreshCatalogue()
    }

    fun selectGroup(id: String) {
        mutableState.update { it.copy(selectedGroup = id) }
        viewModelScope.launch { repository.selectGroup(id) }
        refreshGuide()
    }

    fun returnToNow() {
        // The guide window starts one hour before now: at epoch 36000 it starts at 32400.
        mutableState.update { it.copy(guideStartUtc = Instant.now().epochSecond - 3_600) }
        // The anchor is read from the state when the coroutine runs, not when this method is
        // called.
        viewModelScope.launch { repository.setGuideAnchor(mutableState.value.guideStartUtc) }
        refreshGuide()
    }

    fun moveGuide(seconds: Long) {
        // A negative value moves the guide back in time.
        mutableState.update { it.copy(guideStartUtc = it.guideStartUtc + seconds) }
        viewModelScope.launch { repository.setGuideAnchor(mutableState.value.guideStartUtc) }
        refreshGuide()
    }

    private fun refreshGuide() {
        // Without a selected group there is no guide to ask for.
        val group = mutableState.value.selectedGroup ?: return
        val start = mutableState.value.guideStartUtc
        viewModelScope.launch {
            // Group and start are captured before the launch, so the request uses the window that
            // was shown when the call was made.
            runCatching { repository.guide(group, start) }
                .onSuccess { rows -> mutableState.update { it.copy(guide = rows, error = null) } }
                .onFailure { error -> mutableState.update { it.copy(error = error.message ?: "Guide unavailable") } }
        }
    }

    fun setSearch(value: String) {
        mutableState.update { it.copy(search = value) }
        // Each keystroke cancels the pending wait, so the catalogue refreshes only after 250 ms
        // with no typing.
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            delay(250)
            refreshCatalogue()
        }
    }

    fun setCategory(value: String) {
        mutableState.update { it.copy(category = value) }
        refreshCatalogue()
    }

    private fun refreshCatalogue() {
        // The query becomes queryJob, so the next keystroke or refresh cancels it before an older
        // result can land after a newer one.
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            val current = mutableState.value
            // In the series section the movie query ignores the category; in the other sections
            // both queries use it.
            val movies = repository.movies(
                0,
                category = if (current.section == Section.SERIES) "" else current.category,
                search = current.search,
            )
            val series = repository.series(
                0,
                category = if (current.section == Section.MOVIES) "" else current.category,
                search = current.search,
            )
            // The new results replace both lists and clear any earlier error.
            mutableState.update {
                it.copy(
                    error = null,
                    movies = movies,
                    series = series,
                    movieCategories = repository.movieCategories(),
                    seriesCategories = repository.seriesCategories(),
                )
            }
        }
    }

    fun play(channel: GuideChannel) {
        // If the chosen channel cannot be converted, only an error is set and nothing is
        // dispatched. Otherwise the queue holds every guide row that converts, and rows that fail
        // are skipped. If no row converts, the queue holds only the chosen channel.
        runCatching { channel.toLivePlaybackRequest() }
            .onSuccess { request ->
                val liveQueue = mutableState.value.guide
                    .mapNotNull { guide -> runCatching { guide.toLivePlaybackRequest() }.getOrNull() }
                    .takeIf { requests -> requests.isNotEmpty() }
                    ?.let { requests -> LivePlaybackQueue(requests) }
                    ?: LivePlaybackQueue(listOf(request))
                playbackPort.dispatch(PlaybackCommand.OpenLive(request, liveQueue))
                mutableState.update {
                    it.copy(error = null, playingTitle = channel.channel.name)
                }
                // Recording the group, channel and anchor is what lastLiveChannelId reads on a
                // later cold start.
                viewModelScope.launch {
                    repository.recordLiveContext(
                        groupId = mutableState.value.selectedGroup,
                        channelId = channel.channel.id,
                        guideAnchorUtc = mutableState.value.guideStartUtc,
                    )
                }
            }
            .onFailure { mutableState.update { it.copy(error = "Playback reference is invalid") } }
    }

    fun toggleFavourite(channelId: String) {
        viewModelScope.launch {
            runCatching { repository.toggleFavourite(channelId) }
                .onSuccess { favourite ->
                    mutableState.update {
                        // The repository returns the new favourite status, and the copied set is
                        // adjusted to match it.
                        it.copy(favourites = it.favourites.toMutableSet().apply { if (favourite) add(channelId) else remove(channelId) })
                    }
                }
                .onFailure { mutableState.update { it.copy(error = "Favourite update failed") } }
        }
    }

    fun openSeries(seriesId: Int) {
        viewModelScope.launch {
            // The episode list replaces whatever was open before; closeEpisodes empties it.
            mutableState.update { it.copy(episodes = repository.episodes(seriesId)) }
        }
    }

    fun closeEpisodes() = mutableState.update { it.copy(episodes = emptyList()) }

    fun setFullscreen(value: Boolean) {
        playbackPort.dispatch(PlaybackCommand.SetFullscreen(value))
    }

    fun setTheme(name: String) = mutableState.update { it.copy(themeName = name) }

    /**
     * The accent index cycles from 0 to 3, so 3 wraps back to 0.
     */
    fun cycleAccent() = mutableState.update { it.copy(accentIndex = (it.accentIndex + 1) % 4) }

    fun setPresentationMode(mode: PresentationMode) =
        mutableState.update { it.copy(presentationMode = mode) }

    /**
     * Parse errors from either parse call are thrown to the runCatching in play, which turns them
     * into the invalid reference message.
     */
    private fun GuideChannel.toLivePlaybackRequest(): LivePlaybackRequest {
        val sourceId = SourceId.parse(channel.sourceId)
        return LivePlaybackRequest(
            channelId = ChannelId(sourceId, channel.id),
            generation = SourceGeneration(sourceId, channel.generation),
            locatorRef = PlaybackLocatorRef.parse(channel.playbackLocatorRef),
            containerHint = channel.containerExtension,
        )
    }
}

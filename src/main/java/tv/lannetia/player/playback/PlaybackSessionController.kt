/*
 * Drives a live playback engine from UI commands and engine events, and publishes one
 * PlaybackState flow for observers. Commands and the engine events collected at construction both
 * run under the same mutex, so the mutable fields are changed by one coroutine at a time. Each
 * prepare gets a fresh session id, and events or failures tagged with an older id are dropped, so
 * stopping, switching or retrying silences the previous session. Transient failures schedule
 * delayed re-prepares up to the retry policy's limit. Backgrounding and audio focus share the
 * resumeAfterInterruption flag to decide whether playback restarts later.
 */
package tv.lannetia.player.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.lannetia.player.domain.playback.LivePlaybackQueue
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.PlaybackCommand
import tv.lannetia.player.domain.playback.PlaybackFailure
import tv.lannetia.player.domain.playback.PlaybackFailureReason
import tv.lannetia.player.domain.playback.PlaybackPhase
import tv.lannetia.player.domain.playback.PlaybackPort
import tv.lannetia.player.domain.playback.PlaybackState

class PlaybackSessionController(
    private val engine: PlaybackEngine,
    private val scope: CoroutineScope,
    private val retryPolicy: RetryPolicy = RetryPolicy(),
) : PlaybackPort {
    private val mutableState = MutableStateFlow(PlaybackState())

    override val state: StateFlow<PlaybackState> = mutableState.asStateFlow()

    private val commandMutex = Mutex()
    private var activeRequest: LivePlaybackRequest? = null
    private var queue: LivePlaybackQueue? = null
    /**
     * Id whose engine events are accepted; it starts at 0, which no prepared session uses because
     * nextSessionId begins at 1.
     */
    private var activeSessionId = 0L
    private var sessionSequence = 0L
    /**
     * Retries since the last open, manual retry or Playing event; handleFailure compares it
     * against maximumAttempts.
     */
    private var retryAttempt = 0
    private var retryJob: Job? = null
    private var backgrounded = false
    /**
     * Set by pausing for background, by background while Retrying, and by transient focus loss;
     * foreground and focus gain clear it when they call play.
     */
    private var resumeAfterInterruption = false
    private var released = false

    init {
        // Engine events are collected for the lifetime of the scope and are serialized with
        // commands by handleEngineEvent's lock.
        scope.launch {
            engine.events.collect(::handleEngineEvent)
        }
    }

    override fun dispatch(command: PlaybackCommand) {
        scope.launch {
            execute(command)
        }
    }

    internal suspend fun execute(command: PlaybackCommand) {
        commandMutex.withLock {
            // After release only Release gets through, and release returns at once on a repeat, so
            // the controller cannot be reused.
            if (released && command !is PlaybackCommand.Release) return
            when (command) {
                is PlaybackCommand.OpenLive -> open(command.request, command.queue)
                PlaybackCommand.PreviousLive -> switchRelative(-1)
                PlaybackCommand.NextLive -> switchRelative(1)
                PlaybackCommand.Pause -> pause(resumeLater = false)
                PlaybackCommand.Resume -> resume()
                PlaybackCommand.Stop -> stop()
                PlaybackCommand.Retry -> retryNow()
                is PlaybackCommand.SetMuted -> setMuted(command.muted)
                is PlaybackCommand.SetVolume -> setVolume(command.volume)
                is PlaybackCommand.SelectAudioTrack -> engine.selectAudioTrack(command.id)
                is PlaybackCommand.SelectSubtitleTrack -> engine.selectSubtitleTrack(command.id)
                is PlaybackCommand.SetScaleMode -> updateState { it.copy(scaleMode = command.mode) }
                is PlaybackCommand.SetFullscreen -> updateState { it.copy(fullscreen = command.fullscreen) }
                is PlaybackCommand.SetOverlayVisible -> updateState { it.copy(overlayVisible = command.visible) }
                PlaybackCommand.AppBackgrounded -> background()
                PlaybackCommand.AppForegrounded -> foreground()
                is PlaybackCommand.RestoreColdLiveContext -> restoreColdContext(command)
                PlaybackCommand.Release -> release()
            }
        }
    }

    private suspend fun open(
        request: LivePlaybackRequest,
        newQueue: LivePlaybackQueue,
    ) {
        // Throws inside the launched coroutine before any field changes, leaving the current
        // session untouched.
        require(newQueue.channels.any { it.channelId == request.channelId }) {
            "The selected Live channel is missing from its queue"
        }
        retryJob?.cancel()
        retryAttempt = 0
        activeRequest = request
        queue = newQueue
        resumeAfterInterruption = false
        prepareNewSession(request)
    }

    private suspend fun prepareNewSession(request: LivePlaybackRequest) {
        // Taking the new id first makes late events from the previous session fail the session
        // check from here on.
        val sessionId = nextSessionId()
        updateState {
            it.copy(
                phase = PlaybackPhase.Preparing,
                channelId = request.channelId,
                audio = emptyList(),
                subtitles = emptyList(),
            )
        }
        // While backgrounded the engine prepares without starting. Any exception other than
        // PlaybackPreparationException becomes a non-transient LOCATOR_UNAVAILABLE failure, which
        // goes straight to Failed with no retry.
        runCatching {
            engine.prepare(
                sessionId = sessionId,
                request = request,
                playWhenReady = !backgrounded,
            )
        }.onFailure { throwable ->
            val failure =
                (throwable as? PlaybackPreparationException)?.failure
                    ?: PlaybackFailure(PlaybackFailureReason.LOCATOR_UNAVAILABLE, transient = false)
            handleFailure(sessionId, failure)
        }
    }

    private suspend fun switchRelative(offset: Int) {
        val current = activeRequest ?: return
        val channels = queue?.channels.orEmpty()
        if (channels.size < 2) return
        val currentIndex = channels.indexOfFirst { it.channelId == current.channelId }
        if (currentIndex < 0) return
        // mod wraps in both directions: with 3 channels, index 0 and offset -1 give 2, and index 2
        // and offset 1 give 0.
        val nextIndex = (currentIndex + offset).mod(channels.size)
        // The channel comes from the queue, so open's check holds; open also resets the retry
        // count and the resume flag.
        open(channels[nextIndex], checkNotNull(queue))
    }

    private fun pause(resumeLater: Boolean) {
        val phase = state.value.phase
        // In Retrying, Failed, Stopped or Idle-like phases nothing is paused and the resume flag
        // is left as it was.
        if (phase != PlaybackPhase.Playing && phase != PlaybackPhase.Buffering && phase != PlaybackPhase.Preparing) return
        resumeAfterInterruption = resumeLater
        engine.pause()
        updateState { it.copy(phase = PlaybackPhase.Paused) }
    }

    private fun resume() {
        // The phase is not set here; it changes when the engine reports Playing for the current
        // session.
        if (activeRequest == null || state.value.phase !is PlaybackPhase.Paused) return
        resumeAfterInterruption = false
        engine.play()
    }

    private fun stop() {
        retryJob?.cancel()
        retryJob = null
        retryAttempt = 0
        resumeAfterInterruption = false
        // Bumping the id makes late events and any pending retry coroutine, which compares its own
        // id, do nothing. activeRequest is kept, so Retry can prepare it again.
        nextSessionId()
        engine.stop()
        updateState { it.copy(phase = PlaybackPhase.Stopped, audio = emptyList(), subtitles = emptyList()) }
    }

    private suspend fun retryNow() {
        val request = activeRequest ?: return
        retryJob?.cancel()
        retryAttempt = 0
        prepareNewSession(request)
    }

    private fun setMuted(muted: Boolean) {
        // The stored volume is passed along and stays unchanged in state, so muting keeps the last
        // volume.
        engine.setMuted(muted = muted, volume = state.value.volume)
        updateState { it.copy(muted = muted) }
    }

    private fun setVolume(volume: Float) {
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0, and the clamped value is what state
        // stores.
        val safeVolume = volume.coerceIn(0f, 1f)
        engine.setVolume(safeVolume, state.value.muted)
        updateState { it.copy(volume = safeVolume) }
    }

    private fun background() {
        if (backgrounded) return
        backgrounded = true
        val phase = state.value.phase
        // Remember whether playback was active, or a retry pending, so foregrounding can restart it.
        pause(resumeLater = phase == PlaybackPhase.Playing || phase == PlaybackPhase.Buffering || phase == PlaybackPhase.Preparing)
        // pause ignores Retrying, so the flag is set here; the pending retry still runs and
        // prepares with playWhenReady false.
        if (phase is PlaybackPhase.Retrying) resumeAfterInterruption = true
    }

    private fun foreground() {
        if (!backgrounded) return
        backgrounded = false
        if (resumeAfterInterruption && activeRequest != null) {
            resumeAfterInterruption = false
            engine.play()
        }
    }

    private fun restoreColdContext(command: PlaybackCommand.RestoreColdLiveContext) {
        // Only applies before anything was opened and while no channel is shown; it records the
        // channel as Stopped without preparing the engine.
        if (activeRequest != null) return
        if (state.value.channelId != null) return
        updateState {
            it.copy(phase = PlaybackPhase.Stopped, channelId = command.channelId)
        }
    }

    private fun release() {
        if (released) return
        released = true
        retryJob?.cancel()
        retryJob = null
        nextSessionId()
        activeRequest = null
        queue = null
        engine.release()
        // Observers see a default state after release, while the flow itself stays readable.
        mutableState.value = PlaybackState()
    }

    private suspend fun handleEngineEvent(event: PlaybackEngineEvent) {
        // Takes the command mutex so events never interleave with a command that is changing the
        // session.
        commandMutex.withLock {
            // Events from superseded sessions are ignored.
            if (released || event.sessionId != activeSessionId) return
            when (event) {
                is PlaybackEngineEvent.Preparing -> {
                    updateState { it.copy(phase = PlaybackPhase.Preparing) }
                }

                is PlaybackEngineEvent.Buffering -> {
                    updateState { it.copy(phase = PlaybackPhase.Buffering) }
                }

                is PlaybackEngineEvent.Playing -> {
                    // If the engine starts while in the background, it is paused again; the phase
                    // is not set to Playing and the retry count is kept.
                    if (backgrounded) {
                        engine.pause()
                    } else {
                        // A successful start restores the full retry budget for later failures.
                        retryAttempt = 0
                        updateState { it.copy(phase = PlaybackPhase.Playing) }
                    }
                }

                is PlaybackEngineEvent.Paused -> updateState { it.copy(phase = PlaybackPhase.Paused) }
                is PlaybackEngineEvent.Failed -> handleFailure(event.sessionId, event.failure)
                is PlaybackEngineEvent.TracksChanged -> {
                    updateState { it.copy(audio = event.audio, subtitles = event.subtitles) }
                }

                is PlaybackEngineEvent.AudioFocusLost -> {
                    // Resume after focus returns only when a transient loss interrupted actual
                    // playback, or playback that backgrounding already set to resume; a permanent
                    // loss never resumes.
                    resumeAfterInterruption =
                        event.transient && (resumeAfterInterruption || state.value.phase == PlaybackPhase.Playing)
                    // A transient loss shows Paused; a permanent loss becomes a non-transient
                    // AUDIO_FOCUS failure that only a new open or Retry leaves.
                    engine.pause()
                    updateState {
                        it.copy(
                            phase = if (event.transient) {
                                PlaybackPhase.Paused
                            } else {
                                PlaybackPhase.Failed(
                                    PlaybackFailure(PlaybackFailureReason.AUDIO_FOCUS, transient = false),
                                )
                            },
                        )
                    }
                }

                is PlaybackEngineEvent.AudioFocusGained -> {
                    // While backgrounded the flag is kept, so foregrounding resumes instead.
                    if (resumeAfterInterruption && !backgrounded) {
                        resumeAfterInterruption = false
                        engine.play()
                    }
                }
            }
        }
    }

    private fun handleFailure(
        sessionId: Long,
        failure: PlaybackFailure,
    ) {
        // Failures reported for a session that has since been replaced are ignored.
        if (sessionId != activeSessionId) return
        val request = activeRequest
        // With maximumAttempts 3, the first three transient failures each schedule a retry; the
        // fourth finds retryAttempt at 3 and ends in Failed.
        if (!failure.transient || request == null || retryAttempt >= retryPolicy.maximumAttempts) {
            updateState { it.copy(phase = PlaybackPhase.Failed(failure)) }
            return
        }

        retryAttempt += 1
        val attempt = retryAttempt
        // The new id is taken before the delay, so further events from the failed session are
        // dropped and the retry can tell if anything replaced it meanwhile.
        val retrySessionId = nextSessionId()
        updateState {
            it.copy(phase = PlaybackPhase.Retrying(attempt, retryPolicy.maximumAttempts))
        }
        // Only one delayed retry is pending at a time.
        retryJob?.cancel()
        retryJob =
            scope.launch {
                delay(retryPolicy.delayMillis(attempt))
                commandMutex.withLock {
                    // Stop, open, release, a manual retry or a newer failure all change the
                    // session id or request, so this stale retry gives up.
                    if (released || retrySessionId != activeSessionId || activeRequest != request) return@withLock
                    prepareNewSession(request)
                }
            }
    }

    /**
     * Ids rise by one per session and are never reused, so an old id never matches again.
     */
    private fun nextSessionId(): Long {
        sessionSequence += 1L
        activeSessionId = sessionSequence
        return activeSessionId
    }

    private fun updateState(transform: (PlaybackState) -> PlaybackState) {
        // This read-modify-write is not atomic by itself; it relies on every caller holding
        // commandMutex.
        mutableState.value = transform(mutableState.value)
    }
}

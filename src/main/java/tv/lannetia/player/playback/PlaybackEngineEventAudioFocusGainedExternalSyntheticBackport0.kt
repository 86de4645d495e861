package tv.lannetia.player.playback

/**
 * Empty holder class for a synthetic backport.
 */
class PlaybackEngineEventAudioFocusGainedExternalSyntheticBackport0

package tv.lannetia.player.playback

/**
 * Empty holder class for a synthetic backport.
 */
class PlaybackEngineEventAudioFocusLostExternalSyntheticBackport0

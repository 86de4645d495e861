// Stand-in for androidx.media3.common.Tracks, TrackGroup, Format, TrackSelectionOverride and
// TrackSelectionParameters (media3 is not served): the members TvUE calls to list and choose tracks.
package androidx.media3.common

/** The track groups of the current item and which of their tracks are selected. */
class Tracks internal constructor(val groups: List<Group>) {
    /** One group of tracks of the same type. */
    class Group internal constructor(
        @JvmField val mediaTrackGroup: TrackGroup,
        private val selected: BooleanArray,
    ) {
        @JvmField val length: Int = mediaTrackGroup.length

        val type: Int get() = mediaTrackGroup.type

        // The stand-in decodes nothing, so it offers no track it could not "render".
        fun isTrackSupported(trackIndex: Int): Boolean = trackIndex in 0 until length

        fun isTrackSelected(trackIndex: Int): Boolean = selected[trackIndex]

        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)
    }
}

/** Tracks of one [type] that carry the same content. */
class TrackGroup internal constructor(
    @JvmField val type: Int,
    private val formats: List<Format>,
) {
    @JvmField val length: Int = formats.size

    fun getFormat(index: Int): Format = formats[index]
}

/** A track's format; only the language is known to the stand-in. */
class Format internal constructor(
    @JvmField val language: String?,
)

/** Forces the selection of [trackIndices] within [mediaTrackGroup] for its track type. */
class TrackSelectionOverride(
    @JvmField val mediaTrackGroup: TrackGroup,
    trackIndex: Int,
) {
    @JvmField val trackIndices: List<Int> = listOf(trackIndex)

    val type: Int get() = mediaTrackGroup.type
}

/** Overrides by track type and the track types that are disabled. */
class TrackSelectionParameters internal constructor(
    internal val overrides: Map<Int, TrackSelectionOverride>,
    internal val disabledTrackTypes: Set<Int>,
) {
    fun buildUpon(): Builder = Builder(overrides, disabledTrackTypes)

    /** Changes this builder in place and returns it. */
    class Builder internal constructor(
        overrides: Map<Int, TrackSelectionOverride>,
        disabledTrackTypes: Set<Int>,
    ) {
        private val overrides = overrides.toMutableMap()
        private val disabledTrackTypes = disabledTrackTypes.toMutableSet()

        /** Replaces any override of the same track type. */
        fun setOverrideForType(override: TrackSelectionOverride): Builder = apply { overrides[override.type] = override }

        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean): Builder =
            apply { if (disabled) disabledTrackTypes += trackType else disabledTrackTypes -= trackType }

        fun build(): TrackSelectionParameters = TrackSelectionParameters(overrides.toMap(), disabledTrackTypes.toSet())
    }

    internal companion object {
        val DEFAULT = TrackSelectionParameters(emptyMap(), emptySet())
    }
}

/*
 * Immutable staged channel whose constructor checks its fields through require, so the first
 * broken rule throws IllegalArgumentException.
 */
package tv.lannetia.player.domain.source

data class StagedChannel(
    val id: ChannelId,
    val name: String,
    val groupId: ChannelGroupId,
    val playbackLocatorRef: PlaybackLocatorRef,
    val artworkReference: String? = null,
    val channelNumber: String? = null,
    val aliases: Set<ChannelAlias> = emptySet(),
    val containerExtension: String? = null,
    val catchUpAvailable: Boolean = false,
    val catchUpDays: Int? = null,
) {
    init {
        // The channel and its group must belong to the same source, so a channel cannot be staged
        // under another source's group.
        require(id.sourceId == groupId.sourceId) {
            "A channel cannot reference another source's group"
        }
        require(name.isSafeMetadata(MAX_NAME_LENGTH)) { "Invalid channel name" }
        require(
            artworkReference == null ||
                artworkReference.startsWith("fixture://") ||
                artworkRefPattern.matches(artworkReference),
        ) {
            "Artwork must be a non-secret fixture value or opaque reference"
        }
        require(channelNumber == null || channelNumber.isSafeMetadata(MAX_NUMBER_LENGTH)) {
            "Invalid channel number"
        }
        require(containerExtension == null || containerExtension.isSafeContainerLabel()) {
            "Invalid channel container"
        }
        // The value must be null or from 0 through 365, so 366 or -1 fails.
        require(catchUpDays == null || catchUpDays in 0..MAX_CATCH_UP_DAYS) {
            "Invalid catch-up duration"
        }
        // A number of days needs the capability: catchUpAvailable=false with catchUpDays=7 fails,
        // but with 0 or null it passes.
        require(catchUpAvailable || catchUpDays == null || catchUpDays == 0) {
            "Catch-up duration requires catch-up capability"
        }
    }

    private companion object {
        const val MAX_CATCH_UP_DAYS = 365
        const val MAX_NAME_LENGTH = 256
        const val MAX_NUMBER_LENGTH = 32
    }
}

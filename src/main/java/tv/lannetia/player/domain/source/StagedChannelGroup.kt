/*
 * Staged channel group whose constructor rejects names that fail isSafeMetadata at 256 characters,
 * and negative sort orders.
 */
package tv.lannetia.player.domain.source

data class StagedChannelGroup(
    val id: ChannelGroupId,
    val name: String,
    val sortOrder: Int,
) {
    init {
        require(name.isSafeMetadata(MAX_GROUP_NAME_LENGTH)) { "Invalid channel group name" }
        // A sortOrder of zero is allowed.
        require(sortOrder >= 0) { "Channel group order cannot be negative" }
    }

    private companion object {
        const val MAX_GROUP_NAME_LENGTH = 256
    }
}

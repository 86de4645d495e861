/*
 * Immutable channel record in which every field is required except the nullable artworkUri.
 */
package tv.lannetia.player.data

data class ParsedChannel(
    val id: String,
    val name: String,
    val group: String,
    val streamUri: String,
    val artworkUri: String?,
)

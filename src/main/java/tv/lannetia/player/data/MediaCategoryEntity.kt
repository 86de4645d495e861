/*
 * Immutable category record in which parentStableKey is the only nullable field.
 */
package tv.lannetia.player.data

data class MediaCategoryEntity(
    val sourceId: String,
    val generation: Long,
    val kind: String,
    val id: String,
    val name: String,
    val parentStableKey: String?,
    val sortOrder: Int,
)

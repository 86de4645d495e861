/*
 * The two kinds of media a category can hold, used by MediaCategoryId.
 */
package tv.lannetia.player.domain.source

enum class MediaKind { VOD, SERIES }

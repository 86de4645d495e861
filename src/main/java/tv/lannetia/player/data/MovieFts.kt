/*
 * Holds only a title and a synopsis, both as non-null strings.
 */
package tv.lannetia.player.data

data class MovieFts(
    val title: String,
    val synopsis: String,
)

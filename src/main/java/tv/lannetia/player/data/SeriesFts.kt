/*
 * Carries only the title and synopsis text of a series.
 */
package tv.lannetia.player.data

data class SeriesFts(
    val title: String,
    val synopsis: String,
)

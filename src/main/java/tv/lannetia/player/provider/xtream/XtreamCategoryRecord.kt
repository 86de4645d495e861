/*
 * Immutable category value: provider identifier, name, and an optional parent identifier.
 */
package tv.lannetia.player.provider.xtream

public data class XtreamCategoryRecord(
    val providerId: String,
    val name: String,
    val parentProviderId: String?,
)

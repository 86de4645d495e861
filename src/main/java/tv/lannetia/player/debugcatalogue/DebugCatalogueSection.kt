/*
 * Enumerates the three sections of the debug catalogue, with no extra data.
 */
package tv.lannetia.player.debugcatalogue

enum class DebugCatalogueSection { LIVE, VOD, SERIES }

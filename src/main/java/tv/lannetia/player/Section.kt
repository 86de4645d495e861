/*
 * Top-level sections, each pairing a display label with a one-character symbol.
 */
package tv.lannetia.player

enum class Section(val label: String, val symbol: String) {
    LIVE("Live TV", "▶"),
    MOVIES("Movies", "◆"),
    SERIES("Series", "▤"),
    SEARCH("Search", "⌕"),
    SETTINGS("Settings", "⚙")
}

/*
 * Bundles the size and count caps for a parse and rejects any zero or negative cap when an
 * instance is built. The M3U and XMLTV presets differ only in their byte limit.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

data class ParserLimits(
    val maxBytes: Long,
    val maxLineChars: Int = 16_384,
    val maxFieldChars: Int = 4_096,
    val maxTextChars: Int = 8_192,
    val maxRecords: Int = 250_000,
    val maxFieldsPerRecord: Int = 64,
) {
    /**
     * A failed require throws IllegalArgumentException.
     */
    init {
        require(maxBytes > 0)
        require(maxLineChars > 0)
        require(maxFieldChars > 0)
        require(maxTextChars > 0)
        require(maxRecords > 0)
        require(maxFieldsPerRecord > 0)
    }

    companion object {
        /**
         * 32 × 1024 × 1024 = 33,554,432 bytes; the XMLTV preset below allows four times as many.
         */
        val M3U = ParserLimits(maxBytes = 32L * 1024L * 1024L)
        val XMLTV = ParserLimits(maxBytes = 128L * 1024L * 1024L)
    }
}

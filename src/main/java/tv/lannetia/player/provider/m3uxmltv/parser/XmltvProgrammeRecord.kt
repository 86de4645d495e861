/*
 * Holds one parsed XMLTV programme with its UTC start and end and lists of localized text, and
 * picks a title or description by the caller's language order.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

public data class XmltvProgrammeRecord(
    public val channelReference: String,
    public val startUtc: Long,
    public val endUtc: Long,
    public val titles: List<LocalizedText>,
    public val descriptions: List<LocalizedText>,
    public val categories: List<LocalizedText>,
    public val episodeNumbers: List<XmltvEpisodeNumber>,
    public val rating: XmltvRating?,
    public val languages: List<String>,
) {
    /**
     * Titles must not be empty, or first() throws.
     */
    public fun preferredTitle(preferredLanguages: List<String>): LocalizedText =
        preferred(titles, preferredLanguages) ?: titles.first()

    public fun preferredDescription(preferredLanguages: List<String>): LocalizedText? =
        preferred(descriptions, preferredLanguages)

    /**
     * Tries each preferred language in turn against tags, ignoring case, then falls back to the
     * first value; null only for an empty list. For example, [de, en] over tags en and DE picks
     * DE.
     */
    private fun preferred(
        values: List<LocalizedText>,
        preferredLanguages: List<String>,
    ): LocalizedText? =
        preferredLanguages.firstNotNullOfOrNull { preferred ->
            values.firstOrNull { value -> value.language.equals(preferred, ignoreCase = true) }
        } ?: values.firstOrNull()

    /**
     * Keeps every field value out of string output.
     */
    override fun toString(): String = "XmltvProgrammeRecord([REDACTED])"
}

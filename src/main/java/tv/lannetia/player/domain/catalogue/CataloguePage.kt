/*
 * One slice of a paged list, checked on construction.
 */
package tv.lannetia.player.domain.catalogue

data class CataloguePage<out T>(
    val items: List<T>,
    val offset: Int,
    val nextOffset: Int?,
) {
    /**
     * Throws IllegalArgumentException unless offset is at least 0, items number at most 40, and
     * any nextOffset lies past offset.
     */
    init {
        require(offset >= 0)
        require(items.size <= CATALOGUE_PAGE_SIZE)
        require(nextOffset == null || nextOffset > offset)
    }
}

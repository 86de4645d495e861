/*
 * Holds one catalogue page window, checked when it is constructed.
 */
package tv.lannetia.player.domain.catalogue

public data class PageRequest(
    val offset: Int = 0,
    val size: Int = CATALOGUE_PAGE_SIZE,
) {
    init {
        require(offset >= 0)
        // A size of 0 or above CATALOGUE_PAGE_SIZE throws IllegalArgumentException.
        require(size in 1..CATALOGUE_PAGE_SIZE)
    }
}

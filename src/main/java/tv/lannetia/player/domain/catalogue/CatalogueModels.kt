/*
 * Page-size constants; CATALOGUE_PAGE_SIZE is the item cap that every CataloguePage enforces.
 */
package tv.lannetia.player.domain.catalogue

const val CATALOGUE_PAGE_SIZE: Int = 40

const val EPG_PAGE_SIZE: Int = 24

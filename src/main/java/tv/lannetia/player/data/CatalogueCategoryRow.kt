package tv.lannetia.player.data

/**
 * One live group or media category of the active generation, as listed by CatalogueQueryDao.
 */
data class CatalogueCategoryRow(
    val id: String,
    val name: String,
)

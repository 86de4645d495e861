/*
 * Holds one user-state record whose id defaults to SINGLETON_ID, storing the selected source id,
 * or null when none is selected.
 */
package tv.lannetia.player.data

data class ApplicationUserStateEntity(
    val id: Int = SINGLETON_ID,
    val selectedSourceId: String?,
) {
    companion object {
        const val SINGLETON_ID = 1
    }
}

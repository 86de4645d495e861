/*
 * Holds a source's settings and generation counters; active and staging generations may be null,
 * while nextGeneration always holds a value.
 */
package tv.lannetia.player.data

data class SourceEntity(
    val sourceId: String,
    val displayName: String,
    val sourceType: String,
    val credentialRef: String?,
    val activeGeneration: Long?,
    val stagingGeneration: Long?,
    val nextGeneration: Long,
    val refreshState: String,
    val deletionPending: Boolean,
    val transportSecurity: String? = null,
)

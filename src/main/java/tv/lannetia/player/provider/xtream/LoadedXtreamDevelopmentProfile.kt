/*
 * Holds a display name with access material. Closing it closes the material, and toString hides
 * both values.
 */
package tv.lannetia.player.provider.xtream

class LoadedXtreamDevelopmentProfile internal constructor(
    val displayName: String,
    val accessMaterial: XtreamAccessMaterial,
) : AutoCloseable {
    override fun close() = accessMaterial.close()

    override fun toString(): String = "LoadedXtreamDevelopmentProfile([REDACTED])"
}

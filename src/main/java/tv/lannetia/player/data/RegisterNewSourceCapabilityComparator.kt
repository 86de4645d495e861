/*
 * Orders source capabilities alphabetically by the natural String order of their names.
 */
package tv.lannetia.player.data

import tv.lannetia.player.domain.source.SourceCapability

class RegisterNewSourceCapabilityComparator : Comparator<SourceCapability> {
    /**
     * Two capabilities with equal names compare as zero.
     */
    override fun compare(a: SourceCapability, b: SourceCapability): Int =
        compareValues(a.name, b.name)
}

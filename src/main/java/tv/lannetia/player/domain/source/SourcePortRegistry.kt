/*
 * Maps each source type to the single adapter that owns it.
 */
package tv.lannetia.player.domain.source

public class SourcePortRegistry(
    ports: Set<SourcePort>,
) {
    /**
     * Built once when the registry is constructed; two adapters sharing a type throw
     * IllegalArgumentException.
     */
    private val byType = ports.groupBy(SourcePort::sourceType).mapValues { (_, values) ->
        require(values.size == 1) { "Only one adapter may own a source type" }
        values.single()
    }

    /**
     * Returns null for a type with no adapter.
     */
    public fun forType(type: SourceType): SourcePort? = byType[type]
}

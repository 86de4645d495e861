/*
 * Wraps validated source identifiers, and the private constructor means callers can only get one
 * through parse or create.
 */
package tv.lannetia.player.domain.source

import java.util.UUID

@JvmInline
value class SourceId private constructor(val value: String) {

    companion object {
        fun parse(value: String): SourceId {
            require(value.matches(sourceIdPattern)) { "Invalid source identifier" }
            return SourceId(value)
        }

        /**
         * Removing the dashes leaves 32 hex characters, which is within the pattern's 8 to 64
         * range.
         */
        fun create(): SourceId = SourceId("src_${UUID.randomUUID().toString().replace("-", "")}")
    }
}

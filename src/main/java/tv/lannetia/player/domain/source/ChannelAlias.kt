/*
 * Pairs an alias kind with a hash that must match aliasHashPattern.
 */
package tv.lannetia.player.domain.source

data class ChannelAlias(
    val kind: ChannelAliasKind,
    val hash: String,
) {
    init {
        require(aliasHashPattern.matches(hash)) { "Invalid channel alias hash" }
    }
}

/*
 * Names the three kinds a ChannelAlias can carry alongside its hash.
 */
package tv.lannetia.player.domain.source

enum class ChannelAliasKind {
    PROVIDER_ID,
    PROVIDER_ID_CASE_FOLDED,
    NORMALIZED_NAME,
}

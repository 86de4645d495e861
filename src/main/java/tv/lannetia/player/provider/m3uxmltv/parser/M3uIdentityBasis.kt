/*
 * Records which input derive hashed to build a channel id.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

enum class M3uIdentityBasis {
    TVG_ID,
    SAFE_METADATA_FALLBACK,
}

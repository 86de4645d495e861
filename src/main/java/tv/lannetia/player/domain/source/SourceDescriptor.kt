/*
 * Rejects, at construction, display names that look like URLs or credentials and any type and
 * capability combination that breaks the per-type rules, so every instance already passes these
 * checks.
 */
package tv.lannetia.player.domain.source

data class SourceDescriptor(
    val id: SourceId,
    val displayName: String,
    val type: SourceType,
    val capabilities: Set<SourceCapability>,
    val transportSecurity: SourceTransportSecurity? = null,
) {
    init {
        // The source-specific check adds bans on any '@' and on 'authorization' on top of the
        // 120-character metadata rules.
        require(displayName.isSafeMetadata(120) && !displayName.containsSecretBearingSourceSyntax()) { "Invalid source display name" }
        when (type) {
            SourceType.M3U_XMLTV -> require(SourceCapability.M3U_LIVE in capabilities) { "M3U/XMLTV sources require the M3U live capability" }
            SourceType.XTREAM -> {
                // Any one of the three Xtream capabilities is enough, and transport security is
                // required for this type only.
                require(capabilities.any { it == SourceCapability.XTREAM_LIVE || it == SourceCapability.XTREAM_VOD || it == SourceCapability.XTREAM_SERIES }) {
                    "Xtream sources require a discovered content capability"
                }
                requireNotNull(transportSecurity) { "Xtream sources require a safe transport status" }
            }
            SourceType.UNSUPPORTED -> require(capabilities.isEmpty()) { "Unsupported source types cannot advertise capabilities" }
        }
    }

    val isAdvertised: Boolean
        get() = type.isSupported
}

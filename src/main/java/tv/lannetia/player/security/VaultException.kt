package tv.lannetia.player.security

/**
 * Stable vault failure without platform exception details.
 */
public class VaultException(
    public val reason: VaultFailureReason,
) : Exception(reason.name) {
    /**
     * Shows only the reason so messages and logs carry no platform detail.
     */
    override fun toString(): String = "VaultException(${reason.name})"
}

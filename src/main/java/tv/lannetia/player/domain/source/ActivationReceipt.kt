package tv.lannetia.player.domain.source

/**
 * Result of activating a generation, together with the generation it replaced, if any.
 */
data class ActivationReceipt(
    val activated: SourceGeneration,
    val replaced: SourceGeneration?,
)

/*
 * Refreshes a source by filling a new staging generation and swapping it in only after its vault
 * references check out. Each call runs inside coordinator.exclusive for its sourceId. It loads the
 * binding, discards any staging left by an interrupted run, and picks the port for the descriptor
 * type. The port writes batches through a SourceBatchSink into staged rows. The generation is then
 * validated, marked ready and activated. Once staging has begun, a failure before activation
 * discards the staged rows and vault records.
 */
package tv.lannetia.player.domain.source

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.lannetia.player.security.SecretLocatorVault

class RefreshSource(
    private val repository: SourceRepository,
    private val ports: SourcePortRegistry,
    private val locatorVault: SecretLocatorVault,
    private val coordinator: SourceOperationCoordinator = SourceOperationCoordinator(),
) {
    suspend operator fun invoke(
        sourceId: SourceId,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceOperationResult = coordinator.exclusive(sourceId) {
        refreshLocked(sourceId, progress)
    }

    private suspend fun refreshLocked(
        sourceId: SourceId,
        progress: SourceProgressSink,
    ): SourceOperationResult {
        var binding = repository.binding(sourceId)
            ?: return SourceOperationResult.Failed(
                RefreshState.FailureReason.INVALID_DATA,
            )
        // A leftover stagingGeneration is discarded first and the binding reloaded; if one is
        // still recorded, the refresh stops with STORAGE instead of staging on top of it.
        binding.stagingGeneration?.let { interrupted ->
            cleanupStaging(interrupted)
            binding = repository.binding(sourceId)
                ?: return SourceOperationResult.Failed(
                    RefreshState.FailureReason.INVALID_DATA,
                )
            if (binding.stagingGeneration != null) {
                return SourceOperationResult.Failed(
                    RefreshState.FailureReason.STORAGE,
                )
            }
        }
        val credentialRef = binding.credentialRef
            ?: return SourceOperationResult.Failed(
                RefreshState.FailureReason.INVALID_DATA,
            )
        val port = ports.forType(binding.descriptor.type)
            ?: return SourceOperationResult.Failed(
                RefreshState.FailureReason.INVALID_DATA,
            )
        // Every capability the descriptor declares must be offered by the port; if even one is
        // missing, this fails as INVALID_DATA before any staging exists.
        if (!port.capabilities.containsAll(binding.descriptor.capabilities)) {
            return SourceOperationResult.Failed(
                RefreshState.FailureReason.INVALID_DATA,
            )
        }

        var generation: SourceGeneration? = null
        var activationCommitted = false
        return try {
            // beginStaging is not interrupted by cancellation, so a generation the repository
            // creates is always captured in generation, where the catch blocks can discard it.
            withContext(NonCancellable) {
                generation = repository.beginStaging(sourceId)
            }
            val stagingGeneration = checkNotNull(generation)
            // Alias lookups, artwork checks and artwork fills are all passed stagingGeneration, so
            // the port's writes are resolved against the staged rows.
            val sink = SourceBatchSink(
                expectedGeneration = stagingGeneration,
                resolveAlias = { alias -> repository.stagedChannelId(stagingGeneration, alias) },
                hasArtwork = { channelId -> repository.stagedChannelHasArtwork(stagingGeneration, channelId) },
                fillArtwork = { channelId, reference ->
                    repository.fillStagedArtwork(stagingGeneration, channelId, reference.value)
                },
                persist = repository::stage,
            )
            val result = port.refresh(
                SourceRefreshRequest(
                    descriptor = binding.descriptor,
                    generation = stagingGeneration,
                    credentialRef = credentialRef,
                ),
                sink,
                progress,
            )
            // A port failure passes on its safeReason after the staging is discarded.
            if (result is SourceRefreshResult.Failed) {
                cleanupStaging(stagingGeneration)
                return SourceOperationResult.Failed(result.safeReason)
            }
            progress.emit(SourceProgress(SourceProgressStage.VALIDATING))
            // Every staged playback and artwork reference must open in the vault before anything
            // is marked ready.
            if (!validateSecureReferences(stagingGeneration)) {
                cleanupStaging(stagingGeneration)
                return SourceOperationResult.Failed(
                    RefreshState.FailureReason.STORAGE,
                )
            }
            repository.markStagingReady(stagingGeneration)
            progress.emit(SourceProgress(SourceProgressStage.ACTIVATING))
            // activationCommitted flips as soon as the commit returns, so the catch blocks never
            // discard a generation that has already gone live. The replaced generation's rows are
            // gone with the commit; its vault records are dropped after it.
            withContext(NonCancellable) {
                val receipt = repository.activate(stagingGeneration)
                activationCommitted = true
                // Errors from deleting the replaced generation's vault records are swallowed, so a
                // committed activation still reports Completed.
                receipt.replaced?.let { replaced -> runCatching { locatorVault.deleteGeneration(replaced) } }
            }
            SourceOperationResult.Completed(sourceId)
        } catch (cancellation: CancellationException) {
            // A staging generation that was never activated is discarded.
            if (!activationCommitted) generation?.let { cleanupStaging(it) }
            throw cancellation
        } catch (error: Exception) {
            // Any other exception maps to UNKNOWN; once activation has committed, the live
            // generation is kept.
            if (!activationCommitted) generation?.let { cleanupStaging(it) }
            SourceOperationResult.Failed(RefreshState.FailureReason.UNKNOWN)
        }
    }

    /**
     * Opens each staged reference with an empty block purely to prove the vault can read it. One
     * unreadable artwork record among many makes the whole result false. With no references at
     * all, the result is true. Cancellation is rethrown rather than reported as false.
     */
    internal suspend fun validateSecureReferences(
        generation: SourceGeneration,
    ): Boolean {
        val references = repository.secureReferences(generation)
        return try {
            references.playback.forEach { reference ->
                locatorVault.usePlayback(generation, reference) { }
            }
            references.artwork.forEach { reference ->
                locatorVault.useArtwork(generation, reference) { }
            }
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Discarding runs even when the caller is already cancelled, so a cancelled refresh leaves no
     * staging behind: neither its rows nor the vault records stored for it.
     */
    private suspend fun cleanupStaging(generation: SourceGeneration): Boolean =
        withContext(NonCancellable) {
            // If cancelStaging throws, the vault deletion is skipped and false is returned.
            runCatching {
                repository.cancelStaging(generation)
                locatorVault.deleteGeneration(generation)
            }.isSuccess
        }
}

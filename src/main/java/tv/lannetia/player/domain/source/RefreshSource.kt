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
        sourceId: String,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceOperationResult = coordinator.exclusive(sourceId) {
        refreshLocked(sourceId, progress)
    }

    private suspend fun refreshLocked(
        sourceId: String,
        progress: SourceProgressSink,
    ): SourceOperationResult {
        var binding = repository.binding(sourceId)
            ?: return SourceOperationResult.Failed(
                RefreshState.FailureReason.INVALID_DATA,
            )
        // A staging generation left by an interrupted run is discarded first. If the re-read
        // binding still shows one, the run fails rather than stacking a second staging.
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
        // The port must cover every capability the descriptor declares, or the refresh is rejected
        // before any staging is created.
        if (!port.capabilities.containsAll(binding.descriptor.capabilities)) {
            return SourceOperationResult.Failed(
                RefreshState.FailureReason.INVALID_DATA,
            )
        }

        var generation: SourceGeneration? = null
        var activationCommitted = false
        return try {
            // Creation cannot be cancelled halfway, so any staging that exists is assigned to
            // generation and reachable by the cleanup below.
            withContext(NonCancellable) {
                generation = repository.createStaging(sourceId)
            }
            val stagingGeneration = checkNotNull(generation)
            val sink = SourceBatchSink(
                generation = stagingGeneration,
                write = { items ->
                    repository.writeBatch(stagingGeneration, items)
                },
                remove = { externalIds ->
                    repository.removeBatch(stagingGeneration, externalIds)
                },
                reportIssues = { readCount, issues ->
                    repository.reportBatch(stagingGeneration, readCount, issues)
                },
                record = repository::recordBatch,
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
            // Only the port's safeReason is passed on, after its partial staging is discarded.
            if (result is SourceRefreshResult.Failed) {
                cleanupStaging(stagingGeneration)
                return SourceOperationResult.Failed(result.safeReason)
            }
            progress.emit(SourceProgress(SourceProgressStage.VALIDATING))
            // Every stored playback and artwork reference must open through the vault. One failure
            // rejects the whole generation.
            if (!validateSecureReferences(stagingGeneration)) {
                cleanupStaging(stagingGeneration)
                return SourceOperationResult.Failed(
                    RefreshState.FailureReason.STORAGE,
                )
            }
            repository.markStagingReady(stagingGeneration)
            progress.emit(SourceProgress(SourceProgressStage.ACTIVATING))
            // activationCommitted flips inside the commit callback, so the catch blocks never
            // discard a generation that has already gone live.
            withContext(NonCancellable) {
                repository.activateGeneration(stagingGeneration) {
                    activationCommitted = true
                }
            }
            SourceOperationResult.Completed(sourceId)
        } catch (cancellation: CancellationException) {
            // A staging generation that was never activated is discarded.
            if (!activationCommitted) generation?.let { cleanupStaging(it) }
            throw cancellation
        } catch (error: Exception) {
            if (!activationCommitted) generation?.let { cleanupStaging(it) }
            SourceOperationResult.Failed(RefreshState.FailureReason.UNKNOWN)
        }
    }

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
     * staging behind.
     */
    private suspend fun cleanupStaging(generation: SourceGeneration): Boolean =
        withContext(NonCancellable) {
            repository.discardStaging(generation)
        }
}

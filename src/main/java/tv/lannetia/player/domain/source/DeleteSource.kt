/*
 * Deletes a source in three steps: the repository prepares the delete, the source's stored secrets
 * are removed, and the repository completes the delete. Each call runs inside
 * coordinator.exclusive, keyed by the source id. A null receipt from prepareDelete means there is
 * nothing to delete, and the call counts as completed. retryPending runs the same path, one at a
 * time, for every id the repository still lists as pending.
 */
package tv.lannetia.player.domain.source

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.lannetia.player.security.CredentialVault
import tv.lannetia.player.security.SecretLocatorVault

class DeleteSource(
    private val repository: SourceRepository,
    private val credentialVault: CredentialVault,
    private val locatorVault: SecretLocatorVault,
    private val coordinator: SourceOperationCoordinator = SourceOperationCoordinator()
) {
    suspend operator fun invoke(sourceId: SourceId): SourceOperationResult =
        coordinator.exclusive(sourceId) { deleteLocked(sourceId) }

    suspend fun retryPending(): List<SourceOperationResult> =
        repository.pendingDeletionSourceIds().map { invoke(it) }

    private suspend fun deleteLocked(sourceId: SourceId): SourceOperationResult =
        try {
            // Once the delete has started, NonCancellable lets the vault and repository steps run
            // to the end even if the caller is cancelled, so no half-removed state is left behind.
            withContext(NonCancellable) {
                val receipt = repository.prepareDelete(sourceId)
                    ?: return@withContext SourceOperationResult.Completed(sourceId)

                locatorVault.deleteSource(sourceId)
                receipt.credentialRef?.let { credentialVault.delete(it) }
                repository.completeDelete(sourceId)
                SourceOperationResult.Completed(sourceId)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            SourceOperationResult.Failed(RefreshState.FailureReason.STORAGE)
        }
}

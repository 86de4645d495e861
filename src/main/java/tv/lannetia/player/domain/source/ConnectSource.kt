/*
 * Creates a source by storing its credential, registering its metadata, then running a first
 * refresh, and undoes the earlier steps when a later one fails, throws or is cancelled. The
 * storage and registration calls run under NonCancellable so they are never cut off halfway. The
 * reference and registered variables record how far the sequence got, and compensate uses them to
 * choose what to undo.
 */
package tv.lannetia.player.domain.source

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tv.lannetia.player.security.CredentialMaterial
import tv.lannetia.player.security.CredentialRef
import tv.lannetia.player.security.CredentialVault

/**
 * Transactional creation of a source. Credential storage and metadata registration run
 * non-cancellably; caller cancellation triggers compensation before propagating.
 */
class ConnectSource(
    private val repository: SourceRepository,
    private val credentialVault: CredentialVault,
    private val refreshSource: RefreshSource,
    private val deleteSource: DeleteSource,
) {
    suspend operator fun invoke(
        descriptor: SourceDescriptor,
        material: CredentialMaterial,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceOperationResult {
        // Set from inside the non-cancellable blocks so that the catch blocks can see how far
        // creation got.
        var reference: CredentialRef? = null
        var registered = false
        return try {
            withContext(NonCancellable) {
                reference = credentialVault.store(material)
            }
            val created = withContext(NonCancellable) {
                repository.registerNew(descriptor, reference?.value).also { registered = it }
            }
            // Cancellation is checked only after both steps finish, so a cancelled caller still
            // gets a full rollback.
            coroutineContext.ensureActive()
            if (!created) {
                // Registration was refused, so only the credential is dropped: INVALID_DATA if
                // that cleanup worked, STORAGE if the credential may remain.
                if (compensate(sourceId = null, reference = reference)) {
                    SourceOperationResult.Failed(RefreshState.FailureReason.INVALID_DATA)
                } else {
                    SourceOperationResult.Failed(RefreshState.FailureReason.STORAGE)
                }
            } else {
                when (val refresh = refreshSource(descriptor.id, progress)) {
                    is SourceOperationResult.Completed -> refresh
                    is SourceOperationResult.Failed -> if (
                        compensate(sourceId = descriptor.id, reference = reference)
                    ) {
                        refresh
                    } else {
                        SourceOperationResult.Failed(RefreshState.FailureReason.STORAGE)
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // If registered is false, registerNew never returned true, so only the credential is
            // removed. The cleanup result is ignored here.
            compensate(
                sourceId = descriptor.id.takeIf { registered },
                reference = reference,
            )
            throw cancelled
        } catch (error: Exception) {
            compensate(sourceId = descriptor.id.takeIf { registered }, reference = reference)
            SourceOperationResult.Failed(RefreshState.FailureReason.STORAGE)
        } finally {
            // Runs on success, failure and cancellation alike.
            material.close()
        }
    }

    // A registered source is removed through DeleteSource; otherwise only the stored credential is dropped.
    private suspend fun compensate(sourceId: SourceId?, reference: CredentialRef?): Boolean {
        // Non-cancellable so cleanup still runs when called from the cancellation handler.
        return withContext(NonCancellable) {
            if (sourceId != null) {
                try {
                    // The reference is not deleted on this path; success depends only on
                    // DeleteSource's result.
                    deleteSource(sourceId) is SourceOperationResult.Completed
                } catch (error: Exception) {
                    false
                }
            } else if (reference != null) {
                try {
                    credentialVault.delete(reference)
                    true
                } catch (error: Exception) {
                    false
                }
            } else {
                // Nothing was stored, so there is nothing to undo; this counts as success.
                true
            }
        }
    }
}

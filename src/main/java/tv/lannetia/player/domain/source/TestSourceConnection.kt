/*
 * Tests a source by checking that its port supports the descriptor's capabilities, storing the
 * credential temporarily, probing through the port with that reference, and then deleting it. The
 * caller's material is closed on every path.
 */
package tv.lannetia.player.domain.source

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import tv.lannetia.player.security.CredentialMaterial
import tv.lannetia.player.security.CredentialRef
import tv.lannetia.player.security.CredentialVault

/** Probes a source using a temporarily stored credential that is deleted afterwards. */
class TestSourceConnection(
    private val ports: SourcePortRegistry,
    private val credentialVault: CredentialVault,
) {
    suspend operator fun invoke(
        descriptor: SourceDescriptor,
        material: CredentialMaterial,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceTestResult {
        val port = ports.forType(descriptor.type)
        if (port == null ||
            !port.capabilities.containsAll(descriptor.capabilities)
        ) {
            // The finally block is not reached on this early return, so the material is closed
            // here.
            material.close()
            return SourceTestResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
        var temporary: CredentialRef? = null
        return try {
            withContext(NonCancellable) {
                // Runs non-cancellably so a completed store is recorded in temporary, which lets
                // the catch blocks delete it.
                temporary = credentialVault.store(material)
            }
            val credentialRef = requireNotNull(temporary)
            val request = SourceProbeRequest(descriptor, credentialRef)
            // A probe result becomes a STORAGE failure when the temporary credential cannot be
            // deleted.
            port.testConnection(request, progress).let { result ->
                if (deleteTemporary(credentialRef)) result
                else SourceTestResult.Failed(
                    RefreshState.FailureReason.STORAGE,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown after cleanup instead of being mapped to UNKNOWN.
            deleteTemporary(temporary)
            throw e
        } catch (e: Exception) {
            deleteTemporary(temporary)
            SourceTestResult.Failed(RefreshState.FailureReason.UNKNOWN)
        } finally {
            material.close()
        }
    }

    /**
     * Returns true when nothing was stored or the delete succeeds, and false if the vault throws.
     */
    private suspend fun deleteTemporary(value: CredentialRef?): Boolean =
        withContext(NonCancellable) {
            value?.let { reference ->
                try {
                    credentialVault.delete(reference)
                    true
                } catch (e: Exception) {
                    false
                }
            } ?: true
        }
}

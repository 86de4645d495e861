/*
 * Fetches details for one series of an Xtream source. It loads the source binding, checks that the
 * source is Xtream and has the series capability, and takes the credential reference and the
 * active details locator from the repository. These are then passed to the adapter. Each missing
 * or unsuitable piece yields a Failed result instead of an exception.
 */
package tv.lannetia.player.provider.xtream

import java.util.concurrent.CancellationException

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SeriesId
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.SourceType

class FetchXtreamSeriesDetails(
    private val repository: SourceRepository,
    private val adapter: XtreamSourceAdapter,
) {
    suspend operator fun invoke(
        sourceId: SourceId,
        seriesId: SeriesId,
    ): XtreamSeriesDetailsResult {
        // This check sits outside the try, so a series from another source reaches the caller as
        // IllegalArgumentException instead of becoming UNKNOWN.
        require(seriesId.sourceId == sourceId) { "Series belongs to another source" }
        return try {
            val binding = repository.binding(sourceId)
                ?: return XtreamSeriesDetailsResult.Failed(RefreshState.FailureReason.INVALID_DATA)
            if (
                binding.descriptor.type != SourceType.XTREAM ||
                SourceCapability.XTREAM_SERIES !in binding.descriptor.capabilities
            ) {
                return XtreamSeriesDetailsResult.Failed(RefreshState.FailureReason.INVALID_DATA)
            }
            // A binding without a credential reference is reported as CREDENTIAL_UNAVAILABLE,
            // distinct from the INVALID_DATA cases.
            val credential = binding.credentialRef
                ?: return XtreamSeriesDetailsResult.Failed(
                    RefreshState.FailureReason.CREDENTIAL_UNAVAILABLE,
                )
            // The locator supplies both the generation and the reference given to the adapter. No
            // active locator for this series yields INVALID_DATA.
            val locator = repository.activeSeriesDetailsLocator(sourceId, seriesId)
                ?: return XtreamSeriesDetailsResult.Failed(RefreshState.FailureReason.INVALID_DATA)
            adapter.fetchSeriesDetails(
                credentialRef = credential,
                generation = locator.generation,
                seriesId = seriesId,
                reference = locator.reference,
            )
        } catch (cause: CancellationException) {
            // Cancellation is rethrown ahead of the general catch, so a cancelled coroutine is not
            // reported as an UNKNOWN failure.
            throw cause
        } catch (_: Exception) {
            // Any other exception from the repository or the adapter collapses to UNKNOWN.
            XtreamSeriesDetailsResult.Failed(RefreshState.FailureReason.UNKNOWN)
        }
    }
}

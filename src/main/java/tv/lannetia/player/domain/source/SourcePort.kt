/*
 * Contract each source adapter implements, declaring its type and capabilities.
 */
package tv.lannetia.player.domain.source

public interface SourcePort {
    public val sourceType: SourceType

    public val capabilities: Set<SourceCapability>

    public suspend fun testConnection(
        request: SourceProbeRequest,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceTestResult

    /**
     * Progress defaults to NONE, which discards updates; refresh also takes a batch sink and
     * yields a refresh result.
     */
    public suspend fun refresh(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceRefreshResult
}

/*
 * UTC range with end after start; overlaps ignores ranges that only touch at an endpoint.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

data class GuideWindow(val startUtc: Long, val endUtc: Long) {
    init {
        require(endUtc > startUtc) { "Guide window end must follow its start" }
    }

    fun overlaps(startUtc: Long, endUtc: Long): Boolean = endUtc > this.startUtc && startUtc < this.endUtc
}

/*
 * Bundles the three geometry values that resolveGeometry returns, where null means the value is
 * not known or does not apply.
 */
package video.enhancement

data class VideoEnhancementReportedGeometry(
    val anime4kUpscaledSize: StatsSnapshot?,
    val effectOutputSize: StatsSnapshot?,
    val lanczosNoOp: Boolean?,
)

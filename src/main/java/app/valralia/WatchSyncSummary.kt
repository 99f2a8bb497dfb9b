/*
 * Aggregates sync metrics in which every field, including each histogram bucket, is nullable, so
 * any subset of them may be absent.
 */
package app.valralia

data class WatchSyncSummary(
    val sampleCount: Int?,
    val driftHistogram: DriftHistogram?,
    val hardSeekCount: Int?,
    val joinReadyMs: Long?,
    val reconnectReadyMs: Long?,
    val commandApplyMs: Long?,
    val durationMismatchCount: Int?,
) {
    data class DriftHistogram(
        val le80: Int?,
        val le200: Int?,
        val le500: Int?,
        val le1000: Int?,
        val gt1000: Int?,
    )
}

/*
 * Holds a read-only picture of video enhancement state: the enabled flag and status, apply and
 * error counters, reported frame sizes and texture byte counts, plus four playback samples split
 * by status. The three geometry fields share their names and types with
 * VideoEnhancementReportedGeometry. Combined samples and durations are derived when read, not
 * stored.
 */
package video.enhancement

import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyMode
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyReason

/**
 * With no arguments it describes a disabled Off pipeline with zero counters and empty samples, and
 * size fields stay null.
 */
data class VideoEnhancementDiagnosticsSnapshot(
    val enabled: Boolean = false,
    val status: VideoEnhancementStatus = VideoEnhancementStatus.Off,
    val initialApplyCount: Long = 0,
    val dynamicApplyCount: Long = 0,
    val reprepareApplyCount: Long = 0,
    val pipelineErrorCount: Long = 0,
    val degradationCount: Long = 0,
    val lastApplyMode: VideoEnhancementApplyMode? = null,
    val lastApplyReason: VideoEnhancementApplyReason? = null,
    val lastErrorType: String? = null,
    val inputSize: StatsSnapshot? = null,
    val anime4kUpscaledSize: StatsSnapshot? = null,
    val anime4kModeA: Boolean = false,
    val viewportResampleKernel: String? = null,
    val effectOutputSize: StatsSnapshot? = null,
    val viewportSize: StatsSnapshot? = null,
    val lanczosNoOp: Boolean? = null,
    val casSkippedForHdr: Boolean = false,
    val anime4kEstimatedTextureBytes: Long? = null,
    val anime4kAllocatedTextureBytes: Long = 0,
    val anime4kPeakTextureBytes: Long = 0,
    val offSample: VideoEnhancementPerformanceSample = VideoEnhancementPerformanceSample(),
    val activeSample: VideoEnhancementPerformanceSample = VideoEnhancementPerformanceSample(),
    val lanczosOnlySample: VideoEnhancementPerformanceSample = VideoEnhancementPerformanceSample(),
    val unavailableSample: VideoEnhancementPerformanceSample = VideoEnhancementPerformanceSample(),
) {
    /**
     * Leaves out offSample; for example, active 10,000 ms plus LanczosOnly 5,000 ms plus
     * unavailable 0 ms gives 15,000 ms.
     */
    val totalSample: VideoEnhancementPerformanceSample
        get() = activeSample + lanczosOnlySample + unavailableSample

    /**
     * Adds offSample back to totalSample, so each of the four samples' durations is counted
     * exactly once.
     */
    val totalPlaybackDurationMs: Long
        get() = offSample.playbackDurationMs + totalSample.playbackDurationMs
}

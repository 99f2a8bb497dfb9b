/*
 * Gathers video enhancement diagnostics into one immutable snapshot held in a StateFlow, which
 * observers read through diagnostics. Every record method performs an atomic update that copies
 * the snapshot. Events that change sizes, status or the enabled flag go through computeState, so
 * the derived geometry fields are re-resolved from the merged values. Playback time and dropped
 * frames go through updateSample into one of four performance buckets, chosen from the enabled
 * flag and the status.
 */
package com.obnetor.xfdm.core.media.enhancement

import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import video.enhancement.StatsSnapshot
import video.enhancement.VideoEnhancementDiagnosticsSnapshot
import video.enhancement.resolveGeometry
import video.enhancement.VideoEnhancementPerformanceSample
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class VideoEnhancementDiagnosticsCollector @Inject constructor() {
    /**
     * MutableStateFlow.update retries its lambda on contention, so the lambdas here only build
     * copies and have no side effects.
     */
    private val mutableState = MutableStateFlow(VideoEnhancementDiagnosticsSnapshot())
    val diagnostics: StateFlow<VideoEnhancementDiagnosticsSnapshot> = mutableState.asStateFlow()

    /**
     * Clears only the texture byte figures, so the peak starts fresh; estimated becomes null,
     * while counters, sizes and samples stay as they are.
     */
    fun resetForSource() {
        mutableState.update {
            it.copy(
                anime4kEstimatedTextureBytes = null,
                anime4kAllocatedTextureBytes = 0,
                anime4kPeakTextureBytes = 0,
            )
        }
    }

    fun recordTextureBytes(estimatedTextureBytes: Long?, allocatedTextureBytes: Long?) {
        // Negative values throw IllegalArgumentException, and null means no new reading. Peak is
        // the running maximum: allocated 40 then 25 leaves peak 40 and allocated 25.
        require(estimatedTextureBytes == null || estimatedTextureBytes >= 0)
        require(allocatedTextureBytes == null || allocatedTextureBytes >= 0)
        mutableState.update {
            // Falls back to the stored allocation, so a null argument leaves the peak unchanged.
            val allocated = allocatedTextureBytes ?: it.anime4kAllocatedTextureBytes
            it.copy(
                anime4kEstimatedTextureBytes = estimatedTextureBytes ?: it.anime4kEstimatedTextureBytes,
                anime4kAllocatedTextureBytes = allocated,
                anime4kPeakTextureBytes = max(it.anime4kPeakTextureBytes, allocated),
            )
        }
    }

    /**
     * The enabled flag is not passed here, so computeState keeps the snapshot's current one while
     * applying the new status.
     */
    fun recordApply(
        mode: VideoEnhancementApplyMode,
        reason: VideoEnhancementApplyReason,
        status: VideoEnhancementStatus,
        viewportSize: StatsSnapshot?,
        inputSize: StatsSnapshot?,
        anime4kModeA: Boolean,
        viewportResampleKernel: String?,
    ) {
        mutableState.update {
            // Null sizes keep the previous ones, but viewportResampleKernel is overwritten even with
            // null. Exactly one of the three counters grows per event.
            val updated = it.copy(
                status = status,
                initialApplyCount = it.initialApplyCount + if (mode == VideoEnhancementApplyMode.Initial) 1 else 0,
                dynamicApplyCount = it.dynamicApplyCount + if (mode == VideoEnhancementApplyMode.Dynamic) 1 else 0,
                reprepareApplyCount = it.reprepareApplyCount + if (mode == VideoEnhancementApplyMode.Reprepare) 1 else 0,
                lastApplyMode = mode,
                lastApplyReason = reason,
                inputSize = inputSize ?: it.inputSize,
                viewportSize = viewportSize ?: it.viewportSize,
                anime4kModeA = anime4kModeA,
                viewportResampleKernel = viewportResampleKernel,
            )
            // Geometry is resolved after the copy, so it uses the merged sizes and mode A flag.
            computeState(snapshot = updated)
        }
    }

    /**
     * Status feeds resolveGeometry, so a degrade re-derives geometry as well as counting.
     */
    fun recordDegrade(status: VideoEnhancementStatus) {
        mutableState.update {
            val updated = it.copy(
                status = status,
                degradationCount = it.degradationCount + 1,
            )
            computeState(snapshot = updated)
        }
    }

    fun recordDroppedFrames(priorityEnabled: Boolean, status: VideoEnhancementStatus, frames: Int) {
        // Zero or negative counts touch no bucket.
        if (frames <= 0) return
        updateSample(priorityEnabled, status) { sample ->
            sample.copy(droppedFrames = sample.droppedFrames + frames)
        }
    }

    /**
     * Sets enabled and status together and re-derives geometry; sizes stay unchanged.
     */
    fun recordActiveState(priorityEnabled: Boolean, status: VideoEnhancementStatus) {
        mutableState.update { snapshot ->
            computeState(
                snapshot = snapshot,
                priorityEnabled = priorityEnabled,
                status = status,
            )
        }
    }

    /**
     * Replacing a size re-derives geometry with the stored enabled flag and status; recordViewport
     * does the same for the viewport.
     */
    fun recordInputSize(inputSize: StatsSnapshot) {
        mutableState.update { snapshot ->
            computeState(
                snapshot = snapshot.copy(inputSize = inputSize),
            )
        }
    }

    /**
     * Sets the HDR skip flag directly, without touching geometry or counters.
     */
    fun recordHdr(enabled: Boolean) {
        mutableState.update { snapshot ->
            snapshot.copy(
                casSkippedForHdr = enabled,
            )
        }
    }

    fun recordPipelineError(errorType: String) {
        // Keeps letters, digits, '_', '.' and '$', then cuts the result to 64 characters; for
        // example "java.io.IOException: x" becomes "java.io.IOExceptionx".
        val normalizedErrorType = errorType.filter { char ->
            char.isLetterOrDigit() || char == '_' || char == '.' || char == '$'
        }.take(MaxErrorTypeLength)
        mutableState.update {
            it.copy(
                pipelineErrorCount = it.pipelineErrorCount + 1,
                lastErrorType = normalizedErrorType.ifBlank { "Unknown" },
            )
        }
    }

    fun recordPlayback(priorityEnabled: Boolean, status: VideoEnhancementStatus, durationMs: Long) {
        // Non-positive durations touch no bucket.
        if (durationMs <= 0L) return
        updateSample(priorityEnabled, status) { sample ->
            sample.copy(playbackDurationMs = sample.playbackDurationMs + durationMs)
        }
    }

    fun recordViewport(viewportSize: StatsSnapshot) {
        mutableState.update { snapshot ->
            computeState(
                snapshot = snapshot.copy(viewportSize = viewportSize),
            )
        }
    }

    // Re-resolves the derived geometry fields from the snapshot's current sizes.
    private fun computeState(
        snapshot: VideoEnhancementDiagnosticsSnapshot,
        priorityEnabled: Boolean = snapshot.enabled,
        status: VideoEnhancementStatus = snapshot.status,
    ): VideoEnhancementDiagnosticsSnapshot {
        // Because of the defaults, a call that passes only a snapshot keeps its enabled flag and
        // status and changes only geometry.
        val geometry = resolveGeometry(
            priorityEnabled,
            status,
            snapshot.inputSize,
            snapshot.viewportSize,
            snapshot.anime4kModeA,
        )
        // Rewrites only enabled, status and the three geometry fields; everything else comes from
        // the given snapshot.
        return snapshot.copy(
            enabled = priorityEnabled,
            status = status,
            anime4kUpscaledSize = geometry.anime4kUpscaledSize,
            lanczosNoOp = geometry.lanczosNoOp,
            effectOutputSize = geometry.effectOutputSize,
        )
    }

    // Routes the sample update to the bucket matching the current pipeline state.
    private fun updateSample(
        priorityEnabled: Boolean,
        status: VideoEnhancementStatus,
        transform: (VideoEnhancementPerformanceSample) -> VideoEnhancementPerformanceSample,
    ) {
        mutableState.update {
            val priority = status == VideoEnhancementStatus.Active ||
                status == VideoEnhancementStatus.Anime4kRestore ||
                status == VideoEnhancementStatus.Anime4kFast
            // Order matters: a disabled pipeline always goes to offSample, so disabled with Active
            // still lands there. Next come the priority statuses, then LanczosOnly; any other
            // status goes to unavailableSample.
            when {
                !priorityEnabled -> it.copy(offSample = transform(it.offSample))
                priority -> it.copy(activeSample = transform(it.activeSample))
                status == VideoEnhancementStatus.LanczosOnly -> it.copy(lanczosOnlySample = transform(it.lanczosOnlySample))
                else -> it.copy(unavailableSample = transform(it.unavailableSample))
            }
        }
    }

    companion object {
        private const val MaxErrorTypeLength = 64
    }
}

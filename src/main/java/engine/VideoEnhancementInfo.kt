package engine

import com.obnetor.xfdm.core.media.VideoEnhancementBypassReason

/**
 * What the enhancement works with: the input and viewport sizes, the fit scale between them,
 * why Anime4K was bypassed and whether the mode A upscale graph runs.
 */
data class VideoEnhancementInfo(
    val inputWidth: Int?,
    val inputHeight: Int?,
    val viewportWidth: Int,
    val viewportHeight: Int,
    val fitScale: Double?,
    val anime4kBypassReason: VideoEnhancementBypassReason?,
    val anime4kModeA: Boolean,
)

/*
 * Holds one enhancement decision: its status, an optional viewport, four stage flags and
 * Anime4K-related details with defaults.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.VideoEnhancementBypassReason
import com.obnetor.xfdm.core.media.VideoEnhancementStatus

data class VideoEnhancementPlan(
    val status: VideoEnhancementStatus,
    val viewport: Viewport?,
    val useAnime4kRestore: Boolean,
    val useAnime4kFast: Boolean,
    val useLanczos: Boolean,
    val useCas: Boolean,
    val viewportResampleKernel: ViewportResampleKernel = ViewportResampleKernel.LanczosSharp,
    val anime4kEstimatedTextureBytes: Long? = null,
    val anime4kBypassReason: VideoEnhancementBypassReason? = null,
    val anime4kFastGraphVariant: Anime4kFastGraphVariant = Anime4kFastGraphVariant.UpscaleS,
) {
    /**
     * Only the four stage flags count; the kernel, the graph variant and the byte estimate do not.
     */
    fun needsEnhancement(): Boolean {
        return useAnime4kRestore || useAnime4kFast || useLanczos || useCas
    }
}

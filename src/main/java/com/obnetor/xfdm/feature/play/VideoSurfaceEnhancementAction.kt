/*
 * Passes the enhancement status and then its possibly null details to their separate callbacks,
 * always status first, each time run is called.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import playback.EnhancementDetails

private class VideoSurfaceEnhancementAction(
    private val onVideoEnhancementStatusChanged: (VideoEnhancementStatus) -> Unit,
    private val enhancementStatus: VideoEnhancementStatus,
    private val onVideoEnhancementDetailsChanged: (EnhancementDetails?) -> Unit,
    private val enhancementDetails: EnhancementDetails?
) {
    fun run() {
        onVideoEnhancementStatusChanged(enhancementStatus)
        onVideoEnhancementDetailsChanged(enhancementDetails)
    }
}

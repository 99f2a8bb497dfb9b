/*
 * Lets a FrameCostTracker serve as a (Long) -> Unit callback by passing each timestamp to
 * recordFrameTime.
 */
package com.obnetor.xfdm.core.media.player

internal class FrameQueuedListener(private val receiver: FrameCostTracker) : (Long) -> Unit {
    override fun invoke(timestamp: Long) = receiver.recordFrameTime(timestamp)
}

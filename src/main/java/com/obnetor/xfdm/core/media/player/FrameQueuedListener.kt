package com.obnetor.xfdm.core.media.player

/**
 * Forwards each queued frame's timestamp unchanged to the tracker's onFrameQueued.
 */
private class FrameQueuedListener(private val receiver: FrameCostTracker) : (Long) -> Unit {
    override fun invoke(timestamp: Long) = receiver.onFrameQueued(timestamp)
}

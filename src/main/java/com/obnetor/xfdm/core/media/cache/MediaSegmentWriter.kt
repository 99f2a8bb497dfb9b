package com.obnetor.xfdm.core.media.cache

import playback.request.SegmentRequest

interface MediaSegmentWriter {
    /**
     * Warms the shared cache with the head and the moov atom of the next episode's media; true when
     * the warmup ran.
     */
    suspend fun writeSegment(nextEpisodeId: Long, request: SegmentRequest): Boolean
}

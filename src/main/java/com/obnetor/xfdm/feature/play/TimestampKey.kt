package com.obnetor.xfdm.feature.play

/**
 * Identifies a prepared next-episode source: the episode and the load it was prepared during.
 */
data class TimestampKey(
    val episodeId: Long,
    val loadGeneration: Long,
)

/*
 * Value-equal key combining the episode and external-source inputs of one danmaku request.
 */
package com.obnetor.xfdm.feature.play

internal data class DanmakuRequestKey(
    val episodeId: Long,
    val animeId: Long?,
    val dandanEpisodeId: Long?,
    val dandanSynced: Boolean,
    val externalOn: Boolean,
)

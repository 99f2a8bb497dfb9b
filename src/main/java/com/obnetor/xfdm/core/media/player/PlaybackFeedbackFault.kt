/*
 * Carries one playback failure report for an episode, tagged with its stage and code. The HTTP,
 * player, HLS and time fields may be null when unknown.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.domain.model.play.BrasaNexStage
import java.time.Instant

data class PlaybackFeedbackFault(
    val episodeId: Long,
    val stage: BrasaNexStage,
    val errorCode: String,
    val httpStatus: Int?,
    val playerCode: String?,
    val isHls: Boolean?,
    val occurredAt: Instant?
)

package com.obnetor.xfdm.feature.play.watchtogether

import app.brasanex.ValraLiaMediaBinding
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentResolver

/**
 * targetPositionMs and seekLeadMs are functions, so each call reads the current value rather than
 * one fixed at construction; targetPositionMs may return null.
 */
data class ValraLiaPlaybackLink(
    val binding: ValraLiaMediaBinding,
    val view: PlaybackIntentResolver.RoomView,
    val directive: ValraLiaDirective,
    val targetPositionMs: () -> Long?,
    val onLocalMedia: (MediaId) -> Unit,
    val onCommand: (ValraLiaLifecycleCommand) -> Unit,
    val onRequestEpisode: (MediaId) -> Unit,
    val onLocalEnded: (MediaId) -> Unit,
    val clockTrusted: Boolean,
    val onSyncStatus: (SoftSyncPlayer.SyncStatus, Long) -> Unit,
    val onSyncHardSeek: () -> Unit,
    val seekLeadMs: () -> Long,
    val onSeekLeadLearned: (Long) -> Unit,
    val presentation: ValraLiaPresentation?,
    val resyncKey: Long,
)

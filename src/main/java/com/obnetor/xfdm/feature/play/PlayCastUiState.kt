package com.obnetor.xfdm.feature.play

import app.cast.session.CastDevice
import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus

/** 投屏面板 UI 状态。 */
data class PlayCastUiState(
    val episodeId: Long? = null,
    val completedEpisodeId: Long? = null,
    val devices: List<CastDevice> = emptyList(),
    val discovering: Boolean = false,
    val pickerOpen: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val deviceName: String? = null,
    val playback: CastPlaybackStatus = CastPlaybackStatus.Idle,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val message: String? = null,
)

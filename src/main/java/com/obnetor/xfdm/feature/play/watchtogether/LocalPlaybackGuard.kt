/*
 * Provides the playback guard through composition, falling back to the roomless guard. It also
 * maps each playback rejection reason to the hint shown when an intent is refused.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.runtime.compositionLocalOf
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaConnection
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentRejection

/** 默认为 [PlaybackGuard.DEFAULT](无房间,直接放行)。 */
internal val LocalPlaybackGuard = compositionLocalOf { PlaybackGuard.DEFAULT }

/** 拒绝原因对应的提示文案。 */
internal fun rejectionMessage(
    reason: PlaybackIntentRejection,
    presentation: ValraLiaPresentation?,
): String = when (reason) {
    // The not-host hint changes only when the connection is HostLapsed; a null presentation gets
    // the general wording.
    PlaybackIntentRejection.NotHost ->
        if (presentation?.connection == ValraLiaConnection.HostLapsed) "接管后才能控制播放" else "播放由主控控制"
    PlaybackIntentRejection.MediaNotReady -> "片源确认后才能播放"
    PlaybackIntentRejection.SpeedNotAllowed -> "一起看中不支持这个倍速"
    PlaybackIntentRejection.SpeedBoostNotAllowed -> "一起看中暂不支持长按加速"
    PlaybackIntentRejection.Disconnected -> "连接恢复后才能控制播放"
    PlaybackIntentRejection.EpisodeChangeNotHost -> "换集由主控操作"
}

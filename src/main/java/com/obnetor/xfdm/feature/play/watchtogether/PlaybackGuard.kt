/*
 * Routes player intents through PlaybackIntentResolver and acts on the returned decision. Commands
 * meant for the room go to the link's onCommand, rejections go to onRejected, and local decisions
 * drive the PlaySession or the caller's callback. Every request method except requestEpisodeChange
 * goes through dispatchIntent, so forwarding and rejection notices happen there once. Each request
 * method then handles only the decisions that touch local playback. Episode changes skip the
 * resolver and check view.controlling directly.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentRejection
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentResolver
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackIntentSource
import com.obnetor.xfdm.domain.usecase.watchtogether.PlaybackSyncDecision
import com.obnetor.xfdm.domain.usecase.watchtogether.PlayerCommand
import playback.PlaySession

/**
 * 播放意图守卫:由 [PlaybackIntentResolver] 给出决策,再按决策执行本地或房间操作。
 */
internal class PlaybackGuard(
    val room: ValraLiaPlaybackLink?,
    private val onRejected: (PlaybackIntentRejection) -> Unit = {},
) {

    /** 以用户身份发起长按加速意图,决策为本地应用时返回 true。 */
    fun canSpeedBoost(): Boolean =
        dispatchIntent(PlaybackIntentSource.User, PlayerCommand.SpeedBoost) == PlaybackSyncDecision.ApplyLocally

    /** 解析意图;需发往房间的指令交给房间,被拒时经 [onRejected] 通知。 */
    fun dispatchIntent(source: PlaybackIntentSource, command: PlayerCommand): PlaybackSyncDecision {
        // With no room, the resolver is handed a null view.
        val decision = PlaybackIntentResolver.resolvePlayback(room?.view, source, command)
        when (decision) {
            is PlaybackSyncDecision.SendCommand -> room?.onCommand?.invoke(decision.command)
            is PlaybackSyncDecision.Reject -> onRejected(decision.reason)
            else -> Unit
        }
        // The decision is returned after forwarding or rejecting has already run, so callers can
        // still branch on it without repeating those side effects.
        return decision
    }

    /**
     * 有房间时,仅当房间处于播放态且 [ready] 时保持播放;无房间沿用 [playing]。
     */
    fun keepPlayingState(
        playing: Boolean,
        ready: Boolean,
    ): Boolean = when {
        room == null -> playing
        // The result is true only when the room directive says Playing and the local player is
        // ready. For example, a Playing room with ready false yields false, and so does a paused
        // room with ready true.
        room.directive.transport == ValraLiaTransport.Playing && ready -> true
        else -> false
    }

    // 是否处于房间中
    val hasRoom: Boolean
        get() = room != null

    // 房间指令的倍速,无房间或未指定时为 null
    val roomSpeed: Float?
        get() = room?.directive?.speed

    // 房间指令的倍速,无房间或未指定时返回 [fallback]
    fun effectiveSpeed(fallback: Float): Float =
        roomSpeed ?: fallback

    // 是否允许本地直接控制。无房间恒放行,有房间按获得控制权。
    fun allowsLocalControl(): Boolean = room?.view?.controlling ?: true

    /** 请求暂停,按意图决策执行。 */
    fun requestPause(
        session: PlaySession?,
        positionMs: Long,
        source: PlaybackIntentSource = PlaybackIntentSource.User,
        onLocalPause: (Long) -> Unit = {},
    ) {
        // The pause command carries the session's own position when a session exists, else the
        // caller's positionMs.
        val anchor = session?.positionMs ?: positionMs
        when (dispatchIntent(source, PlayerCommand.Pause(positionMs = anchor))) {
            PlaybackSyncDecision.ApplyLocally -> {
                // onLocalPause gets the caller's positionMs, not the anchor, so the two differ
                // when the session reports another position.
                onLocalPause(positionMs)
                session?.pause()
            }
            // For these decisions the player pauses without calling onLocalPause.
            PlaybackSyncDecision.ApplyRemote,
            PlaybackSyncDecision.PauseLocallyOnly -> session?.pause()
            PlaybackSyncDecision.Ignore,
            is PlaybackSyncDecision.SendCommand,
            PlaybackSyncDecision.ResumeLocallyOnly,
            is PlaybackSyncDecision.Reject -> Unit
        }
    }

    /** 请求播放,按意图决策执行。 */
    fun requestPlay(
        session: PlaySession?,
        source: PlaybackIntentSource = PlaybackIntentSource.User,
    ) {
        when (dispatchIntent(source, PlayerCommand.Play)) {
            // ResumeLocallyOnly also starts playback, while PauseLocallyOnly is dropped. A
            // SendCommand decision leaves the session untouched here.
            PlaybackSyncDecision.ApplyRemote,
            PlaybackSyncDecision.ApplyLocally,
            PlaybackSyncDecision.ResumeLocallyOnly -> session?.play()
            PlaybackSyncDecision.Ignore,
            is PlaybackSyncDecision.SendCommand,
            PlaybackSyncDecision.PauseLocallyOnly,
            is PlaybackSyncDecision.Reject -> Unit
        }
    }

    /**
     * 请求换集:无房间直接本地应用;有房间仅有控制权时发起,否则经 onRejected 提示。
     */
    fun requestEpisodeChange(episodeId: Long, applyLocally: () -> Unit) {
        // With no room, the change is applied locally at once and nothing is sent.
        val guard = room ?: run {
            applyLocally()
            return
        }
        // Without control, the host-only rejection is reported through onRejected and the room is
        // not asked.
        if (!guard.view.controlling) {
            (onRejected)(PlaybackIntentRejection.EpisodeChangeNotHost)
            return
        }
        guard.onRequestEpisode(episodeId)
    }

    /** 请求调速:决策为本地应用时才调用 [applyLocally]。 */
    fun requestSpeed(speed: Float, applyLocally: (Float) -> Unit) {
        // Speed requests always use the user source. On SendCommand the speed reaches the room
        // through dispatchIntent, not through applyLocally.
        when (dispatchIntent(PlaybackIntentSource.User, PlayerCommand.SetSpeed(speed))) {
            PlaybackSyncDecision.ApplyLocally -> applyLocally(speed)
            PlaybackSyncDecision.Ignore,
            PlaybackSyncDecision.ApplyRemote,
            is PlaybackSyncDecision.SendCommand,
            PlaybackSyncDecision.PauseLocallyOnly,
            PlaybackSyncDecision.ResumeLocallyOnly,
            is PlaybackSyncDecision.Reject -> Unit
        }
    }

    /**
     * 请求跳转:决策为本地或远端应用时定位到 [positionMs]。
     */
    fun requestSeek(
        session: PlaySession?,
        positionMs: Long,
        source: PlaybackIntentSource = PlaybackIntentSource.User,
    ) {
        when (dispatchIntent(source, PlayerCommand.Seek(positionMs))) {
            PlaybackSyncDecision.ApplyRemote,
            PlaybackSyncDecision.ApplyLocally -> session?.seekTo(positionMs)
            PlaybackSyncDecision.Ignore,
            is PlaybackSyncDecision.SendCommand,
            PlaybackSyncDecision.PauseLocallyOnly,
            PlaybackSyncDecision.ResumeLocallyOnly,
            is PlaybackSyncDecision.Reject -> Unit
        }
    }

    companion object {
        // 无房间时使用的守卫:直接放行、无提示
        val DEFAULT = PlaybackGuard(null)
    }
}

/*
 * Turns the watch-together presentation state into the Chinese labels, capsules, hint lines and
 * action strips shown during a shared viewing session, plus a few clock, offset and room-code
 * formatters that those builders reuse. Each builder is a `when` chain in which the earliest
 * matching branch wins, so reordering branches changes which state the user sees.
 * buildPlaybackCapsule is built on buildStatusCapsule, and both call the offset formatters.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalReason
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatus
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import app.valralia.InviteLinks

/**
 * Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
 */
fun formatClock(totalSeconds: Long): String {
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "%d:%02d".format(m, s)
}

/**
 * Formats the join time as 24-hour HH:mm in the given zone, and prefixes the self marker when the
 * row is this device.
 */
fun formatJoinTime(row: ValraLiaMemberRow, zone: ZoneId = ZoneId.systemDefault()): String {
    val time = row.joinedAt.atZone(zone).format(timeFormatter)
    val prefix = if (row.isSelf) "本设备 · " else ""
    return "${prefix}${time} 加入"
}

fun syncOffsetLabel(offsetMillis: Long?): String {
    val off = offsetMillis ?: return "校准中"
    // Drift beyond one second in either direction shows only the bare calibrating label. Exactly
    // ±1000 still passes, so -1000 gives the slow tag, "1.0" seconds and 1.03×, while -400 gives
    // "<1".
    if (abs(off) > 1_000) return "校准中"
    // Negative drift means this device is behind and plays faster to catch up.
    val slow = off < 0
    val speed = if (slow) "1.03" else "0.97"
    val tag = if (slow) "慢" else "快"
    return "校准中 · $tag ${formatOffsetSeconds(off)} 秒 · ${speed}×"
}

fun formatOffsetSeconds(millis: Long): String {
    // The sign is dropped, since callers convey direction separately.
    val abs = abs(millis)
    if (abs < 1_000) return "<1"
    // Locale.ROOT keeps the decimal point a dot in every locale. For example, 2340 gives "2.3".
    return "%.1f".format(Locale.ROOT, abs / 1_000.0)
}

/**
 * One shared 24-hour pattern is used by every call to formatJoinTime.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

fun formatRoomCode(code: String): String {
    // Only codes of exactly ten characters are split 5+5, so "ABCDE12345" becomes "ABCDE 12345".
    // Any other length is returned unchanged.
    return if (code.length == 10) "${code.take(5)} ${code.drop(5)}" else code
}

fun buildMemberHint(p: ValraLiaPresentation) = when {
    // Connection problems are checked before the host role, so a host also sees the outage text.
    // The first flag is set only here, and the second flag only for the non-host viewer branch.
    p.connection == ValraLiaConnection.Reconnecting ->
        ValraLiaBarSubtitle("连接中断，正在重连", true, false)
    p.connection == ValraLiaConnection.HostLapsed ||
    p.connection == ValraLiaConnection.HostGone ->
        ValraLiaBarSubtitle("主控连接中断，播放已暂停", false, false)
    p.isHost && p.memberCount < 2 -> ValraLiaBarSubtitle("等待好友加入", false, false)
    p.isHost -> ValraLiaBarSubtitle("你可以控制播放、进度和换集", false, false)
    else -> ValraLiaBarSubtitle("只能观看，播放与换集由主控操作", false, true)
}

fun buildStatusCapsule(p: ValraLiaPresentation): ValraLiaCapsule = when {
    p.connection == ValraLiaConnection.Reconnecting ->
        ValraLiaCapsule("连接中断 · 正在重连", ValraLiaCapsuleTone.Danger)
    p.preparing ->
        ValraLiaCapsule(if (p.isHost) "加载中" else "准备中", ValraLiaCapsuleTone.Neutral)
    // This is checked before the host-lapse branch, so a host never gets that capsule. A non-host
    // falls through to the sync status.
    p.isHost ->
        if (p.transport == ValraLiaTransport.Playing)
            ValraLiaCapsule("主控中 · 好友同步观看", ValraLiaCapsuleTone.Ok)
        else
            ValraLiaCapsule("主控中 · 已暂停", ValraLiaCapsuleTone.Ok)
    p.connection == ValraLiaConnection.HostLapsed ||
    p.connection == ValraLiaConnection.HostGone ->
        ValraLiaCapsule("主控连接中断 · 已暂停", ValraLiaCapsuleTone.Danger)
    p.sync == WatchSyncStatus.Buffering ->
        ValraLiaCapsule("缓冲中", ValraLiaCapsuleTone.Neutral)
    p.sync == WatchSyncStatus.Correcting ->
        ValraLiaCapsule(syncOffsetLabel(p.driftMs), ValraLiaCapsuleTone.Correcting)
    p.sync == WatchSyncStatus.Synced ->
        ValraLiaCapsule(
            if (p.transport == ValraLiaTransport.Playing)
                "已同步 · 偏差 ${formatOffsetSeconds(p.driftMs ?: 0)} 秒"
            else
                "已同步 · 主控已暂停",
            ValraLiaCapsuleTone.Ok,
        )
    else ->
        ValraLiaCapsule("同步中", ValraLiaCapsuleTone.Neutral)
}

fun buildPlaybackCapsule(p: ValraLiaPresentation): ValraLiaCapsule {
    val base = buildStatusCapsule(p)
    // Only Ok-tone capsules are rewritten. When not playing, the label shrinks to the paused text.
    // A playing host keeps the base label, and a playing viewer loses the drift figure.
    return if (base.tone == ValraLiaCapsuleTone.Ok) {
        when {
            p.transport != ValraLiaTransport.Playing -> ValraLiaCapsule(
                label = "已暂停",
                tone = ValraLiaCapsuleTone.Ok,
            )
            p.isHost -> base
            else -> ValraLiaCapsule(
                label = "已同步",
                tone = ValraLiaCapsuleTone.Ok,
            )
        }
    } else {
        base
    }
}

/**
 * Any error takes precedence over the reason.
 */
fun terminalReasonMessage(reason: ValraLiaTerminalReason?, error: WatchTogetherError?): String = when {
    error == WatchTogetherError.WatchTogetherDisabled ->
        "一起看暂时关闭。可以继续单人观看本集。"
    // Every non-null error other than the disabled one lands here.
    error?.let { err -> err is WatchTogetherError } == true ->
        "你已不在这个房间。可以继续单人观看本集。"
    reason == ValraLiaTerminalReason.HostClosed ->
        "主控已关闭房间。可以继续单人观看本集，倍速恢复为个人设置。"
    reason == ValraLiaTerminalReason.FeatureDisabled ->
        "一起看暂时关闭。可以继续单人观看本集。"
    else ->
        "房间已结束。可以继续单人观看本集，倍速恢复为个人设置。"
}

fun exitNoticeText(isHost: Boolean): String =
    if (isHost)
        "返回上一页会保留房间，之后打开的番剧会为房间换集；解散后房间对所有人结束。"
    else
        "退出后将不再与主控同步播放。"

fun buildActionStrip(p: ValraLiaPresentation): ValraLiaStrip? = when {
    p.connection == ValraLiaConnection.HostLapsed -> ValraLiaStrip(
        text = p.takeoverRemainingSeconds?.let { seconds ->
            "主控设备失联。${formatClock(seconds.toLong())} 内可接管播放控制"
        } ?: "主控设备失联，可接管播放控制",
        action = ValraLiaStripAction.Claim,
    )
    p.connection == ValraLiaConnection.Reconnecting -> ValraLiaStrip(
        text = when {
            // The hold flag wins over the seconds count. Zero or null seconds fall through to the
            // generic text.
            p.reconnectHold -> "连接仍未恢复，已暂停本机播放。可以继续等待或离开房间"
            p.reconnectingSeconds != null && p.reconnectingSeconds > 0 ->
                "连接中断 ${p.reconnectingSeconds} 秒，恢复后自动对齐房间进度"
            else -> "连接中断，恢复后自动对齐房间进度"
        },
        action = ValraLiaStripAction.Leave,
    )
    p.connection == ValraLiaConnection.HostGone -> ValraLiaStrip(
        "主控已离开，房间即将结束",
        ValraLiaStripAction.Leave,
    )
    // A media problem of any other SyncState type produces no strip.
    p.mediaProblem != null -> {
        val problem = p.mediaProblem
        if (problem is SyncState.TimedOut) ValraLiaStrip(
            text = "片源加载超时，可以离开房间稍后再试",
            action = ValraLiaStripAction.Leave,
        ) else if (problem is com.obnetor.xfdm.domain.usecase.watchtogether.SyncState.LoadFailed) ValraLiaStrip(
            text = "片源加载失败，可以离开房间稍后再试",
            action = ValraLiaStripAction.Leave,
        ) else if (problem is com.obnetor.xfdm.domain.usecase.watchtogether.SyncState.IdentityMismatch) ValraLiaStrip(
            text = "这一集的资源已变化，无法与房间同步，请等待主控换集",
            action = ValraLiaStripAction.Leave,
        ) else if (problem is com.obnetor.xfdm.domain.usecase.watchtogether.SyncState.DurationMismatch) ValraLiaStrip(
            text = "本机片源与房间时长不一致，无法同步，请等待主控换集",
            action = ValraLiaStripAction.Leave,
        ) else null
    }
    else -> null
}

fun loadingMessages(p: ValraLiaPresentation, episodeLabel: String): Pair<String, String> {
    val title = "正在加载${episodeLabel}"
    val subtitle = when {
        p.isHost -> "加载完成后即可开始播放"
        else -> "主控确认片源后自动开始同步"
    }
    return title to subtitle
}

/**
 * Returns whatever InviteLinks.buildInviteUrl builds from the code, not the formatRoomCode
 * spacing.
 */
fun toDisplayCode(code: String): String =
    InviteLinks.buildInviteUrl(code)

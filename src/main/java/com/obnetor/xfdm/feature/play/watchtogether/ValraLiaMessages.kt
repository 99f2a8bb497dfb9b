/*
 * Turns watch-together errors and effects into user-facing Chinese text: noticeMessage maps each
 * effect, passing Failed through errorMessage and adding a retry hint.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

/**
 * Related errors share one message. Any case not listed falls to else, which shows the error's
 * wireCode in parentheses, or its name when wireCode is null.
 */
internal fun errorMessage(error: WatchTogetherError): String = when (error) {
    WatchTogetherError.InviteInvalid,
    WatchTogetherError.InviteExpired,
    -> "邀请码无效或已过期"

    WatchTogetherError.RoomFull,
    WatchTogetherError.RoomCapacityReached,
    -> "房间已满"

    WatchTogetherError.RoomLimitReached -> "已有进行中的房间"
    WatchTogetherError.RoomNotFound -> "房间不存在"
    WatchTogetherError.RoomClosed -> "房间已关闭"
    WatchTogetherError.RoomExpired -> "房间已过期"
    WatchTogetherError.NotAMember -> "你已不在这个房间"
    WatchTogetherError.NotHost,
    WatchTogetherError.HostDeviceMismatch,
    -> "只有主持设备可以这样做"

    WatchTogetherError.HostAlreadyClaimed,
    WatchTogetherError.ControlEpochConflict,
    -> "已有其他设备接管主持"

    WatchTogetherError.LeaseLost -> "主持租约已失效"
    WatchTogetherError.RevisionConflict,
    WatchTogetherError.MediaEpochConflict,
    -> "房间状态已变化，请重新操作"

    WatchTogetherError.MediaNotReady -> "媒体尚未确认"
    WatchTogetherError.DurationMismatch -> "时长与已确认值不同"
    WatchTogetherError.MediaPinningUnsupported -> "这一集暂不支持一起看"
    WatchTogetherError.Unauthorized -> "请先登录"
    WatchTogetherError.NotInCohort,
    WatchTogetherError.WatchTogetherDisabled,
    -> "一起看暂未开放"

    WatchTogetherError.UpdateRequired -> "需要更新应用"
    WatchTogetherError.IntegrityRequired -> "需要安装官方版本"
    WatchTogetherError.RateLimited -> "操作太频繁"
    WatchTogetherError.Transport -> "网络异常"
    WatchTogetherError.TrustServiceUnavailable,
    WatchTogetherError.ClientSessionRequired,
    WatchTogetherError.ClientSessionExpired,
    -> "安全校验暂不可用，请稍后再试"

    else -> "操作失败（${error.wireCode ?: error.name}）"
}

/**
 * The retry suffix appears only when retryAfterSeconds is non-null. For example, 30 gives the
 * error text followed by a hint to retry after 30 seconds, while null adds an empty string.
 */
internal fun noticeMessage(notice: ValraLiaEffect): String = when (notice) {
    is ValraLiaEffect.Failed -> errorMessage(notice.error) + notice.retryAfterSeconds?.let {
        "，请 $it 秒后再试"
    }.orEmpty()

    // This when has no else, so it must cover every ValraLiaEffect case, and any new effect needs
    // its own message here.
    ValraLiaEffect.InviteFormat -> "邀请码应为 10 位字母或数字"
    ValraLiaEffect.LeaveUnconfirmed -> "离开请求未确认，席位会在约 3 分钟后自动释放"
    ValraLiaEffect.CreateUnknown -> "创建结果未知：房间可能已建好，无人续租会自动过期。确认后可再次创建"
    ValraLiaEffect.CreateRecoveredWithoutInvite -> "已恢复刚创建的房间，但邀请码未收到，请重置邀请码"
    ValraLiaEffect.ResetInviteUnknown -> "重置结果未知：旧邀请码可能已失效，可再次重置"
    ValraLiaEffect.CloseUnconfirmed -> "关房结果确认中…"
}

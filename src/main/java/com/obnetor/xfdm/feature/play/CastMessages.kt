/*
 * Maps each CastError to a fixed message shown to the user, and castErrorMessage only delegates to
 * messageFor. DeviceRejected adds its UPnP code when one is present. Four errors share one generic
 * text. Because the when is used as an expression, it must cover every case.
 */
package com.obnetor.xfdm.feature.play

import app.cast.session.CastError

fun castErrorMessage(state: CastError): String = messageFor(state)

fun messageFor(state: CastError): String = when (state) {
    CastError.CastNotSupported -> "当前剧集不支持投屏"
    CastError.DiscoveryFailed -> "没有找到可投屏设备"
    CastError.Unexpected -> "投屏失败，请稍后重试"
    CastError.DeviceUnreachable -> "电视没有响应，请确认手机和电视在同一 Wi-Fi 后重试"
    is CastError.DeviceRejected -> state.upnpErrorCode?.let { "电视拒绝了投屏（错误码 $it）" } ?: "电视拒绝了投屏"
    CastError.RateLimited -> "投屏次数过多，请稍后再试"
    CastError.ServiceUnavailable -> "投屏服务暂时不可用"
    CastError.Forbidden,
    CastError.UpdateRequired,
    CastError.IntegrityRequired,
    CastError.ClientSessionUnavailable -> "暂时无法投屏"
}

/*
 * Turns download-layer results and states into what the download screens show. Rejection reasons
 * become user-facing messages, store states collapse into the picker's episode statuses, and
 * episode numbers become short labels. The route's status line reuses the rejection message for
 * failed downloads by wrapping the failure reason in a new Rejected.
 */
package com.obnetor.xfdm.feature.download

import anime.detail.AnimeEpisode
import app.cache.store.DownloadRequestResult
import app.cache.store.MediaDownloadState
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure

/**
 * The message shown when a download could not be started, resumed or repaired.
 */
internal fun DownloadRequestResult.Rejected?.toMessage(): String = when (this?.reason) {
    // A null receiver lands here, so callers without a rejection object still get the generic
    // retry message. Unexpected below shares the same text.
    null -> "下载任务暂时无法创建，请稍后重试"
    MediaDownloadFailure.InsufficientSpace -> "存储空间不足，请清理后重试"
    MediaDownloadFailure.UnknownSize -> "暂时无法确定文件大小，请稍后重试"
    MediaDownloadFailure.SourceUnavailable -> "该剧集暂不支持离线下载"
    MediaDownloadFailure.Forbidden -> "当前账号无权下载该剧集"
    MediaDownloadFailure.AuthorizationExpired -> "下载授权已过期，请稍后重试"
    MediaDownloadFailure.RateLimited -> "请求过于频繁，请稍后重试"
    MediaDownloadFailure.UpdateRequired -> "请更新应用后再下载"
    MediaDownloadFailure.IntegrityRequired -> "当前设备未通过完整性校验"
    MediaDownloadFailure.ServiceUnavailable -> "下载服务暂时不可用"
    MediaDownloadFailure.Network -> "网络连接失败，请检查网络"
    MediaDownloadFailure.Storage -> "下载存储不可用"
    MediaDownloadFailure.RevisionChanged -> "视频内容已更新，请重新下载"
    MediaDownloadFailure.Unexpected -> "下载任务暂时无法创建，请稍后重试"
}

/**
 * Downloading and Failed carry data and are matched by type, but that data is dropped and only the
 * bare status is kept.
 */
internal fun MediaDownloadState.toEpisodeStatus(): DownloadEpisodeStatus = when (this) {
    MediaDownloadState.Queued -> DownloadEpisodeStatus.Queued
    is MediaDownloadState.Downloading -> DownloadEpisodeStatus.Downloading
    MediaDownloadState.Paused -> DownloadEpisodeStatus.Paused
    is MediaDownloadState.Failed -> DownloadEpisodeStatus.Failed
    MediaDownloadState.RepairRequired -> DownloadEpisodeStatus.RepairRequired
    // A finished transfer counts as Complete in the picker even while its offline authorization is
    // still pending, so such an episode shows as already downloaded there.
    MediaDownloadState.TransferCompleteAwaitingAuthorization -> DownloadEpisodeStatus.Complete
}

/**
 * The episode number, or the 1-based position when the episode has none.
 */
internal fun AnimeEpisode.episodeDisplayLabel(index: Int): String = episodeNumber?.format() ?: (index + 1).toString()

/**
 * Whole numbers drop the fraction: 12.0 gives "12", 12.5 stays "12.5".
 */
internal fun Double.format(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

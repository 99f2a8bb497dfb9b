/*
 * Small pure helpers for the play screen. The PlayCommentsUiState extensions return new copies of
 * the comment list and reply-thread map. removeComment relies on updateComment and
 * decrementReplyCount to fix the parent's reply count. The remaining functions turn error codes
 * into user-facing Chinese messages, classify and label StreamResult and LicenseState values as
 * short snake_case strings, order danmaku rows, and map PlayUiState into persisted settings or
 * progress metadata.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmPlayerSettings
import com.obnetor.xfdm.domain.model.comment.CommentErrorCode
import com.obnetor.xfdm.domain.model.comment.CommentReportErrorCode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import com.obnetor.xfdm.domain.model.play.BrasaNexErrorCode
import comment.model.AnimeComment
import app.cache.store.LicenseState
import app.brasanex.DanmakuRow
import app.brasanex.StreamResult
import app.timeformat.TimeFormatter
import app.timestamps.IsoTimestampParser
import java.time.Instant

/**
 * Prepends the reply to its parent's thread, so the newest reply shows first. If no thread exists
 * yet, a new one is created with seedConsumed and eagerLoad set. Only replyThreads changes; items
 * and total stay as they were.
 */
fun PlayCommentsUiState.appendReply(parentId: Long, reply: AnimeComment): PlayCommentsUiState {
    val current = replyThreads[parentId] ?: CommentReplyThreadUiState(seedConsumed = true, eagerLoad = true)
    val updated = current.copy(
        items = listOf(reply) + current.items,
        isLoading = false,
        seedConsumed = true,
        eagerLoad = true
    )
    return copy(replyThreads = replyThreads + (parentId to updated))
}

/**
 * Returns a URL only for a Ready result that has neither an HLS URL nor an offline plan, taking
 * the first fallback entry. It returns null for every other status and for an empty urls list.
 */
fun getFirstSourceUrl(streamResult: StreamResult?): String? {
    val ready = streamResult as? StreamResult.Ready ?: return null
    if (ready.hlsUrl != null || ready.offlinePlaybackPlan != null) return null
    return ready.urls.firstOrNull()?.url
}

/**
 * A null result from formatDateTimeString drops the time clause. A null or blank reason drops the
 * reason clause.
 */
fun buildMutedMessage(mutedUntil: String?, muteReason: String?): String {
    val absoluteTime = TimeFormatter.formatDateTimeString(mutedUntil)
    val reasonSuffix = muteReason?.takeIf { it.isNotBlank() }?.let { "，原因：$it" }.orEmpty()

    return if (absoluteTime == null) {
        "你已被禁言$reasonSuffix"
    } else {
        "你已被禁言至 $absoluteTime$reasonSuffix"
    }
}

/**
 * The extra parameters matter only for two codes: retryAfterSeconds is used by RateLimited, and
 * the mute fields by Banned. Every other code maps to a fixed string.
 */
fun CommentErrorCode.commentErrorMessage(
    retryAfterSeconds: Int? = null,
    mutedUntil: String? = null,
    muteReason: String? = null
): String {
    return when (this) {
        CommentErrorCode.NotSignedIn -> "登录后才能评论"
        CommentErrorCode.RateLimited -> "评论过于频繁" + retryAfterSeconds?.let { "，请 ${it} 秒后再试" }.orEmpty()
        CommentErrorCode.TooLong -> "评论太长"
        CommentErrorCode.Invalid -> "评论内容无效"
        CommentErrorCode.NotFound -> "评论不存在"
        CommentErrorCode.BlockedByKeyword -> "评论包含暂不支持发布的内容"
        CommentErrorCode.EmailNotVerified -> "验证邮箱后才能评论"
        CommentErrorCode.EtiquetteRequired -> "通过礼仪考试后才能评论"
        CommentErrorCode.ComprehensiveRequired -> "通过综合考试后才能评论"
        CommentErrorCode.Banned -> buildMutedMessage(mutedUntil, muteReason)
        CommentErrorCode.Unknown -> "评论操作失败"
    }
}

fun PlayUiState.playerStateSummary(): String {
    return "top=${danmakuShowTop},bottom=${danmakuShowBottom},scroll=${danmakuShowScroll}"
}

/**
 * Two codes, InvalidReason and InvalidRequest, share the same message.
 */
fun BrasaNexErrorCode.feedbackErrorMessage(
    retryAfterSeconds: Int?
): String = when (this) {
    BrasaNexErrorCode.NotSignedIn -> "登录状态已失效，请重新登录后再试"
    BrasaNexErrorCode.InvalidReason -> "参数错误，请刷新后重试"
    BrasaNexErrorCode.DescriptionTooLong -> "补充说明不能超过 200 字"
    BrasaNexErrorCode.EpisodeNotFound -> "剧集不存在，可能已被下架"
    BrasaNexErrorCode.AlreadySubmitted -> "已经收到过这条反馈"
    BrasaNexErrorCode.StaleUpdateNotEligible -> "这一集还不能催更，请刷新后再试"
    BrasaNexErrorCode.RateLimited -> {
        // A missing wait counts as 60 seconds. Anything over 60 is shown as the daily limit being
        // reached, not as a countdown. For example, 120 gives the daily-limit text and 30 gives
        // the 30-second text.
        val wait = retryAfterSeconds ?: 60
        if (wait > 60) "今日反馈次数已达上限，请明天再来"
        else "反馈过于频繁，请 $wait 秒后再试"
    }
    BrasaNexErrorCode.IdempotencyConflict -> "这次提交和上次不一致，请关闭后重新反馈"
    BrasaNexErrorCode.IntakeDisabled -> "暂时无法提交反馈，请稍后再试"
    BrasaNexErrorCode.InvalidRequest -> "参数错误，请刷新后重试"
    BrasaNexErrorCode.NotFound -> "找不到对应的反馈记录"
    BrasaNexErrorCode.Unknown -> "提交失败，请稍后再试"
}

/**
 * Despite its name, this returns the author's name of the first comment with a matching id. It
 * searches top-level items first, then each reply thread in map iteration order, and returns null
 * if nothing matches.
 */
fun PlayCommentsUiState.findCommentText(targetId: Long): String? {
    items.firstOrNull { it.id == targetId }?.author?.name?.let { return it }
    replyThreads.values.forEach { thread ->
        thread.items.firstOrNull { it.id == targetId }?.author?.name?.let { return it }
    }
    return null
}

/**
 * Whole values lose their decimal part, so 12.0 becomes "12", while 12.5 stays "12.5".
 */
fun formatNumber(value: Double): String {
    return if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
}

fun PlayCommentsUiState.insertComment(comment: AnimeComment): PlayCommentsUiState {
    // Only the unbroken run of notices and pinned items at the head is kept in front. For [notice,
    // pinned, a, pinned2], the new comment lands between pinned and a.
    val leadingNotices = items
        .takeWhile { it.isBoardNotice || it.isPinned }
    val regularComments = items.drop(leadingNotices.size)

    return copy(
        items = leadingNotices + comment + regularComments,
        total = total + 1
    )
}

// True when there is no offline plan and an online source is usable: either a non-expiring
// or not-yet-expiring HLS url (with a 5 second margin), or at least one non-blank fallback url.
fun StreamResult.Ready.isPlayable(
    nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L
): Boolean {
    val expiresAt = hlsExpiresAtEpochSeconds
    if (offlinePlaybackPlan != null) return false
    if (hlsUrl.isNullOrBlank() && urls.all { it.url.isBlank() }) return false
    val hls = hlsUrl
    // With a non-blank HLS URL, expiresAt=1000 and now=995, the check 1000 > 1000 fails, so the
    // result is not playable.
    return hls.isNullOrBlank() || expiresAt == null || expiresAt > nowEpochSeconds + 5L
}

fun isExpired(iso: String?, now: Instant = Instant.now()): Boolean {
    // A null input, or a null parse result, counts as not expired. An instant exactly equal to now
    // is also not expired.
    val target = iso?.let { IsoTimestampParser.parseOrNull(it) } ?: return false
    return target.isBefore(now)
}

fun PlayCommentsUiState.removeComment(targetId: Long): PlayCommentsUiState {
    // Only a top-level match lowers total; removing a reply leaves total unchanged.
    val removed = items.any { it.id == targetId }
    val removedReplyParentIds = replyThreads
        .filterValues { thread -> thread.items.any { it.id == targetId } }
        .keys

    val updatedThreads = replyThreads.mapValues { (_, thread) ->
        thread.copy(items = thread.items.filterNot { it.id == targetId })
    }

    var updated = copy(
        items = items.filterNot { it.id == targetId },
        total = if (removed) (total - 1).coerceAtLeast(0) else total,
        replyThreads = updatedThreads
    )

    // Runs on the already-filtered state. updateComment decrements the parent wherever it appears,
    // whether at top level or inside another thread.
    removedReplyParentIds.forEach { parentId ->
        updated = updated.updateComment(parentId) { parent -> decrementReplyCount(parent) }
    }

    return updated
}

/**
 * Clamped so that a count already at zero stays zero.
 */
fun decrementReplyCount(parent: AnimeComment): AnimeComment {
    return parent.copy(replyCount = (parent.replyCount - 1).coerceAtLeast(0))
}

fun CommentReportErrorCode.reportErrorMessage(retryAfterSeconds: Int?): String {
    return when (this) {
        CommentReportErrorCode.NotSignedIn -> "登录后才能举报"
        CommentReportErrorCode.SelfTarget -> "不能举报自己的评论"
        CommentReportErrorCode.NotFound -> "评论不存在"
        CommentReportErrorCode.RateLimited -> "举报过于频繁" + retryAfterSeconds?.let { "，请 ${it} 秒后再试" }.orEmpty()
        CommentReportErrorCode.Invalid -> "举报内容无效"
        CommentReportErrorCode.InvalidReason -> "请选择举报原因"
        CommentReportErrorCode.Unknown -> "举报失败"
    }
}

/**
 * Orders by time. At equal times, Own rows come before all other sources, and id breaks any
 * remaining tie. For example, (500ms, other, id 1) sorts after (500ms, Own, id 9).
 */
fun List<DanmakuRow>.sortDanmaku(): List<DanmakuRow> {
    return sortedWith(
        compareBy<DanmakuRow> { it.timeMs }
            .thenBy { if (it.source == DanmakuSource.Own) 0 else 1 }
            .thenBy { it.id }
    )
}

/**
 * Returns null unless both a current episode and the anime in detailPayload are present. The
 * episode number is passed through formatNumber.
 */
fun PlayUiState.buildTrackingPayload(): ProgressMetadata? {
    val episode = currentEpisode ?: return null
    val anime = detailPayload?.anime ?: return null
    val episodeNumber = episode.episodeNumber?.let(::formatNumber)
    return ProgressMetadata(
        animeId = anime.id,
        animeTitle = anime.title,
        animeCoverUrl = anime.coverUrl,
        episodeNumber = episodeNumber,
        episodeTitle = episode.title
    )
}

/**
 * Copies the player fields into the persisted settings type under different names, such as
 * danmakuEnabled to danmakuOn and autoPiP to autoPictureInPicture.
 */
fun PlayUiState.toDataStoreState(): XfdmPlayerSettings = XfdmPlayerSettings(
    danmakuOn = danmakuEnabled,
    danmakuOpacity = danmakuOpacity,
    skipHeadTail = skipHeadTail,
    speed = speed,
    videoEnhancementMode = videoEnhancementMode,
    externalDanmakuOn = externalDanmakuEnabled,
    autoNext = autoNext,
    autoPictureInPicture = autoPiP,
    danmakuShowTop = danmakuShowTop,
    danmakuShowBottom = danmakuShowBottom,
    danmakuShowScroll = danmakuShowScroll,
    danmakuDensity = danmakuDensity,
    danmakuTextSize = danmakuTextSize,
    danmakuDisplayArea = danmakuDisplayArea,
    danmakuHitSelectEnabled = danmakuHitSelectEnabled,
    longPressSpeed = longPressSpeed,
    videoAspect = videoAspect
)

/**
 * A null value becomes "null". Each character outside letters, digits and ". _ : -" becomes an
 * underscore, and the result is cut to 96 characters, so "ep 1/2" gives "ep_1_2".
 */
fun toSafeKey(value: Any?): String {
    return value.toString()
        .replace(Regex("[^A-Za-z0-9._:-]"), "_")
        .take(96)
}

/**
 * The when is an expression, so it must cover every StreamResult case. Object cases are matched by
 * equality, and data-carrying cases with is.
 */
fun StreamResult.playbackStatusName(): String = when (this) {
    is StreamResult.Ready -> "ready"
    is StreamResult.RateLimited -> "rate_limited"
    StreamResult.Forbidden -> "forbidden"
    StreamResult.NotFound -> "not_found"
    is StreamResult.UpdateRequired -> "update_required"
    StreamResult.IntegrityRequired -> "integrity_required"
    StreamResult.VerificationUnavailable -> "verification_unavailable"
    StreamResult.ClientSessionUnavailable -> "client_session_unavailable"
    StreamResult.ServiceUnavailable -> "service_unavailable"
    StreamResult.Error -> "error"
}

/**
 * Same pattern for LicenseState: only Ready is matched with is, and every other case is a plain
 * object.
 */
fun LicenseState.leaseStatusName(): String = when (this) {
    is LicenseState.Ready -> "ready"
    LicenseState.NotDownloaded -> "not_downloaded"
    LicenseState.Incomplete -> "incomplete"
    LicenseState.AwaitingAuthorization -> "awaiting_authorization"
    LicenseState.LeaseExpired -> "lease_expired"
    LicenseState.ClockRollback -> "clock_rollback"
    LicenseState.RenewalFailed -> "renewal_failed"
    LicenseState.RenewalServiceUnavailable -> "renewal_service_unavailable"
    LicenseState.OwnerMismatch -> "owner_mismatch"
    LicenseState.Revoked -> "revoked"
}

/**
 * Checks apply in priority order: an offline plan wins over HLS, and HLS over fallback URLs. Any
 * non-null hlsUrl counts here, even a blank one. A null status gives "none", and every non-Ready
 * status gives "blocked".
 */
fun playbackSourceLabel(status: StreamResult?): String {
    return when (status) {
        is StreamResult.Ready -> when {
            status.offlinePlaybackPlan != null -> "offline_cache_only"
            status.hlsUrl != null -> "online_hls"
            status.urls.isNotEmpty() -> "online_fallback"
            else -> "ready_without_url"
        }

        null -> "none"
        else -> "blocked"
    }
}

/**
 * Applies the transform to every item with a matching id, both at top level and in every reply
 * thread. Each thread is rebuilt, even those without a match.
 */
fun PlayCommentsUiState.updateComment(
    id: Long,
    transform: (AnimeComment) -> AnimeComment
): PlayCommentsUiState {
    val updatedItems = items.map { if (it.id == id) transform(it) else it }
    val updatedThreads = replyThreads.mapValues { (_, thread) ->
        thread.copy(items = thread.items.map { if (it.id == id) transform(it) else it })
    }
    return copy(
        items = updatedItems,
        replyThreads = updatedThreads
    )
}

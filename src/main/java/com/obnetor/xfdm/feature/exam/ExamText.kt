/*
 * Turns submission durations, statuses, server error codes and exam progress into the Chinese text
 * and flags shown on the exam submission screens. errorMessage calls formatDuration for rate-limit
 * waits, and any code it does not list falls through to a generic failure message.
 */
package com.obnetor.xfdm.feature.exam

import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus
import app.profile.ProfileExamStatus
import kotlin.math.max

internal fun formatDuration(seconds: Int): String {
    // Negative input is clamped to zero. For example, 3725 gives 1 hour 02 minutes with the
    // seconds dropped, 125 gives 2 minutes 05 seconds, and 45 gives only seconds.
    val safe = max(seconds, 0)
    val hours = safe / 3600
    val minutes = safe % 3600 / 60
    val remain = safe % 60
    return when {
        hours > 0 -> "%d小时%02d分".format(hours, minutes)
        minutes > 0 -> "%d分%02d秒".format(minutes, remain)
        else -> "$remain 秒"
    }
}

internal fun ExamSubmissionStatus.statusLabel(): String = when (this) {
    ExamSubmissionStatus.Pending -> "待审核"
    ExamSubmissionStatus.NeedsChanges -> "需修改"
    ExamSubmissionStatus.Rejected -> "未通过"
    ExamSubmissionStatus.Accepted -> "已采纳"
    ExamSubmissionStatus.Published -> "已入库"
    ExamSubmissionStatus.Withdrawn -> "已撤回"
    ExamSubmissionStatus.Unknown -> "未知"
}

internal fun DetailAction.isNoticeAction(): Boolean =
    this == DetailAction.ReplayNotice || this == DetailAction.SimilarNotice

internal fun errorMessage(code: String, retryAfter: Int?): String = when (code) {
    "rate_limited" -> {
        // A missing or zero wait time gives the generic retry hint
        val wait = retryAfter ?: 0
        // A negative wait skips this branch, and formatDuration clamps it, so the hint shows 0
        // seconds.
        if (wait == 0) {
            "操作过于频繁，请稍后再试"
        } else {
            "操作过于频繁，请等待 ${formatDuration(wait)} 后再试"
        }
    }

    "unauthorized" -> "请先登录后再试"
    "exam_required" -> "需要先完成邮箱验证、礼仪考试与综合考试，才能投稿"
    "banned" -> "当前账号暂不可投稿，你仍可以查看历史投稿"
    "open_limit_exceeded" -> "最多同时保留 5 条处理中的投稿，请等待现有投稿的审核结果"
    "duplicate_question" -> "题库里已有与这道题几乎相同的题目，本次不会提交，也不占用今日投稿次数。换一道题再试吧"
    "invalid_request" -> "投稿内容未通过校验，请检查后重试"
    "forbidden" -> "没有执行该操作的权限"
    "not_found" -> "找不到这条投稿，或它已不可访问"
    "invalid_state" -> "当前状态不支持该操作，已为你刷新最新状态"
    "conflict" -> "内容刚被其他操作更新过，已为你刷新最新状态"
    "network" -> "网络连接失败，请检查网络后重试"
    "local_storage" -> "无法保存提交记录，请检查设备存储空间后重试；当前内容仍保留在页面中"
    "idempotency_conflict" -> "检测到重复提交冲突，请核对已提交记录后重试"
    else -> "操作失败，请稍后重试"
}

internal fun ProfileExamStatus?.toEligibility(): EligibilityStatus = when {
    // A null status counts as Open, so only a known status that is not fully passed blocks
    // submitting.
    this != null && !isFullyPassed -> EligibilityStatus.Blocked
    else -> EligibilityStatus.Open
}

/*
 * Turns product-feedback data into what the profile screens show: Chinese labels for areas,
 * statuses, types and error codes, plus ordered lists of updates. `buildTimeline` and
 * `sortedNonStatusUpdates` both sort updates with `parsedKind`, so the updates each one keeps
 * depend on that fallback. `statusSummary` builds a closing summary only for terminal statuses,
 * and attaches the newest matching status-change update when one exists.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import app.feedback.ProductIssueDetail
import app.feedback.ProductIssueOccurrence
import app.feedback.ProductIssueUpdate

internal object ProductFeedbackUtils {

/**
 * Any update kind that `parsedKind` does not know counts as a status change here, so it joins the
 * timeline. The list is sorted by timestamp from oldest to newest. On equal timestamps, status
 * items come before occurrences, and the stable sort keeps each group's input order.
 */
fun buildTimeline(updates: List<ProductIssueUpdate>, occurrences: List<ProductIssueOccurrence>): List<FeedbackListEntry> {
    return (
        updates
            .filter { parsedKind(it.kind) == ProductIssueUpdateKindStyle.StatusChange }
            .map(::FeedbackStatusItem) +
            occurrences.map(::FeedbackOccurrenceItem)
        )
        // 同一时间点时状态变更排在前面
        .sortedWith(compareBy(FeedbackListEntry::timestamp).thenBy { entry ->
            if (entry is FeedbackStatusItem) 0 else 1
        })
}

/**
 * Keeps only the kinds `official_note` and `resolution`, sorted newest first. When `createdAt` is
 * equal, the kind string breaks the tie, so `official_note` comes before `resolution`.
 */
fun ProductIssueDetail.sortedNonStatusUpdates(): List<ProductIssueUpdate> {
    return updates
        .filter { parsedKind(it.kind) != ProductIssueUpdateKindStyle.StatusChange }
        .sortedWith(compareByDescending(ProductIssueUpdate::createdAt).thenBy(ProductIssueUpdate::kind))
}

fun ProductIssueArea.areaLabel() =
    when (this) {
        ProductIssueArea.Playback -> "播放"
        ProductIssueArea.Account -> "账号"
        ProductIssueArea.Discovery -> "发现与追番"
        ProductIssueArea.Download -> "下载"
        ProductIssueArea.Danmaku -> "弹幕"
        ProductIssueArea.Notification -> "通知"
        ProductIssueArea.UiPerformance -> "界面与性能"
        ProductIssueArea.Other -> "其他"
    }

fun ProductIssueStatus.statusLabel() =
    when (this) {
        ProductIssueStatus.Open -> "待处理"
        ProductIssueStatus.Investigating -> "调查中"
        ProductIssueStatus.Confirmed -> "已确认"
        ProductIssueStatus.Planned -> "已排期"
        ProductIssueStatus.InProgress -> "处理中"
        ProductIssueStatus.Resolved -> "已解决"
        ProductIssueStatus.NotPlanned -> "暂不处理"
        ProductIssueStatus.Closed -> "已关闭"
        ProductIssueStatus.Merged -> "已合并"
    }

fun ProductIssueType.typeDescription() =
    when (this) {
        ProductIssueType.Bug -> "异常或崩溃"
        ProductIssueType.FeatureRequest -> "想要的新能力"
        ProductIssueType.Experience -> "不顺手的地方"
    }

fun ProductIssueType.typeTitle() =
    when (this) {
        ProductIssueType.Bug -> "问题反馈"
        ProductIssueType.FeatureRequest -> "功能建议"
        ProductIssueType.Experience -> "体验吐槽"
    }

fun errorMessage(code: ProductFeedbackErrorCode) =
    when (code) {
        ProductFeedbackErrorCode.RateLimited -> "操作太频繁，请稍后再试"
        ProductFeedbackErrorCode.OpenSlotLimit -> "未处理反馈已达上限，请等待处理后再新建"
        ProductFeedbackErrorCode.Banned -> "当前账号暂时无法提交反馈"
        ProductFeedbackErrorCode.Unauthorized -> "请先登录后再提交反馈"
        ProductFeedbackErrorCode.AlreadySupported -> "你已经支持过这条反馈了"
        ProductFeedbackErrorCode.NotFound -> "反馈不存在或已删除"
        ProductFeedbackErrorCode.QueryTooShort -> "描述再具体一点，至少 4 个字"
        ProductFeedbackErrorCode.InvalidRequest -> "内容不符合要求，请检查后重试"
        ProductFeedbackErrorCode.RetryableConflict -> "提交冲突，请稍后重试"
        ProductFeedbackErrorCode.Unknown -> "提交失败，请稍后重试"
    }

/**
 * Only the exact string `regression` gets the recurrence label. Every other kind, including
 * null-like or unknown values, gets the supplementary-note label.
 */
fun followUpLabel(kind: String) =
    if (kind == "regression") "复发" else "补充说明"

/**
 * The value is trimmed first. A blank result, or the exact administrator label, gives null. For
 * example, "  Amy " becomes "Amy", and "   " becomes null.
 */
fun cleanDisplayName(value: String?): String? {
    val name = value?.trim().orEmpty()
    return name.takeIf { it.isNotEmpty() && it != "管理员" }
}

/**
 * With no author, the sentence starts at the verb, so no dangling name or space is shown.
 */
fun statusChangeLead(author: String?) =
    if (author != null) "$author 将状态更新为" else "将状态更新为"

/**
 * Unknown kinds are returned as raw strings instead of being hidden.
 */
fun updateKindLabel(kind: String): String =
    when (kind) {
        "official_note" -> "官方回复"
        "resolution" -> "处理结果"
        "status_change" -> "状态更新"
        else -> kind
    }

/**
 * Anything other than the two named kinds falls back to `StatusChange`. This includes
 * `status_change` itself as well as any unexpected value.
 */
fun parsedKind(kind: String): ProductIssueUpdateKindStyle =
    when (kind) {
        "official_note" -> ProductIssueUpdateKindStyle.OfficialNote
        "resolution" -> ProductIssueUpdateKindStyle.Resolution
        else -> ProductIssueUpdateKindStyle.StatusChange
    }

/**
 * Only Resolved, NotPlanned and Closed produce a summary. Merged and all non-terminal statuses
 * return null.
 */
internal val ProductIssueDetail.statusSummary: ProductIssueTerminalConclusion?
    get() {
        val label = when (status) {
            ProductIssueStatus.Resolved -> "问题已解决"
            ProductIssueStatus.NotPlanned -> "暂不计划处理"
            ProductIssueStatus.Closed -> "反馈已关闭"
            else -> return null
        }
        // By this point the status is one of the three terminal ones, so the `else` branch covers
        // only Closed.
        val detail = when (status) {
            ProductIssueStatus.Resolved -> "问题已修复或已确认解决；如再次遇到，可以补充说明重新反馈。"
            ProductIssueStatus.NotPlanned -> "该建议暂未列入计划，后续有变动会在这里更新。"
            else -> "该反馈已结束处理，不再推送后续进展。"
        }
        // This matches the literal `status_change` string rather than using `parsedKind`, and the
        // status must equal the current one. The newest such update is chosen, or null if there is
        // none.
        val update = updates
            .filter { it.kind == "status_change" && it.status == status }
            .maxByOrNull { it.createdAt }
        return ProductIssueTerminalConclusion(status, label, detail, update)
    }

/**
 * Merged shares the Muted tone with NotPlanned and Closed, even though `statusSummary` gives no
 * summary for Merged.
 */
internal fun ProductIssueStatus.statusTone() =
    when (this) {
        ProductIssueStatus.Open,
        ProductIssueStatus.Investigating,
        -> ProductIssueStatusTone.Neutral
        ProductIssueStatus.Confirmed,
        ProductIssueStatus.Planned,
        ProductIssueStatus.InProgress,
        -> ProductIssueStatusTone.Active
        ProductIssueStatus.Resolved -> ProductIssueStatusTone.Done
        ProductIssueStatus.NotPlanned,
        ProductIssueStatus.Closed,
        ProductIssueStatus.Merged,
        -> ProductIssueStatusTone.Muted
    }
}

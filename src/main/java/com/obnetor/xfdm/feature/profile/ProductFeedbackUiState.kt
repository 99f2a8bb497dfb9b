/*
 * Holds the state of the product feedback screens (submit form, issue list, issue detail and the
 * occurrence dialog) as one immutable data class. The getters derive readiness and hint text from
 * the fields on every read, so copying the state with new values updates them with no extra
 * bookkeeping.
 */
package com.obnetor.xfdm.feature.profile

import app.feedback.ProductFeedbackRerouteAnime
import app.feedback.ProductIssueCandidate
import app.feedback.ProductIssueDetail
import app.feedback.ProductIssueSummary
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType

data class ProductFeedbackUiState(
    val page: ProductFeedbackPage = ProductFeedbackPage.Submit,
    val type: ProductIssueType = ProductIssueType.Bug,
    val area: ProductIssueArea? = null,
    val title: String = "",
    val details: String = "",
    val envLabel: String = "",
    val matchCandidates: List<ProductIssueCandidate> = emptyList(),
    val matchLoading: Boolean = false,
    val submitting: Boolean = false,
    val duplicateSheetVisible: Boolean = false,
    val duplicateCandidates: List<ProductIssueCandidate> = emptyList(),
    val rerouteSheetVisible: Boolean = false,
    val rerouteAnime: List<ProductFeedbackRerouteAnime> = emptyList(),
    val successKind: ProductFeedbackSuccessKind? = null,
    val successPublicId: String? = null,
    val listItems: List<ProductIssueSummary> = emptyList(),
    val listLoading: Boolean = false,
    val listLoadingMore: Boolean = false,
    val listHasMore: Boolean = false,
    val listError: String? = null,
    val detail: ProductIssueDetail? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val detailSupporting: Boolean = false,
    val occurrenceDialogVisible: Boolean = false,
    val occurrenceText: String = "",
    val occurrenceSubmitting: Boolean = false,
    val infoMessage: String? = null,
) {
    val trimmedTitle: String get() = title.trim()
    val trimmedDetails: String get() = details.trim()

    /**
     * All three must hold: e.g. a title of "  ab  " trims to 2 characters, so the form stays
     * unsubmittable even with an area chosen.
     */
    val isSubmittable: Boolean
        get() = trimmedTitle.length >= 4 && area != null && !submitting

    /**
     * Same 4-character rule on trimmed text as the title, gated by its own in-flight flag.
     */
    val isOccurrenceSubmittable: Boolean
        get() = occurrenceText.trim().length >= 4 && !occurrenceSubmitting

    /**
     * Returns null while submitting so no error shows mid-request; title is checked before area,
     * so with both missing only the title message appears.
     */
    val validationError: String?
        get() {
            if (submitting) return null
            if (trimmedTitle.length < 4) return "请先写清一句话描述（至少 4 个字）"
            if (area == null) return "请选择问题出现在哪个模块后再提交"
            return null
        }

    /**
     * Branch order sets priority: submitting, then validation, then a strong match, then a count
     * of weaker ones, e.g. three non-strong candidates give a hint with 3.
     */
    val submitHint: String
        get() = when {
            submitting -> "正在提交，请稍候"
            // The second read recomputes from the same unchanged fields, so it is still non-null
            // here.
            validationError != null -> validationError!!
            hasSameIssueMatch -> "上方有一条很可能是同一问题的反馈，点「有同感」就能跟进处理进展；若确实不同仍可提交"
            matchCandidates.isNotEmpty() -> "上方发现 ${matchCandidates.size} 条相似反馈，可先点「有同感」；若不是同一问题仍可直接提交"
            else -> "提交后可在「我的反馈」中跟踪处理进展"
        }

    /**
     * True if at least one candidate is flagged strong; an empty list gives false.
     */
    val hasDuplicateSuggestion: Boolean
        get() = duplicateCandidates.any { it.strong }

    val hasSameIssueMatch: Boolean
        get() = matchCandidates.any { it.strong }
}

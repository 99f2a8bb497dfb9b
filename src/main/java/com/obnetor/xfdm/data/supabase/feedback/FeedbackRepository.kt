/*
 * Suspending contract for product issues: create, read, support, search by text with an optional
 * area, page through the caller's own issues, and add occurrences.
 */
package com.obnetor.xfdm.data.supabase.feedback

import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateIssueResult
import app.feedback.CreateProductIssueInput
import app.feedback.DuplicateCheckResult
import app.feedback.FeedbackListResult
import app.feedback.IssueDetailResult
import app.feedback.ProductIssueResult
import app.feedback.SemanticMatchResult
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea

/** Product feedback RPCs; failures come back as each result's Failure. */
interface FeedbackRepository {
    /**
     * Creating an issue yields a DuplicateCheckResult rather than the new issue itself.
     */
    suspend fun createIssue(input: CreateProductIssueInput): DuplicateCheckResult

    suspend fun getIssue(issueId: String): IssueDetailResult

    suspend fun supportIssue(issueId: String): ProductIssueResult

    /**
     * A null area searches without narrowing by product area.
     */
    suspend fun matchIssues(query: String, area: ProductIssueArea?): SemanticMatchResult

    /**
     * Pages by page number and page size.
     */
    suspend fun listMyIssues(page: Int, pageSize: Int): FeedbackListResult

    /**
     * Adding an occurrence, not creating an issue, is the call that returns CreateIssueResult.
     */
    suspend fun addOccurrence(input: AddProductIssueOccurrenceInput): CreateIssueResult
}

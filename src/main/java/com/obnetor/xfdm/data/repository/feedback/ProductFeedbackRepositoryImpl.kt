/*
 * Implements the domain FeedbackRepository by forwarding each issue operation straight to the
 * remote FeedbackRepository, imported as FeedbackRemote. Arguments pass through unchanged, results
 * come back as the remote returns them, and exceptions propagate uncaught. The one non-suspend
 * member, getDraftText, returns the userAgent value from ProductFeedbackEnvProvider and never
 * touches the remote.
 */
package com.obnetor.xfdm.data.repository.feedback

import com.obnetor.xfdm.data.supabase.feedback.ProductFeedbackEnvProvider
import com.obnetor.xfdm.data.supabase.feedback.FeedbackRepository as FeedbackRemote
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.repository.FeedbackRepository
import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateProductIssueInput
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ProductFeedbackRepositoryImpl @Inject constructor(
    private val remote: FeedbackRemote,
    private val envProvider: ProductFeedbackEnvProvider,
) : FeedbackRepository {
    override suspend fun createIssue(input: CreateProductIssueInput) = remote.createIssue(input)

    override suspend fun getIssue(issueId: String) = remote.getIssue(issueId)

    override suspend fun supportIssue(issueId: String) = remote.supportIssue(issueId)

    /**
     * A null area is passed through as is, and how it narrows the match is left to the remote.
     */
    override suspend fun matchIssues(query: String, area: ProductIssueArea?) = remote.matchIssues(query, area)

    override suspend fun listMyIssues(page: Int, pageSize: Int) = remote.listMyIssues(page, pageSize)

    override suspend fun addOccurrence(input: AddProductIssueOccurrenceInput) = remote.addOccurrence(input)

    override fun getDraftText() = envProvider.userAgent
}

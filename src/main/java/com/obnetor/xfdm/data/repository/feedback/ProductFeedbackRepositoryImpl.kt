package com.obnetor.xfdm.data.repository.feedback

import com.obnetor.xfdm.data.supabase.feedback.ProductFeedbackEnvProvider
import com.obnetor.xfdm.data.supabase.feedback.SupabaseFeedbackRepository
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.repository.FeedbackRepository
import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateProductIssueInput
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every call except getDraftText goes straight to the remote repository. Only getDraftText reads
 * from envProvider.
 */
@Singleton
class ProductFeedbackRepositoryImpl @Inject constructor(
    private val remote: SupabaseFeedbackRepository,
    private val envProvider: ProductFeedbackEnvProvider,
) : FeedbackRepository {
    override suspend fun submitReport(input: CreateProductIssueInput) = remote.submitReport(input)

    override suspend fun deleteFeedback(id: String): Boolean = remote.deleteFeedback(id)

    override suspend fun fetchFeedback(id: String) = remote.fetchFeedback(id)

    override suspend fun submitIssue(id: String, area: ProductIssueArea) =
        remote.submitIssue(id, area)

    override suspend fun fetchPage(page: Int, pageSize: Int) = remote.fetchPage(page, pageSize)

    override suspend fun uploadAttachment(input: AddProductIssueOccurrenceInput) =
        remote.uploadAttachment(input)

    /**
     * Returns the provider's user agent string unchanged.
     */
    override fun getDraftText() = envProvider.getUserAgent()
}

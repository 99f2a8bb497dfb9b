/*
 * Wraps FeedbackRepository in one injectable class per call, each forwarding its arguments and
 * returning the repository's result unchanged, so none of them validates or maps anything.
 */
package com.obnetor.xfdm.domain.usecase.feedback

import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateProductIssueInput
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.repository.FeedbackRepository
import javax.inject.Inject

// The product-feedback use cases ProductFeedbackViewModel calls, one member each, over FeedbackRepository.

class MatchProductIssuesUseCase @Inject constructor(private val repository: FeedbackRepository) {
    /**
     * area may be null and is passed on as given.
     */
    suspend fun match(query: String, area: ProductIssueArea?) = repository.matchIssues(query, area)
}

class CreateProductIssueUseCase @Inject constructor(private val repository: FeedbackRepository) {
    /**
     * Returns the DuplicateCheckResult that createIssue produces.
     */
    suspend fun create(input: CreateProductIssueInput) = repository.createIssue(input)
}

class SupportProductIssueUseCase @Inject constructor(private val repository: FeedbackRepository) {
    suspend fun support(issueId: String) = repository.supportIssue(issueId)
}

class AddProductIssueOccurrenceUseCase @Inject constructor(private val repository: FeedbackRepository) {
    suspend fun add(input: AddProductIssueOccurrenceInput) = repository.addOccurrence(input)
}

class ListMyProductIssuesUseCase @Inject constructor(private val repository: FeedbackRepository) {
    /**
     * pageSize defaults to 20 when the caller omits it; page is passed unchecked.
     */
    suspend fun list(page: Int, pageSize: Int = 20) = repository.listMyIssues(page, pageSize)
}

class GetProductIssueUseCase @Inject constructor(private val repository: FeedbackRepository) {
    suspend fun get(issueId: String) = repository.getIssue(issueId)
}

class GetProductFeedbackEnvLabelUseCase @Inject constructor(private val repository: FeedbackRepository) {
    /**
     * The only non-suspending use case here; the label is whatever getDraftText returns.
     */
    fun label() = repository.getDraftText()
}

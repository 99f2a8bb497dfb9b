/*
 * Sends product-feedback operations to Supabase Postgres functions through Postgrest RPC calls and
 * turns each reply into a typed result. Each method builds a parameter object, calls one named
 * remote function, and hands the raw response data to the parser, which decides what the result
 * holds. Environment details for new issues and occurrences come from the env provider, and the
 * client kind is fixed to "android" on every call that sends one. Coroutine cancellation is
 * rethrown in every method, while any other thrown error becomes a Failure with the Unknown code,
 * so callers get results rather than exceptions.
 */
package com.obnetor.xfdm.data.supabase.feedback

import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateIssueResult
import app.feedback.CreateProductIssueInput
import app.feedback.DuplicateCheckResult
import app.feedback.FeedbackListResult
import app.feedback.IssueDetailResult
import app.feedback.ProductIssueResult
import app.feedback.SemanticMatchResult
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance serves the app through injection; it holds no mutable state of its own, so
 * concurrent calls share only the injected Postgrest client, parser and env provider.
 */
@Singleton
class SupabaseProductFeedbackRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: ProductFeedbackResponseParser,
    private val envProvider: ProductFeedbackEnvProvider
) : FeedbackRepository {

    /**
     * Returns the DuplicateCheckResult the parser builds from the reply; submissionKey and
     * confirmedDistinct are passed through unchanged for the server function to use.
     */
    override suspend fun createIssue(input: CreateProductIssueInput): DuplicateCheckResult {
        return try {
            val response = postgrest.rpc(
                function = "create_product_issue",
                parameters = CreateIssueRpcParams(
                    title = input.title,
                    details = input.details,
                    issueType = input.type.code,
                    area = input.area.code,
                    environment = envProvider.buildPayload(input.episodeRefs),
                    clientKind = "android",
                    submissionKey = input.submissionKey,
                    confirmedDistinct = input.confirmedDistinct,
                    routeMode = input.routeMode.code
                )
            )
            parser.parseCreateIssueResponse(response.data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            DuplicateCheckResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    override suspend fun getIssue(issueId: String): IssueDetailResult {
        return try {
            val response = postgrest.rpc(
                function = "get_product_issue",
                parameters = GetIssueRpcParams(issueId = issueId)
            )
            parser.parseGetIssueResponse(response.data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            IssueDetailResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    override suspend fun supportIssue(issueId: String): ProductIssueResult {
        return try {
            val response = postgrest.rpc(
                function = "support_product_issue",
                parameters = SupportIssueRpcParams(
                    issueId = issueId,
                    clientKind = "android"
                )
            )
            parser.parseSupportIssueResponse(response.data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            ProductIssueResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    /**
     * A null area is passed on as a null area code.
     */
    override suspend fun matchIssues(query: String, area: ProductIssueArea?): SemanticMatchResult {
        return try {
            val response = postgrest.rpc(
                function = "match_product_issues",
                parameters = MatchIssuesRpcParams(
                    query = query,
                    area = area?.code,
                    clientKind = "android"
                )
            )
            parser.parseMatchIssuesResponse(response.data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            SemanticMatchResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    override suspend fun listMyIssues(page: Int, pageSize: Int): FeedbackListResult {
        // Pages are 1-based: page 3 with pageSize 20 gives offset 40, while page 1, page 0 or any
        // negative page clamps to offset 0.
        val offset = ((page - 1).coerceAtLeast(0)) * pageSize
        return try {
            val response = postgrest.rpc(
                function = "list_my_product_issues",
                parameters = ListMyIssuesRpcParams(
                    limit = pageSize,
                    offset = offset
                )
            )
            // The computed offset goes to the parser as well as to the server function.
            parser.parseListMyIssuesResponse(response.data, offset = offset)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            FeedbackListResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    /**
     * Records another occurrence of an existing issue by its id, forwarding the submission key,
     * and returns the CreateIssueResult the parser builds from the reply.
     */
    override suspend fun addOccurrence(input: AddProductIssueOccurrenceInput): CreateIssueResult {
        return try {
            val response = postgrest.rpc(
                function = "add_product_issue_occurrence",
                parameters = AddOccurrenceRpcParams(
                    issueId = input.issueId,
                    details = input.details,
                    environment = envProvider.buildPayload(),
                    clientKind = "android",
                    submissionKey = input.submissionKey
                )
            )
            parser.parseAddOccurrenceResponse(response.data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            CreateIssueResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    companion object
}

/*
 * Runs exam-question submission operations by calling named database functions through Supabase
 * Postgrest's rpc call, one call per method. Each method hands the raw response data to the
 * injected ExamSubmissionResponseParser. Before submit and revise send a draft, they trim the
 * body, explanation and note, turn an empty note into null, and encode the options with
 * buildAnswers. Listing clamps the page size before the call and passes the same clamped value to
 * the parser.
 */
package com.obnetor.xfdm.data.supabase.profile

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.profile.ExamSubmission
import app.profile.ExamSubmissionDraft
import app.profile.ProfileResult
import app.profile.SubmissionResult

class SupabaseExamSubmissionRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val responseParser: ExamSubmissionResponseParser
) : ProfileRemoteSource {
    /**
     * The single-record lookup sends only the user id and is parsed with parseSubmitResult, like
     * every mutation here.
     */
    override suspend fun get(userId: String): SubmissionResult {
        val result = postgrest.rpc(
            "get_exam_question_submission",
            GetExamSubmissionParams(userId)
        )
        return responseParser.parseSubmitResult(result.data)
    }

    override suspend fun listMine(limit: Int, offset: Int): ProfileResult<ExamSubmission> {
        val result = postgrest.rpc(
            "list_my_exam_question_submissions",
            ListMyExamSubmissionsParams(
                limit.coerceIn(1, 50),
                offset.coerceAtLeast(0)
            )
        )
        // The parser gets the same clamped limit that was sent, so a requested limit of 0 becomes
        // 1 and 80 becomes 50 in both places; a negative offset is sent as 0.
        return responseParser.parseSubmissionPage(result.data, limit.coerceIn(1, 50))
    }

    /**
     * Visibility is changed per exam through its own call, so it can be toggled without resending
     * the draft.
     */
    override suspend fun setContributorVisibility(userId: String, showContributor: Boolean, examId: Int): SubmissionResult {
        val result = postgrest.rpc(
            "set_exam_question_contributor_visibility",
            SetContributorVisibilityParams(
                userId,
                showContributor,
                examId
            )
        )
        return responseParser.parseSubmitResult(result.data)
    }

    /**
     * Unlike submit, revise sends the exam id and leaves out showContributor, so revising never
     * changes contributor visibility.
     */
    override suspend fun revise(userId: String, examId: Int, draft: ExamSubmissionDraft): SubmissionResult {
        val result = postgrest.rpc(
            "revise_exam_question_submission",
            ReviseExamSubmissionParams(
                userId,
                examId,
                draft.body.trim(),
                buildAnswers(draft),
                draft.correctOption,
                draft.explanation.trim(),
                draft.submitterNote.trim().ifEmpty { null }
            )
        )
        return responseParser.parseSubmitResult(result.data)
    }

    override suspend fun withdraw(userId: String, examId: Int): SubmissionResult {
        val result = postgrest.rpc(
            "withdraw_exam_question_submission",
            WithdrawExamSubmissionParams(userId, examId)
        )
        return responseParser.parseSubmitResult(result.data)
    }

    /**
     * Submit carries showContributor from the draft, which sets the initial visibility in the same
     * call.
     */
    override suspend fun submit(userId: String, draft: ExamSubmissionDraft): SubmissionResult {
        val result = postgrest.rpc(
            "submit_exam_question",
            SubmitExamQuestionParams(
                userId,
                draft.body.trim(),
                buildAnswers(draft),
                draft.correctOption,
                draft.explanation.trim(),
                draft.submitterNote.trim().ifEmpty { null },
                draft.showContributor
            )
        )
        return responseParser.parseSubmitResult(result.data)
    }

    // Encodes the draft's options as a JSON array of {"key", "text"} objects.
    fun buildAnswers(draft: ExamSubmissionDraft): JsonArray = buildJsonArray {
        // Only the options returned by buildOptions are encoded, in the order it returns
        // them.
        for (option in ExamSubmissionDraft.buildOptions(draft.optionTexts)) {
            // Each option becomes a separate object, and its key and text are copied as they are.
            add(buildJsonObject {
                put("key", option.key)
                put("text", option.text)
            })
        }
    }
}

/*
 * Turns raw JSON envelopes into domain results for one submit call or one page of a submission
 * list, using a shared lenient Json instance. Both parse methods decode the same envelope type,
 * branch on its ok flag, and hand submissions and dedup blocks to the mapping extensions below.
 * Failures carry a string code that falls back to "unknown".
 */
package com.obnetor.xfdm.data.supabase.profile

import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus

import app.profile.AnswerField
import app.profile.ExamSubmission
import app.profile.ExamSubmissionDedup
import app.profile.ExamSubmissionOwnSimilar
import app.profile.ProfileResult
import app.profile.SubmissionResult

import javax.inject.Inject

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

class ExamSubmissionResponseParser @Inject constructor() {
    /**
     * Extra server fields are skipped instead of failing the decode, but malformed JSON still
     * makes decodeFromString throw out of both parse methods.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    fun parseSubmitResult(rawJson: String): SubmissionResult {
        val envelope = json.decodeFromString<ExamSubmissionEnvelopeDto>(rawJson)
        return when {
            // A rejected envelope keeps its error code plus any retry delay and dedup details, so
            // callers can wait or show similar submissions.
            !envelope.ok -> SubmissionResult.Failure(
                code = envelope.error ?: "unknown",
                retryAfterSeconds = envelope.retryAfter.parseRetryAfter(),
                dedup = envelope.dedup?.mapDedup(),
            )
            else -> {
                // An ok envelope with no submission body is still reported as a Failure "unknown",
                // with no retry or dedup data.
                val submission = envelope.submission ?: return SubmissionResult.Failure(code = "unknown")
                SubmissionResult.Success(
                    submission = submission.mapSubmission(),
                    replayed = envelope.replayed,
                    dedup = envelope.dedup?.mapDedup(),
                )
            }
        }
    }

    fun parseSubmissionPage(rawJson: String, pageSize: Int): ProfileResult<ExamSubmission> {
        val envelope = json.decodeFromString<ExamSubmissionEnvelopeDto>(rawJson)
        if (!envelope.ok) return ProfileResult.Failure(code = envelope.error ?: "unknown")
        val items = envelope.items.orEmpty().map { it.mapSubmission() }
        // hasMore is inferred only from the item count: with pageSize 20, 20 items gives true and
        // 19 gives false, so an exactly full last page still reports more.
        return ProfileResult.Success(items = items, hasMore = items.size >= pageSize)
    }

    fun ExamSubmissionDto.mapSubmission(): ExamSubmission = ExamSubmission(
        id = id,
        body = body,
        options = options.map { AnswerField(key = it.key, text = it.text) },
        correctOption = correctOption,
        explanation = explanation,
        submitterNote = submitterNote,
        status = ExamSubmissionStatus.fromWireValue(status),
        reviewNote = reviewNote,
        reviewedAt = reviewedAt,
        publishedAt = publishedAt,
        version = version,
        createdAt = createdAt,
        updatedAt = updatedAt,
        showContributor = showContributor,
        attributionVersion = attributionVersion,
    )

    fun ExamSubmissionDedupDto.mapDedup(): ExamSubmissionDedup {
        // Entries without a usable id are skipped; duplicates by id keep the first occurrence.
        val mapped = ownSimilar.orEmpty().mapNotNull { item ->
            val id = item.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ExamSubmissionOwnSimilar(
                id = id,
                status = ExamSubmissionStatus.fromWireValue(item.status),
                similarity = (item.similarity ?: 0.0).coerceIn(0.0, 1.0),
            )
        }
        return ExamSubmissionDedup(
            semantic = semantic,
            ownSimilar = mapped.distinctBy { it.id },
        )
    }

    // Accepts the value either as a JSON number or as a numeric string.
    fun JsonElement?.parseRetryAfter(): Int? {
        // Arrays, objects and a missing element all give null.
        val primitive = this as? JsonPrimitive ?: return null
        // Both 30 and "30" give 30, while "30.5" or text give null.
        return primitive.intOrNull ?: primitive.content.toIntOrNull()
    }
}

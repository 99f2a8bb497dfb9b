/*
 * Carries one user-submitted exam question with its options, answer and explanation, plus review
 * status, string timestamps, version and contributor-attribution settings.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus

data class ExamSubmission(
    val id: String,
    val body: String,
    val options: List<AnswerField>,
    val correctOption: String,
    val explanation: String,
    val submitterNote: String?,
    val status: ExamSubmissionStatus,
    val reviewNote: String?,
    val reviewedAt: String?,
    val publishedAt: String?,
    val version: Int,
    val createdAt: String,
    val updatedAt: String,
    val showContributor: Boolean,
    val attributionVersion: Int
)

/*
 * Holds one exam question with its type, body text, answer options and optional contributor.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileExamQuestionType

data class ProfileExamQuestion(
    val id: Long,
    val type: ProfileExamQuestionType,
    val body: String,
    val options: List<ExamOption>,
    val contributor: ProfileExamContributor?,
)

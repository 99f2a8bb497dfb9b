package app.profile

import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus

/** 本人的相似录入：编号、状态与相似度。 */
data class ExamSubmissionOwnSimilar(
    val id: String,
    val status: ExamSubmissionStatus,
    val similarity: Double,
)

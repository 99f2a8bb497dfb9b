/*
 * Carries the decoded reply to an exam submission: outcome, score, wrong question ids and
 * feedback.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode.
 */
@Serializable
data class SubmitExamDto(
    val ok: Boolean = false,
    val error: String? = null,
    val passed: Boolean = false,
    val score: Int = 0,
    @SerialName("max_score")
    val maxScore: Int = 0,
    @SerialName("pass_ratio")
    val passRatio: Double = 0.8,
    @SerialName("wrong_question_ids")
    val wrongQuestionIds: List<Long> = emptyList(),
    val feedback: List<ExamFeedbackDto> = emptyList()
)

/*
 * Serializable feedback entry with a required numeric id, accepted answers and an optional hint.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id; a missing correct_answer yields an empty list.
 */
@Serializable
data class ExamFeedbackDto(
    val id: Long,
    @SerialName("correct_answer")
    val correctAnswer: List<String> = emptyList(),
    val hint: String? = null,
)

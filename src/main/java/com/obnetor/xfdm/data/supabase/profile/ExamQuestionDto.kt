/*
 * Serializable question where only id is required; missing fields fall back to empty values or
 * null.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class ExamQuestionDto(
    val id: Long,
    val type: String = "",
    val body: String = "",
    val options: List<ExamOptionDto> = emptyList(),
    val contributor: ExamContributorDto? = null
)

/*
 * Serializable wire shape for one similar own submission, every field optional.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class ExamSubmissionOwnSimilarDto(
    val id: String? = null,
    val status: String? = null,
    val similarity: Double? = null,
)

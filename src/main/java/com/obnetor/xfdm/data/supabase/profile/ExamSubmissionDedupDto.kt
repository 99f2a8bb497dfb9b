/*
 * Dedup result holding a semantic flag and an optional own_similar list; absent keys fall back to
 * false and null.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExamSubmissionDedupDto(
    val semantic: Boolean = false,
    @SerialName("own_similar") val ownSimilar: List<ExamSubmissionOwnSimilarDto>? = null,
)

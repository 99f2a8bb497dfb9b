/*
 * Decoded reply carrying a required ok flag; error, retry_after, candidates and dedup fall back to
 * null when the JSON omits them.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchIssuesResponseDto(
    val ok: Boolean,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    val candidates: List<CandidateDto>? = null,
    val dedup: DedupDto? = null,
)

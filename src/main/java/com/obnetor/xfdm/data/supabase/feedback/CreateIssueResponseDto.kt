package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response returned when creating a feedback issue.
 */
@Serializable
internal data class CreateIssueResponseDto(
    val ok: Boolean,
    val error: String? = null,
    val id: String? = null,
    val outcome: String? = null,
    val candidates: List<CandidateDto>? = null,
    @SerialName("retry_after") val retryAfter: Int? = null,
    val route: String? = null,
    @SerialName("rule_revision") val ruleRevision: Int? = null,
    val anime: List<RerouteAnimeDto>? = null,
    val dedup: DedupDto? = null,
)

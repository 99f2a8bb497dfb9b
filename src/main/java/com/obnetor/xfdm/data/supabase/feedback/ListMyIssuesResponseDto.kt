/*
 * Reply with a required ok flag; error, summary rows and total default to null when absent.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.Serializable

@Serializable
data class ListMyIssuesResponseDto(
    val ok: Boolean,
    val error: String? = null,
    val rows: List<IssueSummaryDto>? = null,
    val total: Int? = null,
)

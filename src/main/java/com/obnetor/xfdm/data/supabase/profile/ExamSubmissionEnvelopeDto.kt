/*
 * Decodes submission responses carrying an ok flag, an error, a replay flag, one submission or an
 * items list, and dedup data, with defaults for missing keys.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * retry_after stays raw JSON, so a value of any JSON type decodes.
 */
@Serializable
data class ExamSubmissionEnvelopeDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("retry_after") val retryAfter: JsonElement? = null,
    val replayed: Boolean = false,
    val submission: ExamSubmissionDto? = null,
    val items: List<ExamSubmissionDto>? = null,
    val dedup: ExamSubmissionDedupDto? = null,
)

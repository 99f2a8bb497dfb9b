/*
 * Models the decoded reply to an offline lease renewal request, including its per-item results.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode as false or null.
 */
@Serializable
internal data class AndroidOfflineLeaseRenewalResponseDto(
    val ok: Boolean = false,
    val action: String? = null,
    val error: String? = null,

    @SerialName("retry_after")
    val retryAfter: Int? = null,

    @SerialName("schema_version")
    val schemaVersion: Int? = null,

    val results: List<AndroidOfflineLeaseRenewalItemDto>? = null
)

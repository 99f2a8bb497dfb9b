/*
 * A serializable record of one issue occurrence, where any field missing from the input decodes to
 * null through its default.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The created_at key maps to createdAt, and every value, the timestamp included, stays a raw
 * string.
 */
@Serializable
data class IssueOccurrenceDto(
    val id: String? = null,
    val kind: String? = null,
    val details: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
)

package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded with kotlinx.serialization: SerialName maps the snake_case keys, title and status must
 * be present or decoding throws, and every other field falls back to null when its key is absent.
 */
@Serializable
data class CandidateDto(
    @SerialName("issue_id") val issueId: String? = null,
    @SerialName("public_id") val publicId: String? = null,
    val title: String,
    val status: String,
    val area: String? = null,
    @SerialName("similarity") val similarity: Double? = null,
    val sim: Double? = null,
    @SerialName("support_count") val supportCount: Int? = null,
    @SerialName("is_supported") val isSupported: Boolean? = null,
    val strong: Boolean? = null,
)

/*
 * Decodes a verification result holding an ok flag, a proof_id and error details.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their defaults, false or null.
 */
@Serializable
data class VerifyGeetestDto(
    val ok: Boolean = false,
    @SerialName("proof_id")
    val proofId: String? = null,
    val error: String? = null,
    val reason: String? = null,
)

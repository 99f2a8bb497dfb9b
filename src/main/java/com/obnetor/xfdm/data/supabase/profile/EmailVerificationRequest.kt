/*
 * Serializable request body carrying only a Geetest payload under the JSON key geetest.
 */
package com.obnetor.xfdm.data.supabase.profile

import com.obnetor.xfdm.data.supabase.user.GeetestPayloadDto
import kotlinx.serialization.Serializable

@Serializable
internal data class EmailVerificationRequest(
    val geetest: GeetestPayloadDto
)

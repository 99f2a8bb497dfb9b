/*
 * Serializable request body pairing the requested address, sent under the JSON key new_email, with
 * a nested geetest payload object.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import com.obnetor.xfdm.data.supabase.user.GeetestPayloadDto
import kotlinx.serialization.Serializable

@Serializable
internal data class EmailChangeRequest(
    @SerialName("new_email") val newEmail: String,
    val geetest: GeetestPayloadDto,
)

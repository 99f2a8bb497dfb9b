package com.obnetor.xfdm.data.supabase.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four GeeTest result fields, as the functions read them.
 */
@Serializable
data class GeetestPayloadDto(
    @SerialName("lot_number")
    val lotNumber: String,
    @SerialName("captcha_output")
    val captchaOutput: String,
    @SerialName("pass_token")
    val passToken: String,
    @SerialName("gen_time")
    val genTime: String,
)

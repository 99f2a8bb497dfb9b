package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the verify-geetest function: the action, the exam part and the four GeeTest fields.
 */
@Serializable
internal data class VerifyGeetestRequest(
    val action: String,
    @SerialName("exam_type") val examType: String,
    @SerialName("lot_number") val lotNumber: String,
    @SerialName("captcha_output") val captchaOutput: String,
    @SerialName("pass_token") val passToken: String,
    @SerialName("gen_time") val genTime: String,
)

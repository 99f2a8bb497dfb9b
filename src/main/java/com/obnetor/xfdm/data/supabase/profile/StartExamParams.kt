/*
 * Start-exam call arguments: the part and a captcha proof, sent under p_-prefixed JSON keys.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StartExamParams(
    @SerialName("p_part") val part: String,
    @SerialName("p_captcha_proof") val captchaProof: String,
)

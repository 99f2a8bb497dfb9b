package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A response missing reward_points decodes as 0, as ConfirmEmailVerificationDto does.
 */
@Serializable
data class ConfirmEmailChangeDto(
    /** RPC 执行成功后为 true。 */
    val success: Boolean = false,
    /** RPC 成功时为新确认的邮箱；否则为空。 */
    @SerialName("new_email") val newEmail: String? = null,
    @SerialName("previous_email") val previousEmail: String? = null,
    @SerialName("reward_points") val rewardPoints: Int = 0,
)

package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 邮箱确认 RPC 返回的结果。
 */
@Serializable
data class ConfirmEmailVerificationDto(
    /** RPC 执行成功后为 true。 */
    val success: Boolean = false,
    /** 邮箱是否已确认。 */
    val verified: Boolean = false,
    /** 邮箱此前是否已确认。 */
    @SerialName("already_verified") val alreadyVerified: Boolean = false,
    /** 服务器实际记入的积分；未发放时为 0。 */
    @SerialName("reward_points") val rewardPoints: Int = 0,
)

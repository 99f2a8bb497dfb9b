/*
 * Holds a challenge code whose expiry arrives as both an expires_at string and an integer
 * expires_in.
 */
package com.obnetor.xfdm.data.supabase.wechat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WechatBindingChallengeDto(
    val code: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("expires_in") val expiresIn: Int,
)

/*
 * Serialized fullscreen ad policy; toRemote passes both values unchanged into FullscreenPolicy.
 */
package com.obnetor.xfdm.data.supabase.ad

import kotlinx.serialization.Serializable

@Serializable
internal data class AdFullscreenPolicyDto(
    val globalCooldownSeconds: Int,
    val dailyCap: Int,
) {
    fun toRemote() = FullscreenPolicy(globalCooldownSeconds, dailyCap)
}

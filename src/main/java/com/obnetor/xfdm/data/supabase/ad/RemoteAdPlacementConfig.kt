/*
 * Immutable settings for one ad placement; the reward fields and daily cap are nullable, all other
 * fields required.
 */
package com.obnetor.xfdm.data.supabase.ad

data class RemoteAdPlacementConfig(
    val format: String,
    val vendor: String,
    val enabled: Boolean,
    val rewardKind: String?,
    val rewardValue: Int?,
    val rewardUnit: String?,
    val cooldownSeconds: Int,
    val sessionCap: Int,
    val dailyCap: Int?,
    val loadTimeoutSeconds: Int,
)

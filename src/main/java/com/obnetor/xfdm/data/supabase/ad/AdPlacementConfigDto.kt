/*
 * Holds one ad placement's settings as decoded by kotlinx serialization and converts them to
 * RemoteAdPlacementConfig.
 */
package com.obnetor.xfdm.data.supabase.ad

import kotlinx.serialization.Serializable

/**
 * Decoding fails if format, vendor, enabled, cooldownSeconds, sessionCap or loadTimeoutSeconds is
 * missing, while absent reward fields and dailyCap become null.
 */
@Serializable
internal data class AdPlacementConfigDto(
    val format: String,
    val vendor: String,
    val enabled: Boolean,
    val rewardKind: String? = null,
    val rewardValue: Int? = null,
    val rewardUnit: String? = null,
    val cooldownSeconds: Int,
    val sessionCap: Int,
    val dailyCap: Int? = null,
    val loadTimeoutSeconds: Int,
) {
    /**
     * Copies each field unchanged, with no validation.
     */
    fun toRemote() = RemoteAdPlacementConfig(
        format = format,
        vendor = vendor,
        enabled = enabled,
        rewardKind = rewardKind,
        rewardValue = rewardValue,
        rewardUnit = rewardUnit,
        cooldownSeconds = cooldownSeconds,
        sessionCap = sessionCap,
        dailyCap = dailyCap,
        loadTimeoutSeconds = loadTimeoutSeconds,
    )
}

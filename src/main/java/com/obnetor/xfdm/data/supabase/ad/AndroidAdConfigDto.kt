/*
 * Holds the decoded ad config JSON and maps it field by field into a RemoteAndroidAdConfig through
 * toRemote.
 */
package com.obnetor.xfdm.data.supabase.ad

import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidAdConfigDto(
    val schemaVersion: Int,
    val platform: String,
    val channel: String,
    val versionCode: Int,
    val adsEnabled: Boolean,
    val placements: Map<String, AdPlacementConfigDto>,
    val fullscreenPolicy: AdFullscreenPolicyDto,
) {
    fun toRemote(): RemoteAndroidAdConfig =
        RemoteAndroidAdConfig(
            schemaVersion = schemaVersion,
            platform = platform,
            channel = channel,
            versionCode = versionCode,
            adsEnabled = adsEnabled,
            placements = placements.mapValues { (_, v) -> v.toRemote() },
            fullscreenPolicy = fullscreenPolicy.toRemote(),
        )
}

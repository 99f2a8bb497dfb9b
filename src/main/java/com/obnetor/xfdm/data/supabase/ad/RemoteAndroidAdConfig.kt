/*
 * Ad settings for a platform, channel and version code, with placements looked up by string key.
 */
package com.obnetor.xfdm.data.supabase.ad

data class RemoteAndroidAdConfig(
    val schemaVersion: Int,
    val platform: String,
    val channel: String,
    val versionCode: Int,
    val adsEnabled: Boolean,
    val placements: Map<String, RemoteAdPlacementConfig>,
    val fullscreenPolicy: FullscreenPolicy,
)

/*
 * Carries the channel, version code and platform used to request app settings.
 */
package com.obnetor.xfdm.data.supabase.settings

data class AndroidAppSettingsRequest(
    val channel: String,
    val versionCode: Int,
    val platform: String,
)

/*
 * Carries the channel, version code and platform sent to the ad-config RPC.
 */
package com.obnetor.xfdm.data.supabase.ad

data class AndroidAdConfigRequest(
    val channel: String,
    val versionCode: Int,
    val platform: String,
)

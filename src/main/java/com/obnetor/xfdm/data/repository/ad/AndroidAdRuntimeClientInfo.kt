/*
 * Identifies the client for ad config; the platform defaults to "android".
 */
package com.obnetor.xfdm.data.repository.ad

data class AndroidAdRuntimeClientInfo(
    val channel: String,
    val versionCode: Int,
    val platform: String = "android",
)

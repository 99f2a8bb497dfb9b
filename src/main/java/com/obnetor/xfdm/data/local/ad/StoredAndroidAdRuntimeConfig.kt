/*
 * Holds the raw ad config JSON with its channel, version code and schema version.
 */
package com.obnetor.xfdm.data.local.ad

data class StoredAndroidAdRuntimeConfig(
    val rawJson: String,
    val channel: String,
    val versionCode: Int,
    val schemaVersion: Int,
)

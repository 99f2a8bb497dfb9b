/*
 * Holds one cached home feed JSON payload, its fetch time and its schema version.
 */
package com.obnetor.xfdm.data.local.home

data class HomeFeedCacheSnapshot(
    val payloadJson: String,
    val fetchedAtEpochMillis: Long,
    val schemaVersion: Int
)

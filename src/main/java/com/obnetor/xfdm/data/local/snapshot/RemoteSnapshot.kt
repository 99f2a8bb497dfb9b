/*
 * Immutable value holding a cached JSON payload with its fetch time and schema version.
 */
package com.obnetor.xfdm.data.local.snapshot

data class RemoteSnapshot(
    val payloadJson: String,
    val fetchedAtEpochMillis: Long,
    val schemaVersion: Int
)

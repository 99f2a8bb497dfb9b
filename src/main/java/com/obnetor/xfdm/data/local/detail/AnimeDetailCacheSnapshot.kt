/*
 * Holds one cached anime detail row: raw JSON payloads, fetch time and schema version.
 */
package com.obnetor.xfdm.data.local.detail

data class AnimeDetailCacheSnapshot(
    val animeId: Long,
    val payloadJson: String,
    val tmdbMetadataJson: String?,
    val fetchedAtEpochMillis: Long,
    val schemaVersion: Int,
)

/*
 * Holds, as immutable data, what one media download needs: ids, the acquisition URL, cache
 * context, rendition and expected size.
 */
package com.obnetor.xfdm.data.supabase.play

/**
 * The nullable auth-expiry, installation-binding and lease fields may be absent; expiry uses epoch
 * seconds, lease times epoch milliseconds.
 */
data class AndroidMediaDownloadEnvelope(
    val serverAttemptId: String,
    val episodeId: Long,
    val animeId: Long,
    val acquisitionUrl: String,
    val cacheContext: AndroidPlaybackCacheContextDto,
    val renditionId: String,
    val expectedBytes: Long,
    val accessScope: String,
    val authExpiresAtEpochSeconds: Long?,
    val installationBinding: String?,
    val leaseId: String?,
    val leaseIssuedAtEpochMillis: Long?,
    val leaseValidUntilEpochMillis: Long?,
    val ownerUserId: String?,
    val leaseDecision: String?,
)

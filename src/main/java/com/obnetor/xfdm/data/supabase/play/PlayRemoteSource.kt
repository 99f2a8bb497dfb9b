package com.obnetor.xfdm.data.supabase.play

/**
 * Offline-download calls of the playback function. sessionToken is the client-trust session token,
 * sent when one exists.
 */
interface PlayRemoteSource {
    suspend fun issueMediaDownload(episodeId: Long, sessionToken: String?): MediaDownloadResult

    suspend fun renewOfflineLeases(leases: List<OfflineLease>, sessionToken: String?): PlaybackLookupResult
}

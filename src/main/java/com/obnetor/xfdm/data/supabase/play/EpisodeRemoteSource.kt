package com.obnetor.xfdm.data.supabase.play

/**
 * Cast URL of one episode from the playback function.
 */
interface EpisodeRemoteSource {
    suspend fun issueCast(episodeId: Long, sessionToken: String?): CastEnvelopeResult
}

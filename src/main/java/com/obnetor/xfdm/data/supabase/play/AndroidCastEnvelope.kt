/*
 * Holds the episode, anime, media URL, MIME type and optional expected byte size for a cast.
 */
package com.obnetor.xfdm.data.supabase.play

data class AndroidCastEnvelope(
    val episodeId: Long,
    val animeId: Long,
    val url: String,
    val mimeType: String,
    val expectedBytes: Long?,
)

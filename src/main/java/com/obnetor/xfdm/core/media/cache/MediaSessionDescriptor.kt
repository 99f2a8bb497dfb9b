/*
 * Describes one playback session by its id, episode, cache context and rendition, and toString
 * prints every field.
 */
package com.obnetor.xfdm.core.media.cache

data class MediaSessionDescriptor(
    val sessionId: String,
    val episodeId: Long,
    val context: MediaCacheContext,
    val rendition: MediaRendition,
) {
    override fun toString(): String =
        "MediaCacheSession(id=$sessionId, episodeId=$episodeId, context=$context, rendition=$rendition)"
}

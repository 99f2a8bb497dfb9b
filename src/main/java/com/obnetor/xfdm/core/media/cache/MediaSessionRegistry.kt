/*
 * Tracks open playback sessions and the cache groups each one uses, and maps resource URLs back to
 * cache keys through those sessions. registerSession must come before addSessionToGroup, because
 * addSessionToGroup ignores unknown ids. activeGroupHashes reports every group that has at least
 * one session.
 */
package com.obnetor.xfdm.core.media.cache

import androidx.media3.datasource.DataSpec
import java.util.concurrent.ConcurrentHashMap

class MediaSessionRegistry(
    private val keyFactory: StableMediaCacheKeyFactory = StableMediaCacheKeyFactory(),
) {
    private val sessionsById = ConcurrentHashMap<String, MediaSessionDescriptor>()
    private val sessionIdsByGroup = ConcurrentHashMap<String, MutableSet<String>>()

    fun registerSession(session: MediaSessionDescriptor) {
        // Clears group links left by any earlier registration under the same id before the new
        // descriptor is stored.
        removeSession(session.sessionId)
        sessionsById[session.sessionId] = session
    }

    fun addSessionToGroup(sessionId: String, groupHash: String) {
        if (!sessionsById.containsKey(sessionId)) return
        val sessionIds = sessionIdsByGroup.getOrPut(groupHash) { ConcurrentHashMap.newKeySet() }
        sessionIds.add(sessionId)
    }

    fun removeSession(sessionId: String) {
        sessionsById.remove(sessionId)
        val iterator = sessionIdsByGroup.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            entry.value.remove(sessionId)
            if (entry.value.isEmpty()) {
                // The two-argument remove drops the entry only if it still maps to this same set.
                sessionIdsByGroup.remove(entry.key, entry.value)
            }
        }
    }

    /**
     * Returns the first session whose renditions produce a key, and when several sessions match,
     * the pick follows map iteration order.
     */
    fun findByResourceUrl(resourceUrl: String): ResolvedMediaCacheKey? =
        sessionsById.values.asSequence().mapNotNull { session ->
            resolveRendition(session, resourceUrl)
        }.firstOrNull()

    fun groupHashFor(dataSpec: DataSpec): String? =
        findByResourceUrl(dataSpec.uri.toString())?.cacheKey?.value

    fun activeGroupHashes(): Set<String> =
        sessionIdsByGroup.filterValues { it.isNotEmpty() }.keys.toSet()

    fun resolveRendition(request: MediaSessionDescriptor, resourceUrl: String): ResolvedMediaCacheKey? {
        // HLS sessions try every rendition of the context; MP4 sessions only their own.
        val renditions = when (request.context.kind) {
            MediaCacheKind.Hls -> request.context.renditions.map { it.rendition }
            MediaCacheKind.Mp4 -> listOf(request.rendition)
        }
        // Tries renditions in order and keeps the first one for which the key factory returns a
        // key, or null when none does.
        return renditions.asSequence().mapNotNull { currentRendition ->
            val key = keyFactory.createKey(request.context, request.episodeId, currentRendition.value, resourceUrl)
            if (key != null) {
                ResolvedMediaCacheKey(
                    request.sessionId,
                    key,
                    request.context.keySchema,
                    request.context.kind,
                    currentRendition,
                )
            } else {
                null
            }
        }.firstOrNull()
    }
}

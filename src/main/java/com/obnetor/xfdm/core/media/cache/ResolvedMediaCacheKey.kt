/*
 * Holds a cache key with the session, schema, kind and rendition it was resolved for. It
 * hand-writes the equality, hashing and text that a data class would generate: two instances are
 * equal only when all five fields are equal.
 */
package com.obnetor.xfdm.core.media.cache

/** Cache key together with the session, key schema, kind and rendition it was resolved for. */
class ResolvedMediaCacheKey(
    val sessionId: String,
    val cacheKey: MediaCacheKey,
    val keySchema: String,
    val kind: MediaCacheKind,
    val rendition: MediaRendition
) {
    override fun equals(other: Any?): Boolean = other is ResolvedMediaCacheKey &&
        sessionId == other.sessionId &&
        cacheKey == other.cacheKey &&
        keySchema == other.keySchema &&
        kind == other.kind &&
        rendition == other.rendition

    /**
     * Fields are combined in declaration order with a multiplier of 31, so equal keys always hash
     * the same.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + cacheKey.hashCode()
        result = 31 * result + keySchema.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + rendition.hashCode()
        return result
    }

    override fun toString(): String =
        "ResolvedMediaCacheKey(sessionId=$sessionId, cacheKey=$cacheKey, keySchema=$keySchema, " +
            "kind=$kind, rendition=$rendition)"
}

/*
 * Holds a possibly-null id and path prefix with value equality over both; a null compares equal
 * only to null.
 */
package com.obnetor.xfdm.core.media.cache

class MediaCacheRenditionCandidate(
    val id: String?,
    val pathPrefix: String?
) {
    override fun equals(other: Any?): Boolean = other is MediaCacheRenditionCandidate &&
        id == other.id && pathPrefix == other.pathPrefix

    /**
     * A null field hashes as 0, so a candidate with both fields null hashes to 0.
     */
    override fun hashCode(): Int = 31 * (id?.hashCode() ?: 0) + (pathPrefix?.hashCode() ?: 0)

    override fun toString(): String = "MediaCacheRenditionCandidate(id=$id, pathPrefix=$pathPrefix)"
}

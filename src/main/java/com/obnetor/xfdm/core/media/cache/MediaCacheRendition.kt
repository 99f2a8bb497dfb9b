/*
 * Pairs a rendition with a path prefix and gives value equality and hashing over both fields, so
 * equal pairs match as map keys or set members.
 */
package com.obnetor.xfdm.core.media.cache

class MediaCacheRendition(
    val rendition: MediaRendition,
    val pathPrefix: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaCacheRendition) return false
        return rendition == other.rendition && pathPrefix == other.pathPrefix
    }

    override fun hashCode(): Int = rendition.hashCode() * 31 + pathPrefix.hashCode()

    override fun toString(): String =
        "MediaCacheRendition(rendition=$rendition, pathPrefix=$pathPrefix)"
}

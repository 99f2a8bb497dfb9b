/*
 * Holds the fields that identify a piece of cached media, with hand-written equals, hashCode and
 * toString over all eight properties so that contexts compare and print by value, like a data
 * class would.
 */
package com.obnetor.xfdm.core.media.cache

class MediaCacheContext(
    val keySchema: String,
    val kind: MediaCacheKind,
    val contentIdentity: MediaContentIdentity,
    val contentRevision: MediaContentRevision,
    val normalizationProfile: String,
    val controlledOrigin: String,
    val scopePathPrefix: String,
    val renditions: List<MediaCacheRendition>,
) {
    /**
     * renditions is compared as a list, so the same renditions in a different order make the
     * contexts unequal.
     */
    override fun equals(other: Any?): Boolean = other is MediaCacheContext &&
            keySchema == other.keySchema && kind == other.kind &&
            contentIdentity == other.contentIdentity &&
            contentRevision == other.contentRevision &&
            normalizationProfile == other.normalizationProfile && controlledOrigin == other.controlledOrigin &&
            scopePathPrefix == other.scopePathPrefix && renditions == other.renditions

    /**
     * Combines field hashes with the multiplier 31 in declaration order, using the same fields as
     * equals so equal contexts hash alike.
     */
    override fun hashCode(): Int {
        var result = keySchema.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + contentIdentity.hashCode()
        result = 31 * result + contentRevision.hashCode()
        result = 31 * result + normalizationProfile.hashCode()
        result = 31 * result + controlledOrigin.hashCode()
        result = 31 * result + scopePathPrefix.hashCode()
        result = 31 * result + renditions.hashCode()
        return result
    }

    /**
     * Lists every property, in declaration order, for logging.
     */
    override fun toString(): String = "MediaCacheContext(keySchema=$keySchema, kind=$kind, " +
        "contentIdentity=$contentIdentity, " +
        "contentRevision=$contentRevision, " +
        "normalizationProfile=$normalizationProfile, controlledOrigin=$controlledOrigin, " +
        "scopePathPrefix=$scopePathPrefix, renditions=$renditions)"
}

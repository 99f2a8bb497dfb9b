/*
 * Unchecked form of a cache context: every scalar may be null, kind is still a raw string, and
 * renditions are candidates too.
 */
package com.obnetor.xfdm.core.media.cache

data class MediaCacheContextCandidate(
    val keySchema: String?,
    val kind: String?,
    val contentIdentity: String?,
    val contentRevision: String?,
    val normalizationProfile: String?,
    val controlledOrigin: String?,
    val scopePathPrefix: String?,
    val renditions: List<MediaCacheRenditionCandidate>,
)

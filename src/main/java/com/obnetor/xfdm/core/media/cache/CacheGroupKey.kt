package com.obnetor.xfdm.core.media.cache

/**
 * A cache group: the hash that prefixes every key of the group, and the fingerprint it was
 * hashed from.
 */
data class CacheGroupKey(
    val groupHash: String,
    val fingerprint: String,
)

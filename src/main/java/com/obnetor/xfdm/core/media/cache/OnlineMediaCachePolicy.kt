/*
 * Holds a byte budget plus optional inactive-age and preheat-segment limits.
 */
package com.obnetor.xfdm.core.media.cache

data class OnlineMediaCachePolicy(
    val budgetBytes: Long,
    val maxInactiveAgeMillis: Long?,
    val preheatSegmentCount: Long?
)

/*
 * Maps each cache level to its byte budget, idle-age limit and preheat segment count, and decides
 * when a group has been idle too long.
 */
package com.obnetor.xfdm.core.media.cache

import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel

object MediaCachePolicies {
    internal fun policyFor(level: XfdmMediaCacheLevel): OnlineMediaCachePolicy = when (level) {
        XfdmMediaCacheLevel.SaveSpace -> OnlineMediaCachePolicy(
            budgetBytes = 512L * 1024L * 1024L,
            maxInactiveAgeMillis = 24L * 60L * 60L * 1000L,
            preheatSegmentCount = null,
        )
        XfdmMediaCacheLevel.Standard -> OnlineMediaCachePolicy(
            budgetBytes = 1024L * 1024L * 1024L,
            maxInactiveAgeMillis = 7L * 24L * 60L * 60L * 1000L,
            preheatSegmentCount = null,
        )
        XfdmMediaCacheLevel.More -> OnlineMediaCachePolicy(
            budgetBytes = 3L * 1024L * 1024L * 1024L,
            maxInactiveAgeMillis = 30L * 24L * 60L * 60L * 1000L,
            preheatSegmentCount = 15_000L,
        )
        XfdmMediaCacheLevel.Much -> OnlineMediaCachePolicy(
            budgetBytes = 8L * 1024L * 1024L * 1024L,
            maxInactiveAgeMillis = 90L * 24L * 60L * 60L * 1000L,
            preheatSegmentCount = 45_000L,
        )
        // Unlimited has no size cap and no age limit, so eviction happens only to free disk space.
        XfdmMediaCacheLevel.Unlimited -> OnlineMediaCachePolicy(
            budgetBytes = Long.MAX_VALUE,
            maxInactiveAgeMillis = null,
            preheatSegmentCount = 60_000L,
        )
    }

    internal fun isEntryExpired(record: MediaCacheGroupRecord, maxAgeMillis: Long, nowMillis: Long): Boolean {
        return isEntryOlderThan(record, maxAgeMillis, nowMillis)
    }

    internal fun isEntryOlderThan(record: MediaCacheGroupRecord, maxAgeMillis: Long, nowMillis: Long): Boolean {
        // Example: a 24-hour limit is 86,400,000 ms. A last access at 1,000 and a now of
        // 86,401,000 gives exactly the limit, so the group counts as expired. A last access later
        // than now never counts as expired.
        return nowMillis >= record.lastAccessedAtMillis && nowMillis - record.lastAccessedAtMillis >= maxAgeMillis
    }
}

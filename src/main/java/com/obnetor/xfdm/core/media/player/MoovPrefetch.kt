/*
 * Suspending pass-through that hands the source URL to the prefetcher.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.cache.Mp4MoovPrefetcher

private suspend fun prefetchMoov(
    prefetcher: Mp4MoovPrefetcher,
    sourceUrl: String
) = prefetcher.prefetch(sourceUrl)

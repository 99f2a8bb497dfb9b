/*
 * Decides whether internal storage can hold the uncached rest of a download plus one working chunk
 * and the cache reserve. It also reports the shortfall, the reserve size, and whether the reserve
 * plus one chunk already exceeds free space.
 */
package com.obnetor.xfdm.core.media.download

import com.obnetor.xfdm.core.media.cache.CacheSizeCalculator

class DownloadWindowPlanner(
    private val chunkBytes: Long = 64L * 1024 * 1024
) {
    fun planRequest(
        estimatedSizeBytes: Long,
        availableInternalBytes: Long,
        cacheContentLength: Long,
        cacheResponseBytes: Long
    ): MediaDownloadSpaceDecision {
        require(estimatedSizeBytes >= 0)
        require(availableInternalBytes >= 0)
        // A zero or negative content length throws IllegalArgumentException, as do the other
        // negative inputs.
        require(cacheContentLength > 0L)
        require(cacheResponseBytes >= 0)
        // Bytes of the content that are not cached yet.
        val remainingBytes = (cacheContentLength - cacheResponseBytes.coerceAtMost(cacheContentLength))
            .coerceAtLeast(0L)
        val cacheSize = CacheSizeCalculator.computeCacheSize(estimatedSizeBytes)
        // Example with the default 64 MiB chunk, content 100 MiB, 30 MiB cached and a reserve R:
        // remaining is 70 MiB, required is 134 MiB + R, and the shortfall is that total minus the
        // available bytes, floored at 0.
        val requiredBytes = remainingBytes
            .addSaturated(chunkBytes)
            .addSaturated(cacheSize)
        // Allowed, missing bytes, reserved cache bytes, and whether the reserve blocks it.
        return MediaDownloadSpaceDecision(
            availableInternalBytes >= requiredBytes,
            (requiredBytes - availableInternalBytes).coerceAtLeast(0L),
            cacheSize,
            availableInternalBytes <
                cacheSize.addSaturated(chunkBytes)
        )
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping, so huge inputs give a refusal rather than a
     * negative requirement.
     */
    private fun Long.addSaturated(other: Long): Long =
        if (Long.MAX_VALUE - this < other) Long.MAX_VALUE else this + other
}

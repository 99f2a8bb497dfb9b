/*
 * Reports storage usage in bytes, where every field must be non-negative and the streaming-cache
 * and reserved figures default to zero.
 */
package app.cache.store

data class MediaDownloadStorageSummary(
    val totalBytes: Long,
    val availableBytes: Long,
    val downloadBytes: Long,
    val streamingCacheBytes: Long = 0L,
    val reservedBytes: Long = 0L,
) {
    init {
        require(totalBytes >= 0L)
        require(availableBytes >= 0L)
        require(downloadBytes >= 0L)
        require(streamingCacheBytes >= 0L)
        require(reservedBytes >= 0L)
    }

    /**
     * A zero total, as in EMPTY, gives false even though zero passes the init checks.
     */
    val hasTotalBytes: Boolean
        get() = totalBytes > 0L

    companion object {
        /**
         * All-zero summary, valid because every check allows zero.
         */
        val EMPTY = MediaDownloadStorageSummary(
            totalBytes = 0L,
            availableBytes = 0L,
            downloadBytes = 0L,
        )
    }
}

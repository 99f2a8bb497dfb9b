/*
 * Points offline playback at a cache key, and needs a positive episode id and size and a non-blank
 * key.
 */
package app.cache.store

data class OfflinePlaybackPlan(
    val downloadId: MediaDownloadId,
    val episodeId: Long,
    val cacheKey: String,
    val expectedBytes: Long,
) {
    init {
        require(episodeId > 0)
        require(cacheKey.isNotBlank())
        require(expectedBytes > 0)
    }
}

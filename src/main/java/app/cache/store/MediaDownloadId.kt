/*
 * Wraps a download identifier string, and construction throws IllegalArgumentException for a blank
 * value.
 */
package app.cache.store

@JvmInline
value class MediaDownloadId(
    val value: String,
) {
    init {
        require(value.isNotBlank())
    }
}

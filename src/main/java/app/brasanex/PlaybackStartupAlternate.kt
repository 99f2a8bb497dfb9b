/*
 * A play URL to try at startup, with an optional cache context.
 */
package app.brasanex

data class PlaybackStartupAlternate(
    val playUrl: PlayUrl,
    val cacheContext: PlaybackCacheContext?,
)

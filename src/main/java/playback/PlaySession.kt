package playback

/**
 * Transport controls of the player on the play page.
 */
interface PlaySession {
    val positionMs: Long
    val isBuffering: Boolean
    val isPlaying: Boolean

    fun play()

    fun pause()

    /** A null position keeps the current one. */
    fun seekTo(positionMs: Long?)

    fun setRate(rate: Float)
}

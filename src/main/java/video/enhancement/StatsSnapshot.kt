package video.enhancement

/**
 * A frame or surface size in pixels.
 */
data class StatsSnapshot(
    val width: Int,
    val height: Int,
)

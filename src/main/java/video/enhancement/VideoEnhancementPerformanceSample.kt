/*
 * Sums playback time and dropped frames for one part of playback. plus adds field by field so
 * parts combine, and the drop rate is derived when read.
 */
package video.enhancement

data class VideoEnhancementPerformanceSample(
    val playbackDurationMs: Long = 0,
    val droppedFrames: Long = 0,
) {
    /**
     * It is null when no time has been recorded; 30 drops over 120,000 ms gives 15.0 per minute.
     */
    val droppedFramesPerMinute: Double?
        get() = playbackDurationMs.takeIf { it > 0L }?.let { duration ->
            droppedFrames * 60_000.0 / duration
        }

    operator fun plus(other: VideoEnhancementPerformanceSample): VideoEnhancementPerformanceSample =
        VideoEnhancementPerformanceSample(
            playbackDurationMs = playbackDurationMs + other.playbackDurationMs,
            droppedFrames = droppedFrames + other.droppedFrames,
        )

    companion object
}

package app.brasanex

/**
 * Report of one playback session.
 */
data class PlaybackSessionReport(
    val sessionId: String,
    val startedAtEpochMs: Long,
    val durationMs: Long,
    val tags: Map<String, String>,
    val measurements: Map<String, Double>,
    val spans: List<PlaybackSessionSpan>,
    val forceSample: Boolean,
)

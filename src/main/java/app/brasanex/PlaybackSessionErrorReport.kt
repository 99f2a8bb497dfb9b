package app.brasanex

/**
 * Playback session error report.
 */
data class PlaybackSessionErrorReport(
    val sessionId: String,
    val atEpochMs: Long,
    val tags: Map<String, String>,
    val cause: Throwable?,
)

package app.brasanex

/**
 * Failure detail kept beside a playback issue.
 *
 * @property error Error detail, if any.
 * @property httpStatus HTTP status from the playback error, when one exists.
 */
data class PlaybackIssueFailureDetails(val error: String?, val httpStatus: Int?)

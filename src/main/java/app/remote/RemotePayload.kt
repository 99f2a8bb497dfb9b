package app.remote

/**
 * Holds a possibly null value together with its raw JSON text.
 */
data class RemotePayload(
    val value: Any?,
    val rawJson: String
)

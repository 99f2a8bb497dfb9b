/*
 * Pairs a parsed value of any type with its raw JSON text.
 */
package app.remote

data class RemotePayload<T>(
    val value: T,
    val rawJson: String
)

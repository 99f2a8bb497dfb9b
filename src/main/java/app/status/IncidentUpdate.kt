/*
 * Records one timestamped update to an incident, with its state and text.
 */
package app.status

data class IncidentUpdate(
    val atEpochSeconds: Long,
    val state: String,
    val body: String,
)

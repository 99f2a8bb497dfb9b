/*
 * Describes one incident with its state, affected services and posted updates; start and resolve
 * times may be absent.
 */
package app.status

data class Incident(
    val incidentId: Long,
    val title: String,
    val isResolved: Boolean,
    val state: String,
    val startedAtEpochSeconds: Long?,
    val resolvedAtEpochSeconds: Long?,
    val affected: List<AffectedService>,
    val updates: List<IncidentUpdate>,
)

/*
 * Describes a maintenance window over a set of monitor ids, exposing flags derived from its
 * status.
 */
package app.status

import com.obnetor.xfdm.domain.model.status.MaintenanceStatus

data class Maintenance(
    val eventId: Long,
    val title: String,
    val description: String,
    val status: MaintenanceStatus,
    val startsAtEpochSeconds: Long,
    val endsAtEpochSeconds: Long,
    val affectedMonitorIds: List<String>,
) {
    /**
     * Each flag compares status with a single value, so at most one of them is true.
     */
    val isOngoing: Boolean get() = status == MaintenanceStatus.ONGOING
    val isCompleted: Boolean get() = status == MaintenanceStatus.COMPLETED
}

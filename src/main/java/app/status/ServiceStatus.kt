/*
 * Snapshot of a service's monitors with its generation time and freshness, plus a partial flag.
 */
package app.status

import com.obnetor.xfdm.domain.model.status.DataFreshness
import com.obnetor.xfdm.domain.model.status.ServiceId

data class ServiceStatus(
    val service: ServiceId,
    val generatedAtEpochSeconds: Long,
    val freshness: DataFreshness,
    val partial: Boolean,
    val monitors: List<MonitorStatus>,
)

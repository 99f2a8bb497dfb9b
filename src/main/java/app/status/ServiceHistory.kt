/*
 * Gathers a service's incidents and maintenances over a from-to window, stamped with generation
 * time and data freshness.
 */
package app.status

import com.obnetor.xfdm.domain.model.status.DataFreshness
import com.obnetor.xfdm.domain.model.status.ServiceId

data class ServiceHistory(
    val service: ServiceId,
    val generatedAtEpochSeconds: Long,
    val freshness: DataFreshness,
    val fromEpochSeconds: Long,
    val toEpochSeconds: Long,
    val incidents: List<Incident>,
    val maintenances: List<Maintenance>,
)

/*
 * Lists a service's incidents and maintenances with generation time and freshness, without the
 * time window ServiceHistory carries.
 */
package app.status

import com.obnetor.xfdm.domain.model.status.DataFreshness
import com.obnetor.xfdm.domain.model.status.ServiceId

data class ServiceUpdates(
    val service: ServiceId,
    val generatedAtEpochSeconds: Long,
    val freshness: DataFreshness,
    val incidents: List<Incident>,
    val maintenances: List<Maintenance>,
)

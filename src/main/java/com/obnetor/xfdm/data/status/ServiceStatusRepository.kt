/*
 * Suspending contract for reading one service's status, updates, history over a number of days,
 * and single incidents, each addressed by ServiceId.
 */
package com.obnetor.xfdm.data.status

import app.status.Incident
import app.status.ServiceHistory
import app.status.ServiceStatus
import app.status.ServiceUpdates
import com.obnetor.xfdm.domain.model.status.ServiceId

interface ServiceStatusRepository {
    suspend fun fetchStatus(id: ServiceId, forceRefresh: Boolean): ServiceStatus

    suspend fun fetchServiceUpdates(id: ServiceId, forceRefresh: Boolean): ServiceUpdates

    suspend fun fetchHistory(id: ServiceId, days: Int, forceRefresh: Boolean): ServiceHistory

    /**
     * Unlike the other three reads, this one takes no forceRefresh flag.
     */
    suspend fun fetchIncident(id: ServiceId, incidentId: Long): Incident
}

/*
 * Reads per-service status, history, update lists and single incidents, all keyed by ServiceId and
 * wrapped in Result.
 */
package com.obnetor.xfdm.domain.repository

import app.status.Incident
import app.status.ServiceHistory
import app.status.ServiceStatus
import app.status.ServiceUpdates
import com.obnetor.xfdm.domain.model.status.ServiceId

/** Failures come back as a failed Result holding a StatusException. */
interface ServiceSettingsRepository {
    suspend fun getIncident(service: ServiceId, incidentId: Long): Result<Incident>

    suspend fun getStatus(service: ServiceId, forceRefresh: Boolean): Result<ServiceStatus>

    /**
     * History also takes a day count; getIncident alone has no forceRefresh flag.
     */
    suspend fun getHistory(service: ServiceId, days: Int, forceRefresh: Boolean): Result<ServiceHistory>

    suspend fun getServiceUpdates(service: ServiceId, forceRefresh: Boolean): Result<ServiceUpdates>
}

/*
 * Fetches one incident for a service from the settings repository.
 */
package com.obnetor.xfdm.domain.usecase.status

import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository

class GetIncidentDetailUseCase(private val repository: ServiceSettingsRepository) {
    /**
     * Both ids go to getIncident unchanged, and its result is returned as is.
     */
    suspend fun getIncidentDetail(serviceId: ServiceId, incidentId: Long) =
        repository.getIncident(serviceId, incidentId)
}

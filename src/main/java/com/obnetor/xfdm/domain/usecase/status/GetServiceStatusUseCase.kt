/*
 * Reads a service's current status through the settings repository.
 */
package com.obnetor.xfdm.domain.usecase.status

import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository

class GetServiceStatusUseCase(private val repository: ServiceSettingsRepository) {
    /**
     * If forceRefresh is omitted, false is passed, so getStatus is called without a forced
     * refresh.
     */
    suspend fun getServiceStatus(serviceId: ServiceId, forceRefresh: Boolean = false) =
        repository.getStatus(serviceId, forceRefresh)
}

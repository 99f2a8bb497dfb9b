/*
 * Reads a service's updates through the settings repository.
 */
package com.obnetor.xfdm.domain.usecase.status

import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository

class GetServiceUpdatesUseCase(private val repository: ServiceSettingsRepository) {
    /**
     * If forceRefresh is omitted, false is passed to getServiceUpdates, so no refresh is forced.
     */
    suspend fun getServiceUpdates(serviceId: ServiceId, forceRefresh: Boolean = false) =
        repository.getServiceUpdates(serviceId, forceRefresh)
}

/*
 * Loads a service's history over a number of days from the settings repository.
 */
package com.obnetor.xfdm.domain.usecase.status

import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository

class GetServiceHistoryUseCase(private val repository: ServiceSettingsRepository) {
    /**
     * days is not range-checked here, so zero or negative values reach getHistory.
     */
    suspend fun getServiceHistory(serviceId: ServiceId, days: Int, forceRefresh: Boolean) =
        repository.getHistory(serviceId, days, forceRefresh)
}

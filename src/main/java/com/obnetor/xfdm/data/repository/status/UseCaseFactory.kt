package com.obnetor.xfdm.data.repository.status

import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository
import com.obnetor.xfdm.domain.usecase.status.GetIncidentDetailUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceHistoryUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase

/**
 * Abstract with only companion members, so it is never instantiated; the factories are called on
 * the class name.
 */
abstract class UseCaseFactory {
    companion object {
        /**
         * Each call builds a new use case around the given repository; nothing is cached or shared
         * between calls.
         */
        fun createGetServiceStatusUseCase(
            repository: ServiceSettingsRepository,
        ): GetServiceStatusUseCase =
            GetServiceStatusUseCase(
                repository = repository,
            )

        fun createGetServiceHistoryUseCase(
            repository: ServiceSettingsRepository,
        ): GetServiceHistoryUseCase =
            GetServiceHistoryUseCase(
                repository = repository,
            )

        fun createGetServiceUpdatesUseCase(
            repository: ServiceSettingsRepository,
        ): GetServiceUpdatesUseCase =
            GetServiceUpdatesUseCase(
                repository = repository,
            )

        fun createGetIncidentDetailUseCase(
            repository: ServiceSettingsRepository,
        ): GetIncidentDetailUseCase =
            GetIncidentDetailUseCase(
                repository = repository,
            )
    }
}

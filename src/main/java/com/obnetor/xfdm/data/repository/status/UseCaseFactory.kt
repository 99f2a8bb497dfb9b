/*
 * Hilt module in the singleton component that binds StatusRepositoryImpl as
 * ServiceSettingsRepository and builds the four status use cases. Each use case is given whatever
 * instance that binding yields.
 */
package com.obnetor.xfdm.data.repository.status

import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import com.obnetor.xfdm.domain.usecase.status.GetIncidentDetailUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceHistoryUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class UseCaseFactory {
    @Binds
    abstract fun bindServiceSettingsRepository(impl: StatusRepositoryImpl): ServiceSettingsRepository

    companion object {
        /**
         * This method and the other three carry no scope annotation, so each injection site gets a
         * newly constructed use case.
         */
        @Provides
        fun createGetServiceStatusUseCase(
            repository: ServiceSettingsRepository,
        ): GetServiceStatusUseCase =
            GetServiceStatusUseCase(
                repository = repository,
            )

        @Provides
        fun createGetServiceHistoryUseCase(
            repository: ServiceSettingsRepository,
        ): GetServiceHistoryUseCase =
            GetServiceHistoryUseCase(
                repository = repository,
            )

        @Provides
        fun createGetServiceUpdatesUseCase(
            repository: ServiceSettingsRepository,
        ): GetServiceUpdatesUseCase =
            GetServiceUpdatesUseCase(
                repository = repository,
            )

        @Provides
        fun createGetIncidentDetailUseCase(
            repository: ServiceSettingsRepository,
        ): GetIncidentDetailUseCase =
            GetIncidentDetailUseCase(
                repository = repository,
            )
    }
}

/*
 * Hilt module, installed in the singleton component, that builds the schedule observe and refresh
 * use cases around the same injected ItemSourceRepository.
 */
package com.obnetor.xfdm.data.repository.schedule

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import com.obnetor.xfdm.domain.repository.ItemSourceRepository
import usecase.ObserveScheduleUseCase
import usecase.RefreshScheduleUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class ScheduleFactory {
    /**
     * The provider methods sit in a companion object because the module class is abstract, so
     * Dagger calls them without creating an instance.
     */
    companion object {
        @Provides
        fun createScheduleQuery(repository: ItemSourceRepository): ObserveScheduleUseCase =
            ObserveScheduleUseCase(repository)
        @Provides
        fun createScheduleSync(repository: ItemSourceRepository): RefreshScheduleUseCase =
            RefreshScheduleUseCase(repository)
    }
}

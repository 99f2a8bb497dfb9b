/*
 * Hilt module in the singleton component that supplies GetSeriesDetailUseCase, built from
 * whichever ViewRecordRepository binding Hilt resolves; the provider is unscoped, so each
 * injection gets a new instance.
 */
package com.obnetor.xfdm.data.repository.series

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import com.obnetor.xfdm.domain.repository.ViewRecordRepository
import seriesdetail.GetSeriesDetailUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class SeriesRepositoryFactory {
    companion object {
        @Provides
        fun createSeriesDetailUseCase(
            repository: ViewRecordRepository,
        ): GetSeriesDetailUseCase = GetSeriesDetailUseCase(repository)
    }
}

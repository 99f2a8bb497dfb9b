package com.obnetor.xfdm.data.repository.series

import com.obnetor.xfdm.domain.repository.ViewRecordRepository
import seriesusecase.GetSeriesDetailUseCase

abstract class SeriesRepositoryFactory {
    companion object {
        /**
         * Builds a new GetSeriesDetailUseCase around the given repository on each call.
         */
        fun createSeriesDetailUseCase(
            repository: ViewRecordRepository,
        ): GetSeriesDetailUseCase = GetSeriesDetailUseCase(repository)
    }
}

/*
 * Builds a GetSeriesDetailUseCase from a ViewRecordRepository through
 * SeriesRepositoryFactory.Companion.createSeriesDetailUseCase and returns what d.d gives back for
 * it.
 */
package com.obnetor.xfdm.data.repository.series;

import com.obnetor.xfdm.domain.repository.ViewRecordRepository;

import seriesdetail.GetSeriesDetailUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class SeriesProvider implements e<GetSeriesDetailUseCase> {

    /**
     * The repository goes to the factory unchanged, and the class keeps no state.
     */
    public static GetSeriesDetailUseCase provide(ViewRecordRepository viewRecordRepository) {
        return d.d(SeriesRepositoryFactory.Companion.createSeriesDetailUseCase(viewRecordRepository));
    }
}

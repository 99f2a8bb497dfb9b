/*
 * Builds a GetRankingUseCase from an EventUploadRepository through RankingUseCaseFactory.Companion
 * and returns what d.d gives back for it.
 */
package com.obnetor.xfdm.data.repository.ranking;

import com.obnetor.xfdm.domain.repository.EventUploadRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.GetRankingUseCase;

public abstract class RankingServiceProvider implements e<GetRankingUseCase> {
    public static GetRankingUseCase provide(EventUploadRepository appRepository) {

        // No field holds the result, so the factory is invoked anew on every provide call.
        return d.d(RankingUseCaseFactory.Companion.createRankingUseCase(appRepository));
    }
}

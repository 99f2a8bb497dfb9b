/*
 * Exposes GetRankingUseCase to the singleton graph on whichever EventUploadRepository binding
 * exists; the unscoped provider builds a new use case for each injection.
 */
package com.obnetor.xfdm.data.repository.ranking

import com.obnetor.xfdm.domain.repository.EventUploadRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import usecase.GetRankingUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class RankingUseCaseFactory {

    companion object {

        @Provides
        fun createRankingUseCase(
            repository: EventUploadRepository,
        ): GetRankingUseCase {
            return GetRankingUseCase(repository)
        }
    }
}

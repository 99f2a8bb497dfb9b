/*
 * Hilt module for the singleton component that provides two detail use cases, one for observing
 * and one for refreshing, both built from an injected EntityRepository.
 */
package com.obnetor.xfdm.data.repository.detail

import app.cast.usecase.RefreshAnimeDetailUseCase
import app.cast.usecase.ObserveAnimeDetailUseCase
import com.obnetor.xfdm.domain.repository.EntityRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class DetailFactory {
    companion object {
        /**
         * This provider has no scope, so every injection builds a new use case around the same
         * repository type.
         */
        @Provides
        fun createDetailLoader(repository: EntityRepository): ObserveAnimeDetailUseCase =
            ObserveAnimeDetailUseCase(repository)

        @Provides
        fun createDetailSaver(repository: EntityRepository): RefreshAnimeDetailUseCase =
            RefreshAnimeDetailUseCase(repository)
    }
}

package com.obnetor.xfdm.data.repository.detail

import app.cast.usecase.SaveProgressUseCase
import app.cast.usecase.WatchProgressUseCase
import com.obnetor.xfdm.domain.repository.EntityRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Both use cases are built over the same entity repository type, with a new instance per call.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class DetailFactory {
    companion object {
        @Provides
        fun createDetailLoader(repository: EntityRepository): WatchProgressUseCase =
            WatchProgressUseCase(repository)

        @Provides
        fun createDetailSaver(repository: EntityRepository): SaveProgressUseCase =
            SaveProgressUseCase(repository)
    }
}

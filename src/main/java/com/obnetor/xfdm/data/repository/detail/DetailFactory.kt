package com.obnetor.xfdm.data.repository.detail

import app.cast.usecase.SaveProgressUseCase
import app.cast.usecase.WatchProgressUseCase
import com.obnetor.xfdm.domain.repository.EntityRepository

/**
 * Both use cases are built over the same entity repository type, with a new instance per call.
 */
abstract class DetailFactory {
    companion object {
        fun createDetailLoader(repository: EntityRepository): WatchProgressUseCase =
            WatchProgressUseCase(repository)

        fun createDetailSaver(repository: EntityRepository): SaveProgressUseCase =
            SaveProgressUseCase(repository)
    }
}

package com.obnetor.xfdm.data.repository.cast

import android.content.Context
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

import app.cast.session.CastRepository
import com.obnetor.xfdm.core.cast.CastPlayer
import com.obnetor.xfdm.core.cast.DlnaCastClient
import usecase.CastDeviceStore
import usecase.CastHistoryStore
import usecase.CastMediaStore
import usecase.CastPlaybackStore
import usecase.CastQueueStore
import usecase.CastRemoteStore
import usecase.CastSessionStore
import usecase.CastSettingsStore
import usecase.CastStateStore
import usecase.CastVolumeStore

/**
 * Every method returns a fresh object and nothing is cached, so two calls give two separate stores
 * over the same repository.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class CastFactory {
    @Binds
    abstract fun bindCastRepository(impl: CastRepositoryImpl): CastRepository

    companion object {
        /**
         * Typed as the CastPlayer interface, so callers never depend on the DLNA client class.
         */
        @Provides
        @Singleton
        fun createDlnaCastClient(@ApplicationContext context: Context): CastPlayer =
            DlnaCastClient(context)

        /**
         * All store methods take the same repository type; pass one shared repository so the
         * stores read and write one source.
         */
        @Provides
        fun createCastStateStore(repository: CastRepository): CastStateStore =
            CastStateStore(repository)

        @Provides
        fun createCastDeviceStore(repository: CastRepository): CastDeviceStore =
            CastDeviceStore(repository)

        @Provides
        fun createCastSessionStore(repository: CastRepository): CastSessionStore =
            CastSessionStore(repository)

        @Provides
        fun createCastMediaStore(repository: CastRepository): CastMediaStore =
            CastMediaStore(repository)

        @Provides
        fun createCastVolumeStore(repository: CastRepository): CastVolumeStore =
            CastVolumeStore(repository)

        @Provides
        fun createCastQueueStore(repository: CastRepository): CastQueueStore =
            CastQueueStore(repository)

        @Provides
        fun createCastHistoryStore(repository: CastRepository): CastHistoryStore =
            CastHistoryStore(repository)

        @Provides
        fun createCastPlaybackStore(repository: CastRepository): CastPlaybackStore =
            CastPlaybackStore(repository)

        @Provides
        fun createCastRemoteStore(repository: CastRepository): CastRemoteStore =
            CastRemoteStore(repository)

        @Provides
        fun createCastSettingsStore(repository: CastRepository): CastSettingsStore =
            CastSettingsStore(repository)
    }
}

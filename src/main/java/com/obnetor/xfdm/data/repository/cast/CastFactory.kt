/*
 * Hilt module for the singleton component that binds CastRepository to CastRepositoryImpl and
 * provides one DLNA player and ten cast use cases. Each use case is built by passing in the bound
 * CastRepository, so discovery, session, playback control and client release all go through the
 * same repository type. Only the player is scoped; the use case providers carry no scope.
 */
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
import usecase.SeekCast
import usecase.PauseCast
import usecase.StartCastDiscovery
import usecase.ResumeCast
import usecase.StopCastDiscovery
import usecase.CastSessionStore
import usecase.StopCast
import usecase.CastToDevice
import usecase.ReleaseCastClient

@Module
@InstallIn(SingletonComponent::class)
abstract class CastFactory {
    @Binds
    abstract fun bindCastRepository(impl: CastRepositoryImpl): CastRepository

    companion object {
        @Provides
        @Singleton
        fun createDlnaCastClient(@ApplicationContext context: Context): CastPlayer =
            DlnaCastClient(context)

        /**
         * This provider and the ones below have no scope, so each injection gets a new use case
         * object.
         */
        @Provides
        fun createCastToDevice(repository: CastRepository): CastToDevice =
            CastToDevice(repository)

        @Provides
        fun createCastDeviceStore(repository: CastRepository): CastDeviceStore =
            CastDeviceStore(repository)

        @Provides
        fun createCastSessionStore(repository: CastRepository): CastSessionStore =
            CastSessionStore(repository)

        @Provides
        fun createPauseCast(repository: CastRepository): PauseCast =
            PauseCast(repository)

        @Provides
        fun createReleaseCastClient(repository: CastRepository): ReleaseCastClient =
            ReleaseCastClient(repository)

        @Provides
        fun createResumeCast(repository: CastRepository): ResumeCast =
            ResumeCast(repository)

        @Provides
        fun createSeekCast(repository: CastRepository): SeekCast =
            SeekCast(repository)

        @Provides
        fun createStartCastDiscovery(repository: CastRepository): StartCastDiscovery =
            StartCastDiscovery(repository)

        @Provides
        fun createStopCastDiscovery(repository: CastRepository): StopCastDiscovery =
            StopCastDiscovery(repository)

        @Provides
        fun createStopCast(repository: CastRepository): StopCast =
            StopCast(repository)
    }
}

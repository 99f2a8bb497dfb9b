package com.obnetor.xfdm.data.repository.cast

import android.content.Context

import app.cast.session.CastRepository
import com.obnetor.xfdm.core.cast.CastPlayer
import com.obnetor.xfdm.core.cast.DlnaCastClient
import castusecase.CastDeviceStore
import castusecase.CastHistoryStore
import castusecase.CastMediaStore
import castusecase.CastPlaybackStore
import castusecase.CastQueueStore
import castusecase.CastRemoteStore
import castusecase.CastSessionStore
import castusecase.CastSettingsStore
import castusecase.CastStateStore
import castusecase.CastVolumeStore

/**
 * Every method returns a fresh object and nothing is cached, so two calls give two separate stores
 * over the same repository.
 */
abstract class CastFactory {
    companion object {
        /**
         * Typed as the CastPlayer interface, so callers never depend on the DLNA client class.
         */
        fun createDlnaCastClient(context: Context): CastPlayer =
            DlnaCastClient(context)

        /**
         * All store methods take the same repository type; pass one shared repository so the
         * stores read and write one source.
         */
        fun createCastStateStore(repository: CastRepository): CastStateStore =
            CastStateStore(repository)

        fun createCastDeviceStore(repository: CastRepository): CastDeviceStore =
            CastDeviceStore(repository)

        fun createCastSessionStore(repository: CastRepository): CastSessionStore =
            CastSessionStore(repository)

        fun createCastMediaStore(repository: CastRepository): CastMediaStore =
            CastMediaStore(repository)

        fun createCastVolumeStore(repository: CastRepository): CastVolumeStore =
            CastVolumeStore(repository)

        fun createCastQueueStore(repository: CastRepository): CastQueueStore =
            CastQueueStore(repository)

        fun createCastHistoryStore(repository: CastRepository): CastHistoryStore =
            CastHistoryStore(repository)

        fun createCastPlaybackStore(repository: CastRepository): CastPlaybackStore =
            CastPlaybackStore(repository)

        fun createCastRemoteStore(repository: CastRepository): CastRemoteStore =
            CastRemoteStore(repository)

        fun createCastSettingsStore(repository: CastRepository): CastSettingsStore =
            CastSettingsStore(repository)
    }
}

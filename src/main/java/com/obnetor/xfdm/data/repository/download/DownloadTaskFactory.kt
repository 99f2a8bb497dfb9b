/*
 * Registers, for the app-wide singleton component, which concrete classes Dagger hands out for
 * seven download, cache and storage types. It also builds fifteen download-related objects from
 * the MediaDownloadRepository binding. Resolution runs one way: when something requests a type
 * provided in the companion, Dagger resolves MediaDownloadRepository through the first @Binds to
 * MediaDownloadRepositoryImpl and passes it into that type's constructor. No binding or provider
 * here carries a scope annotation, so Dagger calls a provider again for each injection point
 * instead of sharing one result. Whether the repository underneath is shared depends on how its
 * implementation is scoped.
 */
package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.domain.usecase.download.DanmakuRepository
import com.obnetor.xfdm.domain.usecase.download.DeleteDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadCache
import com.obnetor.xfdm.domain.usecase.download.ObserveDownloadsUseCase
import com.obnetor.xfdm.domain.usecase.download.PauseDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.ResolveOfflinePlaybackUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadPolicy
import com.obnetor.xfdm.domain.usecase.download.RepairDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadRetryPolicy
import com.obnetor.xfdm.domain.usecase.download.RefreshOfflineLeasesUseCase
import com.obnetor.xfdm.domain.usecase.download.ObserveStorageUseCase
import com.obnetor.xfdm.domain.usecase.download.ResumeDownloadUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadVerifier
import com.obnetor.xfdm.domain.usecase.download.LocalDownloadSource
import com.obnetor.xfdm.domain.usecase.download.RemoteDownloadSource
import com.obnetor.xfdm.data.local.download.OfflineDownloadRowLoader
import com.obnetor.xfdm.data.local.download.RoomOfflineAnimeArtworkLocalDataSource
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository
import com.obnetor.xfdm.core.media.cache.CacheClearer
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.feature.download.AndroidMediaStorageFootprint
import com.obnetor.xfdm.feature.download.DownloadSuspendActions
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class DownloadTaskFactory {
    @Binds
    abstract fun bindMediaDownloadRepository(impl: MediaDownloadRepositoryImpl): MediaDownloadRepository

    /**
     * The implementation name and the bound type differ, so anything asking for DownloadEnqueuer
     * receives a NoOpAcquisitionAuthorizationResolver.
     */
    @Binds
    abstract fun bindDownloadEnqueuer(impl: NoOpAcquisitionAuthorizationResolver): DownloadEnqueuer

    @Binds
    abstract fun bindDownloadSyncRepository(impl: RoomOfflineAttachmentCoordinator): DownloadSyncRepository

    @Binds
    abstract fun bindOfflineDownloadRowLoader(impl: RoomOfflineAnimeArtworkLocalDataSource): OfflineDownloadRowLoader

    @Binds
    abstract fun bindDownloadSuspendActions(impl: AndroidMediaStorageFootprint): DownloadSuspendActions

    @Binds
    abstract fun bindDownloadStore(impl: DefaultOfflineAttachmentSource): DownloadStore

    @Binds
    abstract fun bindCacheClearer(impl: MediaCacheMaintenanceCoordinator): CacheClearer

    /**
     * Provider functions live in the companion object so Dagger can call them without an instance
     * of the abstract module. Each one takes the same MediaDownloadRepository binding and passes
     * it as the sole constructor argument.
     */
    companion object {
        @Provides
        fun createLocalSource(repository: MediaDownloadRepository): LocalDownloadSource {
            return LocalDownloadSource(repository)
        }

        @Provides
        fun createRemoteSource(repository: MediaDownloadRepository): RemoteDownloadSource {
            return RemoteDownloadSource(repository)
        }

        @Provides
        fun createDanmakuRepository(repository: MediaDownloadRepository): DanmakuRepository {
            return DanmakuRepository(repository)
        }

        @Provides
        fun createObserveDownloadsUseCase(repository: MediaDownloadRepository): ObserveDownloadsUseCase {
            return ObserveDownloadsUseCase(repository)
        }

        /**
         * Named delete rather than following the create prefix. Dagger ignores provider names and
         * matches only on the return type DeleteDownloadUseCase.
         */
        @Provides
        fun delete(repository: MediaDownloadRepository): DeleteDownloadUseCase {
            return DeleteDownloadUseCase(repository)
        }

        @Provides
        fun createObserveStorageUseCase(repository: MediaDownloadRepository): ObserveStorageUseCase {
            return ObserveStorageUseCase(repository)
        }

        @Provides
        fun createPauseDownloadUseCase(repository: MediaDownloadRepository): PauseDownloadUseCase {
            return PauseDownloadUseCase(repository)
        }

        @Provides
        fun createCache(repository: MediaDownloadRepository): DownloadCache {
            return DownloadCache(repository)
        }

        @Provides
        fun createRefreshOfflineLeasesUseCase(repository: MediaDownloadRepository): RefreshOfflineLeasesUseCase {
            return RefreshOfflineLeasesUseCase(repository)
        }

        @Provides
        fun createRepairDownloadUseCase(repository: MediaDownloadRepository): RepairDownloadUseCase {
            return RepairDownloadUseCase(repository)
        }

        @Provides
        fun createResolveOfflinePlaybackUseCase(repository: MediaDownloadRepository): ResolveOfflinePlaybackUseCase {
            return ResolveOfflinePlaybackUseCase(repository)
        }

        @Provides
        fun createResumeDownloadUseCase(repository: MediaDownloadRepository): ResumeDownloadUseCase {
            return ResumeDownloadUseCase(repository)
        }

        @Provides
        fun createPolicy(repository: MediaDownloadRepository): DownloadPolicy {
            return DownloadPolicy(repository)
        }

        @Provides
        fun createRetryPolicy(repository: MediaDownloadRepository): DownloadRetryPolicy {
            return DownloadRetryPolicy(repository)
        }

        @Provides
        fun createVerifier(repository: MediaDownloadRepository): DownloadVerifier {
            return DownloadVerifier(repository)
        }
    }
}

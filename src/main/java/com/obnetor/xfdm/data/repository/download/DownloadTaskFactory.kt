package com.obnetor.xfdm.data.repository.download

import download.DanmakuRepository
import download.DeleteDownloadUseCase
import download.DownloadCache
import download.DownloadFileStore
import download.DownloadNetworkClient
import download.DownloadNotifier
import download.DownloadPolicy
import download.DownloadQueue
import download.DownloadRetryPolicy
import download.DownloadScheduler
import download.DownloadSettingsStore
import download.DownloadStatsStore
import download.DownloadVerifier
import download.LocalDownloadSource
import download.RemoteDownloadSource
import app.cache.store.RemoteCacheStore

/**
 * Each function wraps the given store in a new object on every call; nothing is cached, so
 * repeated calls give separate instances that share one store.
 */
abstract class DownloadTaskFactory {
    companion object {
        fun createLocalSource(repository: RemoteCacheStore): LocalDownloadSource {
            return LocalDownloadSource(repository)
        }

        fun createRemoteSource(repository: RemoteCacheStore): RemoteDownloadSource {
            return RemoteDownloadSource(repository)
        }

        fun createDanmakuRepository(repository: RemoteCacheStore): DanmakuRepository {
            return DanmakuRepository(repository)
        }

        fun createFileStore(repository: RemoteCacheStore): DownloadFileStore {
            return DownloadFileStore(repository)
        }

        /**
         * Builds a new DeleteDownloadUseCase around the store, the same way the create functions
         * build their objects.
         */
        fun delete(repository: RemoteCacheStore): DeleteDownloadUseCase {
            return DeleteDownloadUseCase(repository)
        }

        fun createSettingsStore(repository: RemoteCacheStore): DownloadSettingsStore {
            return DownloadSettingsStore(repository)
        }

        fun createNetworkClient(repository: RemoteCacheStore): DownloadNetworkClient {
            return DownloadNetworkClient(repository)
        }

        fun createCache(repository: RemoteCacheStore): DownloadCache {
            return DownloadCache(repository)
        }

        fun createScheduler(repository: RemoteCacheStore): DownloadScheduler {
            return DownloadScheduler(repository)
        }

        fun createQueue(repository: RemoteCacheStore): DownloadQueue {
            return DownloadQueue(repository)
        }

        fun createNotifier(repository: RemoteCacheStore): DownloadNotifier {
            return DownloadNotifier(repository)
        }

        fun createStatsStore(repository: RemoteCacheStore): DownloadStatsStore {
            return DownloadStatsStore(repository)
        }

        fun createPolicy(repository: RemoteCacheStore): DownloadPolicy {
            return DownloadPolicy(repository)
        }

        fun createRetryPolicy(repository: RemoteCacheStore): DownloadRetryPolicy {
            return DownloadRetryPolicy(repository)
        }

        fun createVerifier(repository: RemoteCacheStore): DownloadVerifier {
            return DownloadVerifier(repository)
        }
    }
}

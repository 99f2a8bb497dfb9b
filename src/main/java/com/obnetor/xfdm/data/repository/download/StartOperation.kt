/*
 * Starts a download for an episode id, serialising starts per id with a mutex from
 * impl.operationsByKey. It reuses an existing download group when one is present.
 */
package com.obnetor.xfdm.data.repository.download

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.cache.store.DownloadRequestResult
import app.cache.store.MediaDownloadId

internal class StartOperation(private val episodeId: Long, private val impl: MediaDownloadRepositoryImpl) {
    suspend fun run(): DownloadRequestResult {
        // Zero or negative ids throw IllegalArgumentException before any mutex is created.
        require(episodeId > 0L)
        val operations = impl.operationsByKey
        val mutex = operations.getOrPut(episodeId) { Mutex() }
        mutex.withLock {
            val dao = impl.offlineDownloadDao
            val group = dao.getGroupById(episodeId)
            if (group != null) {
                // An existing download is returned with created = false.
                return DownloadRequestResult.Accepted(MediaDownloadId(group.download.downloadId), created = false)
            }
            // Reached only when the dao has no group for this id.
            return impl.issueAndEnqueue(episodeId, null)
        }
    }
}

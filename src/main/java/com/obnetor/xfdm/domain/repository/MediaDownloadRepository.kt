/*
 * The download use cases forward to these members one call each; a download id is a String
 * everywhere except start(id: Long), which DownloadVerifier feeds an episode id.
 */
package com.obnetor.xfdm.domain.repository

import app.cache.store.DownloadRequestResult
import app.cache.store.LicenseState
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadStorageSummary
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import com.obnetor.xfdm.domain.model.download.OfflineLeaseResult
import kotlinx.coroutines.flow.Flow

/**
 * Offline downloads of episodes: starting, pausing, repairing and deleting them, their storage,
 * and offline playback under a renewable lease.
 */
interface MediaDownloadRepository {
    /**
     * This no-argument start neither suspends nor returns a value, unlike its Long overload.
     */
    fun start()

    /**
     * Emits the list of download items; observeAll emits the storage summary.
     */
    fun observeChanges(): Flow<List<MediaDownloadItem>>

    fun observeAll(): Flow<MediaDownloadStorageSummary>

    suspend fun start(id: Long): DownloadRequestResult

    suspend fun pause(id: String)

    suspend fun resume(id: String): DownloadRequestResult

    suspend fun resumePending()

    suspend fun repair(id: String): DownloadRequestResult

    suspend fun retryAttachments(id: String): MediaDownloadAttachmentState

    suspend fun delete(id: String)

    suspend fun deleteAll()

    suspend fun reconcile()

    suspend fun awaitIdle()

    /**
     * The user id is nullable here and in resolveOfflinePlayback.
     */
    suspend fun refreshOfflineLeases(currentUserId: String?): OfflineLeaseResult

    suspend fun resolveOfflinePlayback(episodeId: Long, currentUserId: String?): LicenseState
}

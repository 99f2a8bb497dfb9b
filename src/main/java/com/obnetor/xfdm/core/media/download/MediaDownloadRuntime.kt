/*
 * Contract for the download engine that the rest of the app drives. Callers observe per-download
 * state through the state flow and act on downloads by id with enqueue, pause, resume, retry and
 * remove. Some calls suspend until the engine has carried them out.
 */
package com.obnetor.xfdm.core.media.download

import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

interface MediaDownloadRuntime {
    val state: StateFlow<List<MediaDownloadRuntimeState>>

    val isAvailable: Boolean

    /**
     * By default this is the same as isAvailable.
     */
    fun isRunning(): Boolean = isAvailable

    /**
     * Reads the current snapshot only: the result is true if any entry is Queued or Downloading,
     * and false for an empty list.
     */
    fun hasActiveDownloads(): Boolean = state.value.any {
        it.state == MediaDownloadRuntimeState.State.Queued || it.state == MediaDownloadRuntimeState.State.Downloading
    }

    fun start()

    suspend fun awaitSettled()

    suspend fun restoreDownloads()

    @Throws(IOException::class)
    fun enqueue(plan: MediaDownloadRuntimePlan)

    @Throws(IOException::class)
    fun updateExpectedBytes(id: String, expectedBytes: Long)

    fun pause(id: String)

    suspend fun resume(id: String)

    fun retry(id: String, delaySeconds: Long)

    suspend fun remove(id: String)

    suspend fun pauseAll()

    suspend fun resumeAll()

    @Throws(IOException::class)
    fun getLocalPlaybackSource(id: String): String? = null

    fun getResolvedOnlineSource(id: String): String? = null

    fun getExpectedBytes(id: String): Long? = null
}

package com.obnetor.xfdm.core.media.download

import java.io.IOException
import kotlinx.coroutines.flow.l1_2

interface MediaDownloadRuntime {
    val state: l1_2<MediaDownloadRuntimeState>

    val isAvailable: Boolean

    fun start()

    @Throws(IOException::class)
    fun enqueue(plan: MediaDownloadRuntimePlan)

    @Throws(IOException::class)
    fun updateExpectedBytes(id: String, expectedBytes: Long)

    fun pause(id: String)

    suspend fun resume(id: String)

    fun remove(id: String)

    suspend fun pauseAll()

    suspend fun resumeAll()

    @Throws(IOException::class)
    fun getLocalPlaybackSource(id: String): String? = null

    fun getResolvedOnlineSource(id: String): String? = null

    fun getExpectedBytes(id: String): Long? = null
}

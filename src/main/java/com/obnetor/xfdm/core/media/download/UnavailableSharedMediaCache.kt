/*
 * Implements the download runtime for when the shared media cache is unavailable. It reports
 * isAvailable as false and a state that holds an empty list, and every operation does nothing
 * except enqueue, which throws.
 */
package com.obnetor.xfdm.core.media.download

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object UnavailableSharedMediaCache : MediaDownloadRuntime {
    override val isAvailable: Boolean = false

    /**
     * Nothing else references this MutableStateFlow, so the exposed state stays an empty list.
     */
    override val state: StateFlow<List<MediaDownloadRuntimeState>> =
        MutableStateFlow(emptyList<MediaDownloadRuntimeState>()).asStateFlow()

    override fun start() = Unit

    override suspend fun awaitSettled() = Unit

    override suspend fun restoreDownloads() = Unit

    /**
     * Always throws IllegalStateException, so callers must check isAvailable before enqueueing.
     */
    override fun enqueue(plan: MediaDownloadRuntimePlan): Nothing {
        error("Shared media cache is unavailable")
    }

    override fun pause(id: String) = Unit

    override fun retry(id: String, delaySeconds: Long) = Unit

    override suspend fun resume(id: String) = Unit

    override suspend fun remove(id: String) = Unit

    override fun updateExpectedBytes(id: String, expectedBytes: Long) = Unit

    override suspend fun pauseAll() = Unit

    override suspend fun resumeAll() = Unit
}

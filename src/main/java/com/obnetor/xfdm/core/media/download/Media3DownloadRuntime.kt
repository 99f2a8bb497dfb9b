/*
 * Runs offline downloads by turning plans into download requests for the Media3 manager and
 * rebuilding a published state list from what the manager reports. Commands leave as service
 * intents, while listener callbacks, a poller and explicit calls trigger refresh. Refresh merges
 * the download index with the manager's live current downloads through the tracker. Each request
 * carries its expected byte count as decimal UTF-8 text in its data, and that count is also
 * registered as a content-length contract for the request's cache key. start applies preferences
 * and restores the downloads once; any later call returns at once.
 */
package com.obnetor.xfdm.core.media.download

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState.Failure
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState.State
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Runs offline downloads on the Media3 [DownloadManager]. Commands go to the manager through
 * [XfdmMediaDownloadService]; the state is read back from the download index and the manager's
 * current downloads.
 */
@OptIn(UnstableApi::class)
internal class Media3DownloadRuntime(
    private val context: Context,
    private val downloadManager: DownloadManager,
    private val contracts: Mp4DownloadContractRegistry,
    private val statusNotifier: MediaDownloadStatusNotifier,
    private val preferences: UserPreferencesRepository,
    transferCounter: NetworkTransferCounter,
) : MediaDownloadRuntime, DownloadManager.Listener {
    /**
     * Every touch of manager properties, listeners and current downloads is routed through this
     * handler, because the Media3 DownloadManager must be used on its application looper.
     */
    private val handler = Handler(downloadManager.applicationLooper)
    /**
     * SupervisorJob keeps a failed refresh or retry coroutine from cancelling the other coroutines
     * of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val started = AtomicBoolean(false)
    /**
     * Holds the last classified final exception for each download id, written on the looper and
     * read by toIndexed from refresh coroutines. Entries are dropped on resume, remove and
     * onDownloadRemoved.
     */
    private val failures = ConcurrentHashMap<String, Failure>()
    /**
     * Refreshes triggered by callbacks, the poller and commands can overlap; the mutex runs them
     * one at a time, so snapshots are published in the order their locks were taken.
     */
    private val refreshMutex = Mutex()
    /**
     * The tracker receives the transfer counter's bytesFor and forget functions and builds each
     * published list from the indexed and live states.
     */
    private val tracker = MediaDownloadStateTracker(transferCounter::bytesFor, transferCounter::forget)
    private val mutableState = MutableStateFlow<List<MediaDownloadRuntimeState>>(emptyList())

    override val state: StateFlow<List<MediaDownloadRuntimeState>> = mutableState.asStateFlow()

    override val isAvailable: Boolean = true

    init {
        // Posted rather than called directly so that registration runs on the application looper;
        // onInitialized then fires on that looper and starts the first refresh.
        handler.post { downloadManager.addListener(this) }
        // The poller is not kept in a field; it is given the scope, an active-downloads check and
        // refresh.
        MediaDownloadProgressPoller(scope, hasActiveDownloads = ::hasActiveDownloads, refresh = ::refresh)
    }

    override fun start() {
        // compareAndSet means only the first call launches the three collectors below.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // Wi-Fi only holds downloads until an unmetered network, unless cellular was allowed once.
            combine(preferences.offlineDownloadsWifiOnlyFlow, preferences.cellularOfflineDownloadsAllowedFlow) { wifiOnly, allowed ->
                wifiOnly && !allowed
            }.collect { wifiOnly ->
                handler.runOnLooper { downloadManager.requirements = requirementsFor(wifiOnly) }
            }
        }
        // Each emitted limit is written on the looper, so a changed preference takes effect
        // without a restart.
        scope.launch {
            preferences.offlineDownloadsMaxParallelFlow.collect { maxParallel ->
                handler.runOnLooper { downloadManager.maxParallelDownloads = maxParallel }
            }
        }
        scope.launch {
            // Contracts are restored before any resume, so resumed downloads find their expected
            // lengths registered; a pause set through pauseAll keeps resumeAll from running here.
            restoreDownloads()
            if (!DownloadResumeController.isPaused) resumeAll()
        }
    }

    override suspend fun awaitSettled() {
        // Polls every 50 ms with no time limit, reading isInitialized on the looper each time.
        while (!handler.runOnLooper { downloadManager.isInitialized }) delay(SETTLE_POLL_MILLIS)
    }

    override suspend fun restoreDownloads() {
        // The index is a database read, so it runs on IO. Downloads without a cache key or numeric
        // data are skipped.
        withContext(Dispatchers.IO) { readIndex() }.forEach { download ->
            val cacheKey = download.request.customCacheKey ?: return@forEach
            val expectedBytes = expectedBytesOf(download.request) ?: return@forEach
            // A key already registered with another length keeps its first contract.
            runCatching { contracts.registerContentLength(cacheKey, expectedBytes) }
        }
        // Publishes state after the contracts are restored, whether or not any download was
        // registered.
        refresh()
    }

    override fun enqueue(plan: MediaDownloadRuntimePlan) {
        // The contract is registered before the add command goes out, and a conflicting
        // registration throws to the caller here. For example, expectedBytes 1048576 is stored as
        // the data text "1048576", which expectedBytesOf later parses back.
        contracts.registerContentLength(plan.physicalCacheKey, plan.expectedBytes)
        val request = DownloadRequest.Builder(plan.id, Uri.parse(plan.acquisitionUrl))
            .setCustomCacheKey(plan.physicalCacheKey)
            .setData(plan.expectedBytes.toString().toByteArray(Charsets.UTF_8))
            .build()
        // The final false sends the command without starting the service in the foreground. The
        // queued notice goes out as soon as the intent is sent.
        DownloadService.sendAddDownload(context, XfdmMediaDownloadService::class.java, request, false)
        statusNotifier.notifyQueued(plan.id)
    }

    override fun updateExpectedBytes(id: String, expectedBytes: Long) {
        // Reads the index on the calling thread. Only the contract changes; the request's stored
        // data keeps its first value.
        val cacheKey = getLocalPlaybackSource(id) ?: throw IOException("download_not_indexed")
        contracts.registerContentLength(cacheKey, expectedBytes)
    }

    override fun pause(id: String) {
        // The stopped download is indexed as STATE_STOPPED, which toIndexed maps to Paused.
        DownloadService.sendSetStopReason(context, XfdmMediaDownloadService::class.java, id, STOP_REASON_PAUSED, false)
    }

    override suspend fun resume(id: String) {
        // With the entry gone, a download still indexed as failed reports Failure.Unexpected until
        // the manager updates it.
        failures.remove(id)
        val download = withContext(Dispatchers.IO) { downloadManager.downloadIndex.getDownload(id) }
        // A failed download is added again to restart it; a stopped one only loses its stop reason.
        if (download?.state == Download.STATE_FAILED) {
            DownloadService.sendAddDownload(context, XfdmMediaDownloadService::class.java, download.request, false)
        } else {
            // An id missing from the index (a null download) also takes this branch.
            DownloadService.sendSetStopReason(context, XfdmMediaDownloadService::class.java, id, Download.STOP_REASON_NONE, false)
        }
    }

    override fun retry(id: String, delaySeconds: Long) {
        scope.launch {
            // Negative delays become 0, so 30 waits 30000 ms. Each call schedules its own resume,
            // and none of them is cancelled by a later call.
            delay(delaySeconds.coerceAtLeast(0L) * 1_000L)
            resume(id)
        }
    }

    /**
     * Waits until the manager has dropped the download; throws [TimeoutCancellationException]
     * when that takes longer than [REMOVE_TIMEOUT_MILLIS].
     */
    override suspend fun remove(id: String) {
        failures.remove(id)
        DownloadService.sendRemoveDownload(context, XfdmMediaDownloadService::class.java, id, false)
        // Polls the index every 50 ms, about 100 times within the 5000 ms limit. If the limit is
        // hit, the exception propagates and the refresh below is skipped.
        withTimeout(REMOVE_TIMEOUT_MILLIS) {
            while (withContext(Dispatchers.IO) { downloadManager.downloadIndex.getDownload(id) } != null) {
                delay(SETTLE_POLL_MILLIS)
            }
        }
        refresh()
    }

    override suspend fun pauseAll() {
        // The controller flag is set before the intent is sent; it is the flag that start checks
        // before resuming.
        DownloadResumeController.pause()
        DownloadService.sendPauseDownloads(context, XfdmMediaDownloadService::class.java, false)
    }

    override suspend fun resumeAll() {
        DownloadResumeController.resume(context)
    }

    /**
     * Reads the index synchronously on the caller's thread and returns null when the id is not
     * indexed or has no custom cache key.
     */
    override fun getLocalPlaybackSource(id: String): String? =
        downloadManager.downloadIndex.getDownload(id)?.request?.customCacheKey

    override fun getResolvedOnlineSource(id: String): String? =
        downloadManager.downloadIndex.getDownload(id)?.request?.uri?.toString()

    /**
     * Reads the registry rather than the request data, so it reflects any updateExpectedBytes
     * call.
     */
    override fun getExpectedBytes(id: String): Long? =
        getLocalPlaybackSource(id)?.let(contracts::getEntry)?.expectedBytes

    override fun onInitialized(downloadManager: DownloadManager) {
        scope.launch { refresh() }
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        val id = download.request.id
        // The failure is stored before the refresh is launched, so toIndexed can find it. Listener
        // callbacks run on the looper, so the refresh work goes to the scope instead.
        if (finalException != null) failures[id] = classifyFailure(finalException)
        when (download.state) {
            Download.STATE_COMPLETED -> statusNotifier.notifyCompleted(id)
            Download.STATE_FAILED -> statusNotifier.notifyFailed(id)
        }
        scope.launch { refresh() }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        failures.remove(download.request.id)
        scope.launch { refresh() }
    }

    private suspend fun refresh() {
        refreshMutex.withLock {
            // The index gives persisted state, while currentDownloads gives byte counts kept in
            // memory for running downloads. The timestamp is monotonic nanoTime.
            val indexed = withContext(Dispatchers.IO) { readIndex() }.map { it.toIndexed() }
            val live = handler.runOnLooper {
                downloadManager.currentDownloads.associate {
                    it.request.id to LiveDownloadState(it.bytesDownloaded, it.contentLength)
                }
            }
            mutableState.value = tracker.snapshot(indexed, live, System.nanoTime())
        }
    }

    /**
     * use closes the cursor even when reading a row throws.
     */
    private fun readIndex(): List<Download> = downloadManager.downloadIndex.getDownloads().use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.download) }
    }

    /**
     * Any other state, such as removing or restarting, becomes Removing. A manager length of 0 or
     * less falls back to the data value and then to 0: length -1 with data "2048" gives 2048.
     * Failed downloads without a stored failure become Unexpected, and retryAfterSeconds is never
     * set here.
     */
    private fun Download.toIndexed(): IndexedDownload = IndexedDownload(
        id = request.id,
        state = when (state) {
            Download.STATE_QUEUED -> State.Queued
            Download.STATE_DOWNLOADING -> State.Downloading
            Download.STATE_STOPPED -> State.Paused
            Download.STATE_COMPLETED -> State.Completed
            Download.STATE_FAILED -> State.Failed
            else -> State.Removing
        },
        bytesDownloaded = bytesDownloaded.coerceAtLeast(0L),
        contentLength = contentLength.takeIf { it > 0L } ?: expectedBytesOf(request) ?: 0L,
        cacheKey = request.customCacheKey,
        failure = if (state == Download.STATE_FAILED) failures[request.id] ?: Failure.Unexpected else null,
        retryAfterSeconds = null,
    )

    /**
     * Data that does not parse as a Long yields null, so restoreDownloads skips the download and
     * toIndexed falls back to 0.
     */
    private fun expectedBytesOf(request: DownloadRequest): Long? =
        request.data.toString(Charsets.UTF_8).toLongOrNull()

    private companion object {
        // Media3 stops a download for any non-zero stop reason and resumes it with
        // STOP_REASON_NONE, which is what resume sends.
        const val STOP_REASON_PAUSED = 1
        const val SETTLE_POLL_MILLIS = 50L
        const val REMOVE_TIMEOUT_MILLIS = 5_000L
    }
}

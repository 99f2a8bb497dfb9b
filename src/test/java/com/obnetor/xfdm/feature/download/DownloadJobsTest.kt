package com.obnetor.xfdm.feature.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.cache.store.LicenseState
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadState
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.data.repository.diagnostics.ConnectivityTransportProbe
import com.obnetor.xfdm.domain.repository.NetworkTransportRepository
import kotlinx.coroutines.flow.emptyFlow
import com.obnetor.xfdm.domain.model.download.CellularOfflineDownloadChoice
import com.obnetor.xfdm.domain.model.download.OfflineLeaseResult
import com.obnetor.xfdm.domain.usecase.download.ClearCacheUseCase
import com.obnetor.xfdm.domain.usecase.download.DeleteAllMediaDownloadsUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadFileStore
import com.obnetor.xfdm.domain.usecase.download.DownloadNotifier
import com.obnetor.xfdm.domain.usecase.download.DownloadScheduler
import com.obnetor.xfdm.domain.usecase.download.DownloadPolicy
import com.obnetor.xfdm.domain.usecase.download.DownloadSettingsStore
import com.obnetor.xfdm.domain.usecase.download.DownloadVerifier
import com.obnetor.xfdm.feature.BrowseBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = DownloadTestApp::class)
class DownloadJobsTest {
    private lateinit var backend: DownloadBackend

    @Before
    fun open() {
        backend = DownloadBackend()
    }

    @After
    fun close() {
        call { backend.signOut() }
        backend.close()
    }

    /** The device is on a mobile network, as the policy cares about. */
    private fun onCellular() {
        val cm = backend.context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs a suspending call off the main thread while the main looper (the download manager's) keeps turning. */
    private fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
        return BrowseBackend.await({ backend.runService(); result }, 30_000) { it != null }!!.getOrThrow()
    }

    /**
     * D1 and D2: pick an episode on the picker and answer the metered-network prompt; the server
     * issues the download with its lease, but the media cache contract's kind names are hidden
     * (blank) in this build, so the app refuses the envelope and queues nothing; with nothing
     * downloaded, offline play finds no download and no lease needs renewal.
     */
    @Test
    fun downloadFromThePickerFailsClosedAndNothingPlaysOffline() {
        val userId = call { backend.signIn() }
        onCellular()
        call { backend.preferences.setOfflineDownloadsWifiOnly(true) }
        val repository = backend.repository
        call { DownloadPolicy(repository).resume() }
        // The download service came up for the resume command, over the app's download manager.
        assertTrue(BrowseBackend.await({ backend.runService(); backend.manager.isInitialized }) { it })
        // The device network repository (platform area) is not built yet; the probe it reads is.
        val network = object : NetworkTransportRepository {
            private val probe = ConnectivityTransportProbe(backend.context)
            override fun getTransport() = probe.current()
            override fun observeTransport() = emptyFlow<Unit>()
        }
        val picker = MediaDownloadPickerViewModel(
            backend.details, DownloadFileStore(repository), DownloadSettingsStore(repository), DownloadVerifier(repository),
            network, backend.preferences, NoOpBridge,
        )
        CoroutineScope(Dispatchers.Main).launch { picker.uiState.collect {} }
        picker.selectTarget(DownloadPickerTarget(1L, preferredEpisodeId = 101L))
        val ready = BrowseBackend.await({ picker.uiState.value.content }) { it is PickerUiState.ReadyState } as PickerUiState.ReadyState
        assertEquals(setOf(101L), ready.selectedEpisodeIds)
        picker.submit()
        // Wi-Fi only is on and the network is metered: nothing is asked of the server until the user answers.
        assertTrue(BrowseBackend.await({ picker.uiState.value }) { it.cellularPromptVisible }.cellularPromptVisible)
        picker.confirmCellularPrompt(CellularOfflineDownloadChoice.AllowOnce)
        assertEquals("该剧集暂不支持离线下载", BrowseBackend.await({ picker.uiState.value.inlineMessage }) { it != null })
        assertEquals(setOf(101L), picker.uiState.value.let { (it.content as PickerUiState.ReadyState).selectedEpisodeIds })
        assertEquals(null, item())
        assertEquals(0, backend.manager.currentDownloads.size)
        assertEquals(LicenseState.NotDownloaded, call { DownloadNotifier(repository).prepare(101L, userId) })
        assertEquals(OfflineLeaseResult.UpToDate, call { DownloadScheduler(repository).updateLeases(userId) })
    }

    /**
     * D2: a download the server issued (with its lease) is queued on the app's download service; the downloads page
     * lists it held back by Wi-Fi only on a mobile network, pauses and resumes it, and shows it finished once mobile
     * data is allowed; the lease is renewed with the server, an expired lease is renewed before offline play, and
     * one the server does not renew refuses it; then the download is deleted.
     */
    @Test
    fun downloadsPageRunsAStoredDownloadUnderTheNetworkPolicyAndItsLease() {
        val userId = call { backend.signIn() }
        onCellular()
        call { backend.preferences.setOfflineDownloadsWifiOnly(true) }
        val repository = backend.repository
        call { DownloadPolicy(repository).resume() }
        val envelope = (call { backend.remote.issueMediaDownload(101L, null) } as MediaDownloadResult.Success).envelope
        val id = backend.store(envelope)
        val page = backend.downloadsPage()
        CoroutineScope(Dispatchers.Main).launch { page.uiState.collect {} }
        fun episode() = (page.uiState.value.content as? DownloadUiState.Content)?.groups?.singleOrNull()?.episodes?.singleOrNull()
        fun awaitState(done: (MediaDownloadState?) -> Boolean) =
            BrowseBackend.await({ backend.runService(); episode()?.item?.state }, 30_000, done)
        // Wi-Fi only holds the download on the mobile network.
        awaitState { it == MediaDownloadState.Queued }
        assertTrue(backend.manager.requirements.isUnmeteredNetworkRequired)
        assertTrue(backend.manager.notMetRequirements != 0)
        page.pause(id)
        awaitState { it == MediaDownloadState.Paused }
        page.resume(id)
        awaitState { it == MediaDownloadState.Queued }
        call { backend.preferences.setOfflineDownloadsWifiOnly(false) }
        awaitState { it == MediaDownloadState.TransferCompleteAwaitingAuthorization }
        val done = BrowseBackend.await({ backend.runService(); episode() }, 30_000) { it?.offlinePlaybackResult is LicenseState.Ready }!!
        assertEquals(envelope.expectedBytes, done.downloadedBytes)
        assertEquals(id, ((done.offlinePlaybackResult as LicenseState.Ready).plan.downloadId.value))
        // The downloads page renews the lease with the server.
        page.dismissMessage()
        page.refreshLeases()
        assertEquals("下载状态已更新", BrowseBackend.await({ page.uiState.value.message }) { it != null })
        val dao = backend.database.getOfflineDownloadDao()
        fun expireLease() = call {
            val row = dao.findDownload(id)!!.download
            dao.updateLease(id, row.leaseId!!, row.leaseIssuedAt!!, System.currentTimeMillis() - 1, row.ownerUserId, "valid", row.leaseIssuedAt, 0L)
        }
        expireLease()
        assertTrue(call { DownloadNotifier(repository).prepare(101L, userId) } is LicenseState.Ready)
        assertTrue(call { dao.findDownload(id)!!.download.leaseValidUntil!! } > System.currentTimeMillis() + 29 * 86_400_000L)
        // Another account cannot renew it: the server refuses, and the expired lease refuses offline play.
        call { backend.signOut() }
        val other = call { backend.signIn("mika@xfdm.local", "mika1234") }
        assertTrue(other != userId)
        expireLease()
        assertEquals(LicenseState.LeaseExpired, call { DownloadNotifier(repository).prepare(101L, other) })
        // Deleting removes the download from the page, the download manager and the offline database.
        page.select(id)
        page.confirmDelete()
        assertEquals("下载记录已删除", BrowseBackend.await({ backend.runService(); page.uiState.value.message }) { it == "下载记录已删除" })
        assertEquals(null, item())
        assertEquals(0, backend.manager.currentDownloads.size)
    }

    private fun item(): MediaDownloadItem? = call { backend.repository.observeChanges().first() }.singleOrNull()

    /** D3: the storage page shows what downloads and caches take, runs the cache clear and deletes all. */
    @Test
    fun storagePageShowsUsageAndClearsCaches() {
        val repository = backend.repository
        val storage = MediaStorageManagementViewModel(
            DownloadFileStore(repository), DownloadSettingsStore(repository), DeleteAllMediaDownloadsUseCase(repository),
            ClearCacheUseCase(repository), XfdmImageCacheCleaner(backend.context), AndroidMediaStorageFootprint(backend.context),
            backend.preferences,
        )
        CoroutineScope(Dispatchers.Main).launch { storage.uiState.collect {} }
        val shown = BrowseBackend.await({ storage.uiState.value }) { it.storageMeasured }
        assertEquals(0, shown.downloadCount)
        // The device's own disk, with 5% of it (2..8 GiB) kept in reserve.
        val total = backend.context.filesDir.totalSpace
        assertEquals(total, shown.totalBytes)
        assertTrue(shown.availableBytes in 1..total)
        assertEquals((total / 20).coerceIn(2L shl 30, 8L shl 30), shown.reservedBytes)
        assertTrue(shown.otherAppDataBytes > 0L)
        storage.setCacheLevel(XfdmMediaCacheLevel.SaveSpace)
        assertEquals(XfdmMediaCacheLevel.SaveSpace, BrowseBackend.await({ storage.uiState.value.cacheLevel }) { it == XfdmMediaCacheLevel.SaveSpace })
        // Clearing the streaming cache, and the maintenance pass the app schedules, run over the shared cache.
        storage.clearStreamingCache()
        val janitor = call { backend.maintenance.clearCache() }!!
        assertEquals(0L, janitor.removedBytes)
        storage.deleteAll()
        assertEquals("全部下载已删除", BrowseBackend.await({ storage.uiState.value }) { it.feedback != null }.feedback)
        storage.setCacheLevel(XfdmMediaCacheLevel.Default)
    }
}

package com.obnetor.xfdm.feature.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.cache.store.LicenseState
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadState
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.domain.usecase.download.ResolveOfflinePlaybackUseCase
import com.obnetor.xfdm.domain.usecase.download.DownloadPolicy
import com.obnetor.xfdm.feature.BrowseBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import com.obnetor.xfdm.core.media.cache.MediaCacheNetworkPolicyCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheWriteGate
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
     * D2: a download the server issued (with its lease) is queued on the app's download service; the downloads page
     * lists it held back by Wi-Fi only on a mobile network, pauses and resumes it, and shows it finished once mobile
     * data is allowed; the lease is renewed with the server (from the page, in the background within a week of its
     * end, and before offline play once expired), and an expired lease the server does not renew refuses offline play;
     * then the download is deleted.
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
        fun setLeaseEnd(validUntil: Long) = call {
            val row = dao.findDownload(id)!!.download
            dao.updateLease(id, row.leaseId!!, row.leaseIssuedAt!!, validUntil, row.ownerUserId, "valid", row.leaseIssuedAt, 0L)
        }
        fun expireLease() = setLeaseEnd(System.currentTimeMillis() - 1)
        fun leaseEnd() = call { dao.findDownload(id)!!.download.leaseValidUntil!! }
        // Within a week of its end, offline play still plays and renews the lease in the background.
        setLeaseEnd(System.currentTimeMillis() + 3 * 86_400_000L)
        assertTrue(call { ResolveOfflinePlaybackUseCase(repository).resolveOfflinePlayback(101L, userId) } is LicenseState.Ready)
        BrowseBackend.await({ leaseEnd() }) { it > System.currentTimeMillis() + 29 * 86_400_000L }
        expireLease()
        assertTrue(call { ResolveOfflinePlaybackUseCase(repository).resolveOfflinePlayback(101L, userId) } is LicenseState.Ready)
        assertTrue(leaseEnd() > System.currentTimeMillis() + 29 * 86_400_000L)
        // Another account cannot renew it: the server refuses, and the expired lease refuses offline play.
        call { backend.signOut() }
        val other = call { backend.signIn("mika@xfdm.local", "mika1234") }
        assertTrue(other != userId)
        expireLease()
        assertEquals(LicenseState.LeaseExpired, call { ResolveOfflinePlaybackUseCase(repository).resolveOfflinePlayback(101L, other) })
        // Deleting removes the download from the page, the download manager and the offline database.
        page.select(id)
        page.confirmDelete()
        assertEquals("下载记录已删除", BrowseBackend.await({ backend.runService(); page.uiState.value.message }) { it == "下载记录已删除" })
        assertEquals(null, item())
        assertEquals(0, backend.manager.currentDownloads.size)
    }

    /** Online media-cache writes close on a mobile network while the cache's Wi-Fi only setting holds, as XfdmApplication starts it. */
    @Test
    fun onlineCacheWritesCloseOnMobileDataUnderWifiOnly() {
        onCellular()
        val gate = MediaCacheWriteGate()
        call { backend.preferences.setOnlineMediaCacheWifiOnly(true) }
        MediaCacheNetworkPolicyCoordinator(CoroutineScope(Dispatchers.IO), backend.preferences, backend.network, gate).start()
        assertFalse(BrowseBackend.await({ gate.isOpen() }) { !it })
        call { backend.preferences.setOnlineMediaCacheWifiOnly(false) }
        assertTrue(BrowseBackend.await({ gate.isOpen() }) { it })
    }

    private fun item(): MediaDownloadItem? = call { backend.repository.observeChanges().first() }.singleOrNull()
}

package com.obnetor.xfdm.core.media.download

import app.cache.store.isCellularDownloadBlocked
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport
import com.obnetor.xfdm.feature.download.MediaStorageManagementState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadRulesTest {
    @Test
    fun wifiOnlyHoldsDownloadsOffMeteredNetworks() {
        // The picker asks before queueing on cellular, unless the prompt was answered for this session.
        assertTrue(isCellularDownloadBlocked(true, NetworkTransport.Cellular, false))
        assertFalse(isCellularDownloadBlocked(true, NetworkTransport.Cellular, true))
        assertFalse(isCellularDownloadBlocked(true, NetworkTransport.Wifi, false))
        assertFalse(isCellularDownloadBlocked(false, NetworkTransport.Cellular, false))
        // The download manager then runs only on an unmetered network while Wi-Fi only holds.
        assertTrue(requirementsFor(true).isUnmeteredNetworkRequired)
        assertFalse(requirementsFor(false).isUnmeteredNetworkRequired)
        assertTrue(requirementsFor(false).isNetworkRequired)
    }

    @Test
    fun storageSummaryAndSpaceCheckArithmetic() {
        val gib = 1L shl 30
        val mib = 1L shl 20
        val state = MediaStorageManagementState(
            downloadBytes = 1000, totalBytes = 64 * gib, availableBytes = 3 * gib,
            streamingCacheBytes = 200, imageCacheBytes = 300, reservedBytes = 4 * gib, otherAppDataBytes = 500,
        )
        assertEquals(500L, state.totalCacheBytes)
        assertEquals(2000L, state.usedBytes)
        assertTrue(state.isStorageLow)
        assertFalse(state.copy(totalBytes = 0L).isStorageLow)
        // The reserve is 5% of the device, kept within 2..8 GiB; a download needs what is left of
        // it, one 64 MiB chunk and the reserve.
        val planner = DownloadWindowPlanner()
        val fits = planner.planRequest(64 * gib, 4 * gib, 100 * mib, 40 * mib)
        assertEquals(64 * gib / 20, fits.reservedBytes)
        assertTrue(fits.allowed)
        val tight = planner.planRequest(16 * gib, 2 * gib, 100 * mib, 40 * mib)
        assertEquals(2 * gib, tight.reservedBytes)
        assertFalse(tight.allowed)
        assertEquals(124 * mib, tight.requiredAdditionalBytes)
        assertTrue(tight.blockedByReserve)
        assertEquals(8 * gib, planner.planRequest(1024 * gib, 9 * gib, 100 * mib, 0).reservedBytes)
    }
}

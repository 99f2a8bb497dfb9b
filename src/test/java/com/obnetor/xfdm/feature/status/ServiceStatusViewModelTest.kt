package com.obnetor.xfdm.feature.status

import com.obnetor.xfdm.data.repository.status.StatusRepositoryImpl
import com.obnetor.xfdm.data.status.LookglassStatusRemoteDataSource
import com.obnetor.xfdm.data.status.StatusClientConfig
import com.obnetor.xfdm.data.status.StatusResponseParser
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import com.obnetor.xfdm.domain.usecase.status.GetIncidentDetailUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceHistoryUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.feature.profile.AccountBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServiceStatusViewModelTest {
    @Test
    fun showsMonitorsIncidentsMaintenanceAndHistoryThenAnIncidentsDetail() {
        val backend = AccountBackend()
        val repository = StatusRepositoryImpl(LookglassStatusRemoteDataSource(
            StatusClientConfig.provideStatusClient(backend.context, backend.okHttp), StatusClientConfig.provideStatusKey(), StatusResponseParser()),
            backend.reporter)
        val viewModel = ServiceStatusViewModel(GetServiceStatusUseCase(repository), GetServiceUpdatesUseCase(repository),
            GetServiceHistoryUseCase(repository), GetIncidentDetailUseCase(repository))
        val state = { viewModel.state.value }
        val loaded = BrowseBackend.await(state) { !it.isLoading && !it.isHistoryLoading }
        assertEquals(null, loaded.errorMessage)
        assertEquals(MonitorHealth.DEGRADED, loaded.status!!.monitors.first { it.id == "playback" }.current)
        val active = loaded.activeUpdates.single()
        assertEquals("播放卡顿", active.title)
        assertEquals("例行维护", loaded.allUpdates.single().title)
        assertTrue(loaded.historyNotInUpdates.any { it.isResolved })

        viewModel.selectIncident(active)
        val detail = BrowseBackend.await(state) { it.incidentDetail?.isLoading == false }.incidentDetail!!
        assertEquals(MonitorHealth.DEGRADED, detail.incident!!.affected.single().health)
        assertEquals("正在排查部分线路卡顿。", detail.incident!!.updates.single().body)
        backend.db.close()
    }
}

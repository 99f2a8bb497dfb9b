package com.obnetor.xfdm.feature.status

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import com.obnetor.xfdm.data.repository.status.StatusRepositoryImpl
import com.obnetor.xfdm.data.status.LookglassStatusRemoteDataSource
import com.obnetor.xfdm.data.status.StatusClientConfig
import com.obnetor.xfdm.data.status.StatusResponseParser
import com.obnetor.xfdm.domain.usecase.status.GetIncidentDetailUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceHistoryUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase
import com.obnetor.xfdm.feature.profile.AccountBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import theme.XfdmTheme

/** A14 on the screen: ServiceStatusRoute, as the shell calls it, lists the monitors, the open incident and the maintenance. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServiceStatusRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsIncidentMaintenanceAndMonitors() {
        val backend = AccountBackend()
        val repository = StatusRepositoryImpl(LookglassStatusRemoteDataSource(
            StatusClientConfig.provideStatusClient(backend.context, backend.okHttp), StatusClientConfig.provideStatusKey(), StatusResponseParser()),
            backend.reporter)
        val viewModel = ServiceStatusViewModel(GetServiceStatusUseCase(repository), GetServiceUpdatesUseCase(repository),
            GetServiceHistoryUseCase(repository), GetIncidentDetailUseCase(repository))
        compose.setContent { XfdmTheme { ServiceStatusRoute(onBack = {}, viewModel = viewModel) } }
        compose.waitUntil(20000) { compose.onAllNodes(hasText("播放卡顿")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("服务状态")).assertExists()
        compose.onNode(hasTestTag("service-status-list")).performScrollToNode(hasText("例行维护"))
        compose.onNode(hasTestTag("service-status-list")).performScrollToNode(hasText("监控项"))
        backend.db.close()
    }
}

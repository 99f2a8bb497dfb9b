package com.obnetor.xfdm.feature.status

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource

import com.obnetor.xfdm.core.ui.component.ErrorState
import com.obnetor.xfdm.core.ui.component.SettingsPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.core.ui.component.xfdmSettingsPageColor

import app.status.Maintenance
import theme.Spacing
import theme.MotionTokens
import resources.AppResources

import kotlin.coroutines.cancellation.CancellationException

@Composable
fun ServiceStatusScreen(
    state: ServiceStatusUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onIncidentClick: (Maintenance) -> Unit,
    onIncidentDetailBack: () -> Unit,
    onIncidentDetailRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onLinkClick: (String) -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    nowEpochSeconds: Long = currentEpochSeconds(),
) {
    // Set only by a maintenance tap inside the content and cleared by dismiss or back. It drives
    // whether the sheet is open.
    var selectedMaintenance by remember { mutableStateOf<Maintenance?>(null) }
    // Holds the last non-null selection for the detail sheet.
    var currentMaintenance by remember { mutableStateOf<Maintenance?>(null) }

    // Runs during composition. When the selection is cleared, currentMaintenance keeps the last
    // value, so the sheet still receives its content while isOpen is false.
    selectedMaintenance?.let { currentMaintenance = it }

    // The incident detail is owned by the caller's state. Back from it goes through
    // onIncidentDetailBack rather than local state.
    val showIncidentDetail = state.incidentDetail != null
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    // Smooths jumps in the gesture progress, including the snap back to 0 when a gesture ends.
    val renderedPredictiveBackProgress by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.SoftExit),
        label = "service-status-predictive-back-progress",
    )

    // Always enabled, so every back gesture lands here. It closes the incident detail first, then
    // the maintenance sheet, and only then leaves the screen.
    PredictiveBackHandler(enabled = true) { progress ->
        try {
            progress.collect { event ->
                predictiveBackProgress = if (showIncidentDetail || selectedMaintenance != null) {
                    event.progress
                } else {
                    0f
                }
            }
            // Reached only when the gesture is committed. A cancelled gesture throws out of
            // collect, so nothing is closed.
            if (showIncidentDetail) {
                onIncidentDetailBack()
            } else if (selectedMaintenance != null) {
                selectedMaintenance = null
            } else {
                onBack()
            }
        } catch (e: CancellationException) {
            // Rethrown so the handler sees the cancellation. The finally block still resets
            // progress.
            throw e
        } finally {
            // Resets after both a commit and a cancel, so the next gesture starts from full
            // opacity.
            predictiveBackProgress = 0f
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = 1f - renderedPredictiveBackProgress }
            .background(xfdmSettingsPageColor())
            .then(Modifier.testTag("service-status-screen")),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(horizontal = Spacing.screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsPageHeader(
                title = "服务状态",
                onBack = onBack,
                content = {
                    IconButton(onClick = onRefresh) {
                        Icon(
                            imageVector = Icons.Rounded.Refresh,
                            contentDescription = null,
                        )
                    }
                },
            )
            // The full-screen error appears only when neither status nor updates are loaded. With
            // any cached data, the content stays visible.
            if (state.errorMessage != null && state.status == null && state.updates == null) {
                ErrorState(
                    message = state.errorMessage.takeIf { errorDiagnostics == null },
                    kicker = "检查网络后重试",
                    modifier = Modifier
                        .fillMaxSize()
                        .then(Modifier.testTag("service-status-error")),
                    icon = painterResource(id = AppResources.errorIcon()),
                    actionLabel = "重试",
                    onAction = onRetry,
                    diagnostics = errorDiagnostics,
                )
            } else if (state.isLoading && state.status == null && state.updates == null) {
                // The skeleton is shown only on a first load with nothing to show yet.
                StatusSkeleton()
            } else {
                XfdmPullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    ServiceStatusContent(
                        state = state,
                        nowEpochSeconds = nowEpochSeconds,
                        onIncidentClick = onIncidentClick,
                        onMaintenanceClick = { maintenance -> selectedMaintenance = maintenance },
                        modifier = Modifier,
                    )
                }
            }
        }
        XfdmOfflineNoticePill(
            message = "缓存数据 · 显示 5 分钟内的快照".takeIf { state.isStale },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(top = Spacing.headerHeight + Spacing.screenPadding + Spacing.small),
        )
        AnimatedVisibility(
            visible = showIncidentDetail,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(
                animationSpec = tween(durationMillis = 220, easing = MotionTokens.SoftExit),
                initialOffsetX = { offset -> offset },
            ) + fadeIn(
                animationSpec = tween(220),
                initialAlpha = 0f,
            ),
            exit = slideOutHorizontally(
                animationSpec = tween(durationMillis = 150, easing = MotionTokens.SoftExit),
                targetOffsetX = { offset -> offset },
            ) + fadeOut(
                animationSpec = tween(150),
                targetAlpha = 0f,
            ),
        ) {
            IncidentDetailPane(
                state = state,
                nowEpochSeconds = nowEpochSeconds,
                onBack = onIncidentDetailBack,
                onRetry = onIncidentDetailRetry,
                onLinkClick = onLinkClick,
            )
        }
        // Placed last in the Box, so it draws above both the content and the incident detail pane.
        MaintenanceDetailSheet(
            maintenance = currentMaintenance,
            isOpen = selectedMaintenance != null,
            nowEpochSeconds = nowEpochSeconds,
            monitors = state.status?.monitors.orEmpty(),
            onDismiss = { selectedMaintenance = null },
            onLinkClick = onLinkClick,
        )
    }
}

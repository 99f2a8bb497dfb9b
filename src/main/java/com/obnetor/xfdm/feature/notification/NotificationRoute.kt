/*
 * Shows a notification list with a detail pane that slides over it. NotificationRoute collects the
 * view model's UI state and keeps the selected id locally. It resolves that id against the current
 * items and hands the match to NotificationHost. NotificationHost draws the list and animates the
 * detail over it. A selection can come from initialSelectedNotificationId, which marks it read and
 * reports true to onNotificationOpened, or from a row tap, which marks it only if unread and
 * reports false.
 */
package com.obnetor.xfdm.feature.notification

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.XfdmErrorStatusEntry
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry
import theme.MotionTokens
import notification.XfdmNotification
import java.util.UUID

@Composable
fun NotificationRoute(
    modifier: Modifier = Modifier,
    viewModel: NotificationViewModel = hiltViewModel(),
    onOpen: () -> Unit = {},
    onNotificationId: (Long) -> Unit = {},
    onSearchChange: (String) -> Unit = {},
    onFilterChange: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    initialSelectedNotificationId: UUID? = null,
    onNotificationOpened: (Boolean) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // remember uses initialSelectedNotificationId only on first composition; later changes to that
    // parameter reach the selection through the LaunchedEffect below.
    var selectedNotificationId by remember { mutableStateOf(initialSelectedNotificationId) }

    // Keyed on the id, so this reruns whenever the caller passes a different id. A null id does
    // nothing and leaves any current selection in place.
    LaunchedEffect(initialSelectedNotificationId) {
        if (initialSelectedNotificationId != null) {
            selectedNotificationId = initialSelectedNotificationId
            viewModel.markAsRead(initialSelectedNotificationId)
            onNotificationOpened(true)
        }
    }

    // Every resume asks the view model to refresh shade status; pausing or leaving composition
    // does nothing extra.
    LifecycleResumeEffect(Unit) {
        viewModel.refreshShadeStatus()
        onPauseOrDispose { }
    }
    // The lookup yields null when no current item has the selected id, which makes the host hide
    // the detail even though the id is still stored.
    NotificationHost(
        state = state,
        selectedNotification = state.items.firstOrNull { it.id == selectedNotificationId },
        modifier = modifier,
        onOpen = onOpen,
        onMarkAllRead = viewModel::markAllAsRead,
        onRowClick = {
            viewModel.markIfUnread(it)
            selectedNotificationId = it.id
            onNotificationOpened(false)
        },
        onClearSelection = { selectedNotificationId = null },
        onNotificationId = onNotificationId,
        onSearchChange = onSearchChange,
        onFilterChange = onFilterChange,
        onRetry = viewModel::incrementRefreshTrigger,
        errorDiagnostics = if (state.errorMessage != null && state.items.isEmpty()) {
            // Diagnostics and status appear only when there is an error and no items, so a failed
            // refresh over an already loaded list shows no error UI.
            rememberXfdmErrorDiagnostics("notification-error", streakCount = state.consecutiveFailures)
        } else {
            null
        },
        errorStatus = if (state.errorMessage != null && state.items.isEmpty()) {
            // The status entry gets the caller's onRetry, while the screen's own retry goes to
            // viewModel.incrementRefreshTrigger.
            rememberXfdmErrorStatusEntry("notification-error", onRetry)
        } else {
            null
        },
    )
}

@Composable
internal fun NotificationHost(
    state: NotificationUiState,
    selectedNotification: XfdmNotification?,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onMarkAllRead: () -> Unit = {},
    onRowClick: (XfdmNotification) -> Unit = {},
    onClearSelection: () -> Unit = {},
    onNotificationId: (Long) -> Unit = {},
    onSearchChange: (String) -> Unit = {},
    onFilterChange: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    errorStatus: XfdmErrorStatusEntry? = null,
    values: PaddingValues? = null,
) {
    // Keeps the last shown notification so the detail stays filled while it animates out.
    var retainedNotification by remember { mutableStateOf(selectedNotification) }
    // Starting the transition at the initial selection means a route opened with a selection shows
    // the detail at once, with no enter animation.
    val detailVisibility = remember { MutableTransitionState(selectedNotification != null) }

    // retainedNotification is updated only for non-null values, so after clearing it still holds
    // the last shown item.
    LaunchedEffect(selectedNotification) {
        selectedNotification?.let { retainedNotification = it }
        detailVisibility.targetState = selectedNotification != null
    }
    // When the selection goes from an item to null, this falls back to the retained item, so the
    // detail keeps its content during the 220 ms exit.
    val activeDetailNotification = selectedNotification ?: retainedNotification
    // True while the detail is visible or entering or leaving, which disables the list's back
    // action for that whole time.
    val showDetail = detailVisibility.currentState || detailVisibility.targetState

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NotificationScreen(
            state = state,
            onBack = onOpen,
            onMarkAllRead = onMarkAllRead,
            onRowClick = onRowClick,
            onRetry = onRetry,
            diagnostics = errorDiagnostics,
            errorStyle = errorStatus,
            contentPadding = values,
            backEnabled = !showDetail,
        )
        // The offsets depend on width: for 1000 px the detail enters 200 px from the right (it /
        // 5) and exits toward 142 px (it / 7, integer division).
        AnimatedVisibility(
            visibleState = detailVisibility,
            enter = slideInHorizontally(
                animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing()),
                initialOffsetX = { it / 5 },
            ) + fadeIn(animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing())),
            exit = slideOutHorizontally(
                animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing()),
                targetOffsetX = { it / 7 },
            ) + fadeOut(animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing())),
        ) {
            // Guards the case where nothing has ever been selected, so the retained value is still
            // null.
            if (activeDetailNotification != null) {
                NotificationDetailScreen(
                    notification = activeDetailNotification,
                    onBack = onClearSelection,
                    onAnimeClick = onNotificationId,
                    onIssueClick = onSearchChange,
                    onExamClick = onFilterChange,
                    contentPadding = values,
                )
            }
        }
    }
}

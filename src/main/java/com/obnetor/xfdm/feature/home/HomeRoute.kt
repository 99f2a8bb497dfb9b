/*
 * Builds the home route. It collects state from three view models, reports sorted popup
 * announcements to the caller once loading settles, and sends ad page-lifecycle events keyed by a
 * page id that lives as long as this composition. It then passes everything to HomeScreen. While
 * the ad surface is active, the page is entered on activation, returned on every resume, made
 * visible once content is ready, and left on dispose or deactivation.
 */
package com.obnetor.xfdm.feature.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry
import java.util.Locale
import java.util.UUID
import app.home.HomeAnnouncement

@Composable
fun HomeRoute(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = hiltViewModel(),
    advertisingViewModel: HomeAdvertisingViewModel = hiltViewModel(),
    serviceStatusViewModel: HomeServiceStatusViewModel = hiltViewModel(),
    onOpenProgram: (Long) -> Unit = {},
    onOpenChannel: (Long) -> Unit = {},
    onOpenSchedule: () -> Unit = {},
    onOpenSearch: () -> Unit = {},
    isCompactLayout: Boolean = false,
    onSectionSelected: (HomeSection) -> Unit = {},
    onOpenYouTube: (String) -> Unit = {},
    onOpenLink: (String) -> Unit = {},
    onAnnouncementAction: (HomeAnnouncement) -> Unit = {},
    onHomeContentReady: (List<HomeAnnouncement>) -> Unit = {},
    onOpenPlayer: (HomePlaybackTarget) -> Unit = {},
    onOpenErrorDiagnostics: () -> Unit = {},
    isAdSurfaceActive: Boolean = true,
    onPageSurfaceChanged: (String, Boolean) -> Unit = { _, _ -> },
    contentPadding: PaddingValues? = null
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val homeAdvertisingState by advertisingViewModel.stateFlow.collectAsStateWithLifecycle()
    val serviceStatusUiState by serviceStatusViewModel.uiState.collectAsStateWithLifecycle()

    // Runs on every resume, including the first, so service status is refetched whenever the
    // screen comes back to the foreground.
    LifecycleResumeEffect(Unit) {
        serviceStatusViewModel.refresh()
        onPauseOrDispose {}
    }

    // The id survives recomposition; a new id is made only when the route leaves composition and
    // enters again.
    val pageInstanceId = remember { UUID.randomUUID().toString() }
    val contentReady = uiState is HomeContentState.Content
    val popupAnnouncements = uiState.popupAnnouncements()
    // Any other state, such as loading, withholds the callback. Empty and Error report an empty
    // list, because popupAnnouncements only reads Content.
    val popupAnnouncementsReady = uiState is HomeContentState.Content ||
        uiState is HomeContentState.Empty ||
        uiState is HomeContentState.Error
    // The effects below always call the latest lambda without restarting when the caller passes a
    // new one.
    val popupAnnouncementsCallback = rememberUpdatedState(onHomeContentReady)
    // Fires again whenever the sorted list changes by equality, not only on the first ready state.
    LaunchedEffect(popupAnnouncementsReady, popupAnnouncements) {
        if (popupAnnouncementsReady) {
            popupAnnouncementsCallback.value(popupAnnouncements)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Clears the caller's popup list when this route leaves composition.
            popupAnnouncementsCallback.value(emptyList())
        }
    }

    // When isAdSurfaceActive flips from true to false, onDispose still sees the old true value, so
    // onPageLeft runs before the inactive pass. Leaving undoes entering in reverse order.
    DisposableEffect(pageInstanceId, isAdSurfaceActive) {
        if (isAdSurfaceActive) {
            onPageSurfaceChanged(pageInstanceId, true)
            advertisingViewModel.onPageEntered(pageInstanceId)
        }
        onDispose {
            if (isAdSurfaceActive) {
                advertisingViewModel.onPageLeft(pageInstanceId)
                onPageSurfaceChanged(pageInstanceId, false)
            }
        }
    }

    // On first display this fires alongside onPageEntered, so the view model gets both entered and
    // returned for the same id.
    LifecycleResumeEffect(pageInstanceId, isAdSurfaceActive) {
        if (isAdSurfaceActive) {
            advertisingViewModel.onPageReturned(pageInstanceId)
        }
        onPauseOrDispose {}
    }

    // Fires again each time contentReady or isAdSurfaceActive becomes true again while the other
    // is true.
    LaunchedEffect(pageInstanceId, contentReady, isAdSurfaceActive) {
        if (contentReady && isAdSurfaceActive) {
            advertisingViewModel.onPageVisible(pageInstanceId)
        }
    }

    val errorState = uiState as? HomeContentState.Error
    val errorDiagnostics = if (errorState == null) {
        null
    } else {
        // The remember call stays conditional on Error, so the diagnostics reset once the state
        // leaves Error.
        rememberXfdmErrorDiagnostics("home-error", streakCount = errorState.consecutiveFailures)
    }
    val errorStatusEntry = if (errorState == null) {
        null
    } else {
        rememberXfdmErrorStatusEntry("home-error", onOpenErrorDiagnostics)
    }

    HomeScreen(
        uiState,
        homeAdvertisingState.operationalAdsVisible,
        isAdSurfaceActive,
        modifier,
        onOpenProgram,
        onOpenChannel,
        onOpenSchedule,
        onOpenSearch,
        isCompactLayout,
        onSectionSelected,
        onOpenYouTube,
        onOpenLink,
        onAnnouncementAction,
        onOpenPlayer,
        viewModel::retry,
        viewModel::refresh,
        serviceStatusUiState,
        onOpenErrorDiagnostics,
        errorDiagnostics,
        errorStatusEntry,
        contentPadding
    )
}

// Popup announcements with a non-blank id, pinned first, then by severity, then by newest date, then feed order.
fun HomeContentState.popupAnnouncements(): List<HomeAnnouncement> {
    // Any state other than Content yields an empty list.
    return (this as? HomeContentState.Content)?.feed?.announcements.orEmpty()
        .mapIndexedNotNull { index, announcement ->
            val announcementId = announcement.id.trim()
            // A blank or whitespace-only id drops the item, and kept items carry the trimmed id.
            if (announcementId.isEmpty() || !announcement.isPopup()) return@mapIndexedNotNull null
            IndexedValue(index, announcement.copy(id = announcementId))
        }
        .sortedWith(
            compareByDescending<IndexedValue<HomeAnnouncement>> { it.value.pinned }
                .thenByDescending { it.value.severityRank() }
                .thenByDescending(
                    selector = { it.value.publishedAt?.trim().orEmpty().ifEmpty { it.value.startsAt?.trim().orEmpty() } }
                )
                .thenBy { it.index }
        )
        .map(IndexedValue<HomeAnnouncement>::value)
}

private fun HomeAnnouncement.severityRank(): Int {
    // For example, " Critical " gives 2. Null or any unknown value gives 0.
    return when (severity?.trim()?.lowercase(Locale.ROOT)) {
        "critical" -> 2
        "warning" -> 1
        else -> 0
    }
}

fun HomeAnnouncement.isPopup(): Boolean {
    // A null displayMode counts as not popup.
    return displayMode?.trim()
        ?.equals("popup", ignoreCase = true) == true
}

package com.obnetor.appupdate

// The shell's content for the download area: calls MediaDownloadRoute, MediaDownloadPicker, MediaStorageManagementRoute.

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.download.MediaDownloadPicker
import com.obnetor.xfdm.feature.download.MediaDownloadRoute
import com.obnetor.xfdm.feature.download.MediaStorageManagementRoute

@Composable
fun AnimatedContentSlot(
    loadingNext: MutableState<Boolean>,
    onDownloadRouteChange: () -> Unit,
    bounceCheckTask: MutableState<Boolean>,
    disableSmoothScroll: MutableState<Boolean>,
    previousHomeTabIndex: MutableState<Boolean>,
    initialCursor: MutableState<Long?>,
    newPagingState: MutableState<Long?>,
    cacheKey: MutableState<String?>,
    renderHero: MutableState<Long?>,
    ageGateTablet: MutableState<Boolean>,
    onBack: (Long) -> Unit,
    content: (@Composable (() -> Unit, (Long) -> Unit, (Long, Long) -> Unit) -> Unit)?,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // Each lambda only forwards to its reset helper with the captured states, so callers never
    // touch those states directly.
    val resetRuntimeState = { resetPanelState(loadingNext) }
    val resetLevelSync = { value: Long, itemId: Long -> resetSessionState(onDownloadRouteChange, bounceCheckTask, disableSmoothScroll, previousHomeTabIndex, loadingNext, initialCursor, newPagingState, cacheKey, renderHero, ageGateTablet, value, itemId) }
    val onBackWithReset = { value: Long -> dismissAndSelectId(onBack, loadingNext, value) }
    // Falls back to the built-in download screen when no custom content is supplied
    content?.invoke(resetRuntimeState, onBackWithReset, resetLevelSync) ?: MediaDownloadRoute(
        resetRuntimeState,
        onBackWithReset,
        resetLevelSync
    )

}

@Composable
internal fun downloadsManagementContent(onBack: () -> Unit, onManageDownloads: () -> Unit) {
    MediaStorageManagementRoute(onBack = onBack, onManageDownloads = onManageDownloads)
}

// The picker's dismiss sets the request back to null, which removes the picker from composition.
@Composable
internal fun DownloadPickerContent(request: DownloadPickerTarget, onDismiss: () -> Unit) {
    MediaDownloadPicker(request, onDismiss)
}

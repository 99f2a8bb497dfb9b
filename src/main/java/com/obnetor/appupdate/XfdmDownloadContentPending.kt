package com.obnetor.appupdate

// Transitional: the same functions as XfdmDownloadContent.kt, drawing nothing, while the download area's
// MediaDownloadRoute, MediaDownloadPicker, MediaStorageManagementRoute do not compile yet (issue 8).
// When they do: delete this file and take XfdmDownloadContent.kt out of out-of-build.txt.

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obnetor.xfdm.feature.download.DownloadPickerTarget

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
}

@Composable
internal fun downloadsManagementContent(onBack: () -> Unit, onManageDownloads: () -> Unit) {
}

@Composable
internal fun DownloadPickerContent(request: DownloadPickerTarget, onDismiss: () -> Unit) {
}

package com.obnetor.appupdate

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dravovex.OperationalAdMaterial
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeRoute
import com.obnetor.xfdm.feature.play.PlayProductFeedbackRequest
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import com.obnetor.xfdm.feature.profile.ProfilePlaybackTarget
import com.obnetor.xfdm.feature.search.SearchRoute
import java.util.UUID

private fun createBooleanState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Only the material's click URL is passed on. Other fields of the material are not used.
 */
private fun forwardMaterialToAd(router: AdClickRouter, material: OperationalAdMaterial) {
    router.openAdClick(material.clickUrl)
}

/**
 * Integer division truncates toward zero, e.g. 20 gives 2 and -20 gives -2.
 */
private fun splitIntoNinths(value: Int): Int = value / 9

private fun readFeedbackPrefill(state: MutableState<ProductFeedbackPrefill?>): ProductFeedbackPrefill? = state.value

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun updateSearchQuery(state: MutableState<String?>, query: String) {
    state.value = query
}

private fun setSelectedUuid(state: MutableState<UUID?>, uuid: UUID) {
    state.value = uuid
}

private fun forwardPageInstanceIdOrNull(
    onPageInstanceId: (String?) -> Unit,
    pageInstanceId: String,
    tracked: Boolean,
) {
    // Untracked pages report null instead of their id, so the receiver sees no current page
    // instance.
    onPageInstanceId(if (tracked) pageInstanceId else null)
}

@Composable
private fun AnimatedVisibilityScope.OverlayActionsContent(
    content: @Composable (onDismiss: () -> Unit, onConfirm: () -> Unit) -> Unit,
    overlayState: MutableState<Boolean>,
    queuedDialogState: MutableState<Boolean>,
    queuedDialogShownState: MutableState<Boolean>,
    confirmDialogState: MutableState<Boolean>,
) {
    // Keyed on the state holders, so content receives the same lambda instances across
    // recompositions until a holder is replaced.
    val onDismiss = remember(overlayState, queuedDialogState, queuedDialogShownState) {
        { dismissOverlay(overlayState, queuedDialogState, queuedDialogShownState) }
    }
    val onConfirm = remember(queuedDialogState, overlayState, confirmDialogState) {
        { openConfirmDialog(queuedDialogState, overlayState, confirmDialogState) }
    }
    content(onDismiss, onConfirm)
}

private fun setFeedbackPrefill(state: MutableState<ProductFeedbackPrefill?>, prefill: ProductFeedbackPrefill?) {
    state.value = prefill
}

private fun setPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun updateLongCounter(state: MutableLongState, value: Long) {
    setLongCounter(state, value)
}

private fun createNullableState(): MutableState<Any?> = mutableStateOf(null)

/**
 * Prepares a playback bug report from the player's request. Every state is written before the
 * report is made visible, so the sheet opens with its prefill already in place.
 */
private fun openPlaybackFeedback(
    prefillState: MutableState<ProductFeedbackPrefill?>,
    requestCountState: MutableIntState,
    pendingFeedbackIdState: MutableState<String?>,
    flagState: MutableState<Boolean>,
    feedbackVisibleState: MutableState<Boolean>,
    request: PlayProductFeedbackRequest,
) {
    // The first field is left empty. The title and diagnostics come from the request, and the area
    // and type are fixed to Playback and Bug.
    setFeedbackPrefill(
        prefillState,
        ProductFeedbackPrefill("", request.title, ProductIssueArea.Playback, ProductIssueType.Bug, request.diagnostics),
    )
    // Bumps the counter on every call, so a second identical request still changes a state value
    // even when the prefill equals the previous one. Int overflow wraps past Int.MAX_VALUE.
    setFeedbackRequestCount(requestCountState, readFeedbackRequestCount(requestCountState) + 1)
    // Clears any pending feedback id, so this report is not tied to an earlier one.
    setPendingFeedbackId(pendingFeedbackIdState, null)
    setBooleanFlag(flagState, true)
    setFeedbackVisible(feedbackVisibleState, true)
}

// Closes the overlay and, if a dialog was queued behind it, shows that dialog instead.
private fun dismissOverlay(
    overlayState: MutableState<Boolean>,
    queuedDialogState: MutableState<Boolean>,
    queuedDialogShownState: MutableState<Boolean>,
) {
    setOverlayShown(overlayState, false)
    // The queued flag is checked after hiding the overlay, and it is cleared before the dialog is
    // shown, so it is consumed once.
    if (isQueuedDialogPending(queuedDialogState)) {
        setQueuedDialogPending(queuedDialogState, false)
        setQueuedDialogShown(queuedDialogShownState, true)
    }
}

private fun createFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun createOptionalState(): MutableState<Any?> = mutableStateOf(null)

private fun updateFloatState(state: MutableFloatState, value: Float) {
    setFloatState(state, value)
}

private fun readSearchQuery(state: MutableState<String?>): String? = state.value

@Composable
private fun ResolvedSearchContent(
    isExamMode: Boolean,
    adClickRouter: AdClickRouter,
    tracker: AnalyticsTracker,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    profileTabRequestState: MutableIntState,
    onTabSelected: (XfdmTab) -> Unit,
    isActive: Boolean,
    onPageInstanceChanged: (String?) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (String) -> Unit,
) {
    // The bound reference is rebuilt only when the router instance changes.
    val onAdClick = remember(adClickRouter) { adClickRouter::openAdClick }
    // Search completion goes only to analytics. Position and completion flag are passed through
    // unchanged.
    val onSearchCompleted = remember(tracker) {
        { positionMs: Long, completed: Boolean -> trackPlaybackEvent(tracker, positionMs, completed) }
    }
    val onExamEntryClick = remember(isExamMode, onOpenExam, profileTabRequestState, onTabSelected) {
        { openExamEntry(isExamMode, onOpenExam, onTabSelected, profileTabRequestState) }
    }
    val onPageInstance = remember(onPageInstanceChanged) {
        { pageInstanceId: String, tracked: Boolean ->
            forwardPageInstanceIdForSearch(onPageInstanceChanged, pageInstanceId, tracked)
        }
    }
    SearchRoute(
        onBack = onBack,
        isExamMode = isExamMode,
        onAnimeClick = onAnimeClick,
        onAdClick = onAdClick,
        onSearchCompleted = onSearchCompleted,
        onExamEntryClick = onExamEntryClick,
        isActive = isActive,
        onPageInstanceChanged = onPageInstance,
    )
}

/**
 * Unlike dismissOverlay, this drops the queued dialog before hiding the overlay, so confirming
 * never brings the queued dialog up afterwards.
 */
private fun openConfirmDialog(
    queuedDialogState: MutableState<Boolean>,
    overlayState: MutableState<Boolean>,
    confirmDialogState: MutableState<Boolean>,
) {
    setQueuedDialogPending(queuedDialogState, false)
    setOverlayShown(overlayState, false)
    setConfirmDialogShown(confirmDialogState, true)
}

private fun isSearchOverlayOpen(state: MutableState<Boolean>): Boolean = state.value

private fun readLongValue(state: MutableState<Long?>): Long? = state.value

private fun readSearchFieldActive(state: MutableState<Boolean>): Boolean = isSearchFieldActive(state)

private fun setSearchQuery(state: MutableState<String?>, query: String?) {
    state.value = query
}

/**
 * Reports through AnalyticsEvents.instance.searchCompleted with the given position in milliseconds
 * and the completed flag.
 */
private fun trackPlaybackEvent(
    tracker: AnalyticsTracker,
    positionMs: Long,
    completed: Boolean,
) {
    tracker.setListener(
        AnalyticsEvents.instance.searchCompleted(
            positionMs = positionMs,
            completed = completed,
        ),
    )
}

/**
 * Integer division truncates toward zero, e.g. 20 gives 2 and -20 gives -2.
 */
private fun splitIntoSevenths(value: Int): Int = value / 7

private fun setBooleanFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun setOptionalLong(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun updateDialogFlag(state: MutableState<Boolean>, visible: Boolean) {
    updateFlagState(state, visible)
}

private fun createLongCounter(): MutableLongState = mutableLongStateOf(0L)

// In exam mode opens the comprehensive exam, otherwise switches to the profile tab.
private fun openExamEntry(
    isExamMode: Boolean,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    onTabSelected: (XfdmTab) -> Unit,
    profileTabRequestState: MutableIntState,
) {
    if (isExamMode) {
        onOpenExam(ProfileExamPart.Comprehensive, null)
    } else {
        // The counter changes on every non-exam entry, even when Profile is already the selected
        // tab, so the request is distinguishable from the previous one.
        setProfileTabRequest(profileTabRequestState, readProfileTabRequest(profileTabRequestState) + 1)
        onTabSelected(XfdmTab.Profile)
    }
}

/**
 * Truncating division, e.g. 17 gives 1.
 */
private fun splitIntoNinthsIndex(value: Int): Int = value / 9

private fun createLoadingFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun createSelectedItemState(): MutableState<Any?> = mutableStateOf(null)

private fun setHomeVisible(state: MutableState<Boolean>, visible: Boolean) {
    updateEnabledState(state, visible)
}

private fun readLongCounter(state: MutableLongState): Long = state.longValue

private fun forwardPageInstanceIdForSearch(
    onPageInstanceId: (String?) -> Unit,
    pageInstanceId: String,
    tracked: Boolean,
) {
    // Same rule as the home variant: the id is forwarded only when tracked, otherwise null.
    onPageInstanceId(if (tracked) pageInstanceId else null)
}

private fun showSearchPanel(state: MutableState<Boolean>) {
    updateEnabledState(state, true)
}

private fun isReportDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun readSelectedLongValue(state: MutableState<Long?>): Long? = state.value

private fun updateSelectedTab(state: MutableState<XfdmTab>, tab: XfdmTab) {
    setSelectedTab(state, tab)
}

private fun setLongCounter(state: MutableLongState, value: Long) {
    state.longValue = value
}

@Composable
private fun ResolvedHomeContent(
    adClickRouter: AdClickRouter,
    context: Context,
    onTabSelected: (XfdmTab) -> Unit,
    onHistoryClick: () -> Unit,
    isExamMode: Boolean,
    onSectionClick: (String) -> Unit,
    onBannerClick: (String) -> Unit,
    onPlaybackClick: (ProfilePlaybackTarget) -> Unit,
    onExamEntryClick: () -> Unit,
    isActive: Boolean,
    onPageInstanceChanged: (String?) -> Unit,
    onSearchClick: () -> Unit,
    onAnimeClick: (String) -> Unit,
    onMoreClick: (String) -> Unit,
) {
    // The bound reference is rebuilt only when the router instance changes.
    val onAdClick = remember(adClickRouter) { adClickRouter::openAdClick }
    // Holds a reference bound to this Context. A new context yields a new callback.
    val onLinkClick = remember(context) { context::openExternalUrl }
    val onHomePlaybackClick = remember(onPlaybackClick) {
        { target: HomePlaybackTarget -> openHomePlaybackTarget(onPlaybackClick, target) }
    }
    val onPageInstance = remember(onPageInstanceChanged) {
        { pageInstanceId: String, tracked: Boolean ->
            forwardPageInstanceIdForHome(onPageInstanceChanged, pageInstanceId, tracked)
        }
    }
    HomeRoute(
        onAnimeClick = onAnimeClick,
        onTabSelected = onTabSelected,
        onSearchClick = onSearchClick,
        onHistoryClick = onHistoryClick,
        isExamMode = isExamMode,
        onMoreClick = onMoreClick,
        onAdClick = onAdClick,
        onLinkClick = onLinkClick,
        onSectionClick = onSectionClick,
        onBannerClick = onBannerClick,
        onPlaybackClick = onHomePlaybackClick,
        onExamEntryClick = onExamEntryClick,
        isActive = isActive,
        onPageInstanceChanged = onPageInstance,
    )
}

/**
 * Passes the caller's action through unchanged. No remember wrapper, so identity follows the
 * caller.
 */
@Composable
private fun AnimatedVisibilityScope.AnimatedActionContent(
    content: @Composable (onAction: () -> Unit) -> Unit,
    onAction: () -> Unit,
) {
    content(onAction)
}

private fun isHomeVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectedLongValue(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setOverlayVisible(state: MutableState<Boolean>, visible: Boolean) {
    setVisible(state, visible)
}

private fun readFloatValue(state: MutableFloatState): Float = state.floatValue

private fun openHomePlaybackTarget(
    onPlaybackClick: (ProfilePlaybackTarget) -> Unit,
    target: HomePlaybackTarget,
) {
    // Copies the home target field by field. The argument order of animeId, title, positionMs and
    // episodeIndex must match the ProfilePlaybackTarget constructor.
    onPlaybackClick(ProfilePlaybackTarget(target.animeId, target.animeTitle, target.positionMs, target.episodeIndex))
}

/**
 * Truncating division, e.g. 13 gives 1.
 */
private fun splitIntoSeventhsIndex(value: Int): Int = value / 7

private fun setLoadingFlag(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun createVisibilityFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun setBannerVisible(state: MutableState<Boolean>, visible: Boolean) {
    updateHiddenState(state, visible)
}

private fun setFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun forwardPageInstanceIdForHome(
    onPageInstanceId: (String?) -> Unit,
    pageInstanceId: String,
    tracked: Boolean,
) {
    // The id is forwarded only when tracked, otherwise null.
    onPageInstanceId(if (tracked) pageInstanceId else null)
}

/**
 * Truncating division, e.g. 8 gives 0.
 */
private fun splitIntoNinthsOffset(value: Int): Int = value / 9

private fun createIntCounter(): MutableIntState = mutableIntStateOf(0)

private fun createActiveItemState(): MutableState<Any?> = mutableStateOf(null)

private fun setDrawerVisible(state: MutableState<Boolean>, visible: Boolean) {
    updateOpenState(state, visible)
}

private fun isSearchFieldActive(state: MutableState<Boolean>): Boolean = state.value

// Shows [content] only; the slot's own callbacks and flag are not used here.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun SlotContent(
    content: @Composable () -> Unit,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    expanded: Boolean,
) {
    content()
}

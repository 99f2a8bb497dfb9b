package com.obnetor.appupdate

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.detail.AnimePlaybackKind
import com.obnetor.xfdm.feature.download.MediaDownloadRoute
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import com.obnetor.xfdm.feature.profile.productFeedbackRoute
import com.obnetor.xfdm.feature.profile.profileRoute
import com.obnetor.xfdm.feature.schedule.ScheduleRoute
import anime.detail.AnimePlaybackTarget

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
fun readIntState(state: MutableIntState): Int = state.intValue

fun readStringState(state: MutableState<String?>): String? = state.value

fun readBooleanStateFlag(state: MutableState<Boolean>): Boolean = readFlagState3(state)

fun readFloatState(source: State<Float>): Float = source.value

/**
 * Integer division truncates toward zero: 20 gives 2 and -20 gives -2.
 */
fun Int.divideBySeven(): Int = this / 7

/**
 * Truncates toward zero as well: 20 gives 2 and 8 gives 0.
 */
fun Int.divideByNine(): Int = this / 9

@Composable
fun ScheduleScreenContent(
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onNotificationClick: () -> Unit,
    isActive: Boolean
) {
    ScheduleRoute(
        onAnimeClick = onAnimeClick,
        onNotificationClick = onNotificationClick,
        isActive = isActive,
        onSearchClick = onSearchClick
    )

}
fun resetPanelState(target: MutableState<Boolean>) {
    setChecked(target, false)
}

fun setIntState(target: MutableIntState, value: Int) {
    target.intValue = value
}

fun setStringState(target: MutableState<String?>, value: String?) {
    target.value = value
}

fun setFlagStateValue(target: MutableState<Boolean>, value: Boolean) {
    setFlagEnabled(target, value)
}

fun clearPendingFlag(target: MutableState<Boolean>) {
    updateEnabledState(target, false)
}

@Composable
fun ProfileScreenContent(
    oldContentKey: MutableState<Boolean>,
    cacheKey: MutableIntState,
    renderHero: MutableState<String?>,
    verticalSafeDrawingPadding: MutableState<ProductFeedbackPrefill?>,
    initialCursor: MutableState<Boolean>,
    productFeedbackVisible: MutableState<Boolean>,
    previousHomeTabIndex: () -> Unit,
    enabled: Boolean,
    isActive: (Long, Long) -> Unit,
    keyFor: (String) -> Unit,
    passwordInput: MutableIntState,
    passwordVisible: MutableState<String?>,
    loading: MutableState<Boolean>,
    bounceCheckTask: (AdPresentationBlockReason, Boolean) -> Unit,
    onNext: AdClickRouter,
    targetKey: Boolean,
    onError: (String) -> Unit,
    previousTabIndex: MutableIntState,
    ageGateOpen: MutableIntState,
    ageGatePersisting: MutableState<String?>,
    passwordInputVisible: MutableLongState,
    onSettingsClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (AnimePlaybackTarget) -> Unit,
    onNavigationVisibilityChange: (Boolean) -> Unit
) {
    val animeProfileContent = { openAnimePanel(oldContentKey) }
    val animeProfileScreen = { advancePageAndReset(cacheKey, renderHero, verticalSafeDrawingPadding, initialCursor, productFeedbackVisible) }
    val clearDownloadTasks = { openSageArea(keyFor) }
    val clearOfflineHydrationState = { advanceAndResetSearch(passwordInput, passwordVisible, loading) }
    // These reads happen during composition, so Compose recomposes this function when any of the
    // read states change.
    val enabledOrError = getIntState(previousTabIndex)
    val currentIndex = getCurrentIndex(ageGateOpen)
    val fetchRemoteData = { blocked: Boolean -> notifyAuthBlockChanged(bounceCheckTask, blocked) }
    // Bound method reference: clicks go to this particular onNext instance.
    val renderHomeContent = onNext::handleProfileAdClick
    val loadImageCache = { pageInstanceId: String, visible: Boolean -> notifyPageInstance(onError, pageInstanceId, visible) }
    val onPaymentBlockChange = { blocked: Boolean -> notifyPaymentBlock(bounceCheckTask, blocked) }
    val isConfiguredTimeRangeEnabled = readSearchQuery(ageGatePersisting)
    val resolveLevelSync = readLongCounter(passwordInputVisible)
    // The prefill is written into the prefill state and the same counter and flags used by the
    // feedback click are updated.
    val onReportIssue = { prefill: ProductFeedbackPrefill -> onPrefillApplied(verticalSafeDrawingPadding, cacheKey, renderHero, initialCursor, productFeedbackVisible, prefill) }
    profileRoute(
        onSettingsClick = onSettingsClick,
        onDownloadsClick = animeProfileContent,
        onFeedbackClick = animeProfileScreen,
        onLoginClick = previousHomeTabIndex,
        isLoggedIn = enabled,
        onAnimeClick = onAnimeClick,
        onContinueWatchingClick = onContinueWatchingClick,
        onHistoryClick = isActive,
        onSageAreaClick = clearDownloadTasks,
        onSupportClick = clearOfflineHydrationState,
        unreadCount = enabledOrError,
        pendingCount = currentIndex,
        onNavigationVisibilityChange = onNavigationVisibilityChange,
        onAuthBlockChange = fetchRemoteData,
        onAdClick = renderHomeContent,
        adsEnabled = targetKey,
        onPageInstanceChange = loadImageCache,
        onPaymentBlockChange = onPaymentBlockChange,
        searchQuery = isConfiguredTimeRangeEnabled,
        refreshKey = resolveLevelSync,
        onReportIssue = onReportIssue
    )

}
fun resetSessionState(
    onDownloadRouteChange: () -> Unit,
    bounceCheckTask: MutableState<Boolean>,
    disableSmoothScroll: MutableState<Boolean>,
    previousHomeTabIndex: MutableState<Boolean>,
    loadingNext: MutableState<Boolean>,
    initialCursor: MutableState<Long?>,
    newPagingState: MutableState<Long?>,
    cacheKey: MutableState<String?>,
    renderHero: MutableState<Long?>,
    ageGateTablet: MutableState<Boolean>,
    previousLevelId: Long,
    previousIndex: Long
) {
    // The route-change callback runs before any state write, so it still sees the previous values
    // of these states.
    onDownloadRouteChange()
    updateEnabledState(bounceCheckTask, false)
    setVisible(disableSmoothScroll, false)
    setBooleanState2(previousHomeTabIndex, true)
    setChecked(loadingNext, false)
    // previousLevelId goes to initialCursor and previousIndex to newPagingState; swapping the
    // arguments would swap the two values.
    setOptionalLong(initialCursor, previousLevelId)
    setSelectedLongValue(newPagingState, previousIndex)
    // The cached key and hero id are cleared so they are not carried over into the next session.
    setStringState(cacheKey, null)
    setLongState(renderHero, null)
    setVisibleState(ageGateTablet, false)
}
/**
 * Starts as null, meaning no value has been set yet.
 */
fun createNullableStringState(): MutableState<String?> = mutableStateOf<String?>(null)

/**
 * Starts as null, meaning no id has been selected yet.
 */
fun createNullableLongState(): MutableState<Long?> = mutableStateOf<Long?>(null)

/**
 * True only for the Continue kind; every other kind gives false.
 */
fun AnimePlaybackTarget.isContinuePlayback(): Boolean = kind == AnimePlaybackKind.Continue

fun showSearchPanel2(state: MutableState<Boolean>) {
    setVisible(state, true)
}

fun openAnimePanel(state: MutableState<Boolean>) {
    setChecked(state, true)
}

/**
 * The flag is cleared before the callback runs, so onBack already observes loadingNext as false.
 */
fun dismissAndSelectId(
    onBack: (Long) -> Unit,
    loadingNext: MutableState<Boolean>,
    previousLevelId: Long
) {
    setChecked(loadingNext, false)
    onBack(previousLevelId)
}

fun readSelectedText(state: MutableState<String?>): String? = state.value

fun readLongState(state: MutableState<Long?>): Long? = state.value

fun hideSearchPanel(state: MutableState<Boolean>) {
    setVisible(state, false)
}

fun advancePageAndReset(
    cacheKey: MutableIntState,
    renderHero: MutableState<String?>,
    verticalSafeDrawingPadding: MutableState<ProductFeedbackPrefill?>,
    oldContentKey: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    // Bumps the counter by one (3 becomes 4) so anything keyed on it sees a new value, then clears
    // the stored text and prefill and sets the loading flag.
    setCounter(cacheKey, getCounter(cacheKey) + 1)
    setStringValue2(renderHero, null)
    writeIssueReport(verticalSafeDrawingPadding, null)
    setBooleanFlag(oldContentKey, false)
    setFlagValue(loading, true)
}

fun setSelectedText(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun setLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

fun removeLastEntry(
    keyFor: SnapshotStateList<Long>,
    loading: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>
) {
    // Pops only when the list has an entry, so calling this on an empty list is a no-op rather
    // than an index error.
    if (keyFor.isNotEmpty()) {
        keyFor.removeAt(keyFor.lastIndex)
    }
    // Checked after the pop, so the flags are cleared both when the last entry was just removed
    // and when the list was already empty. With a list of 3 ids, the flags stay set until the
    // third call.
    if (keyFor.isEmpty()) {
        setFlagActive(loading, false)
        setPanelOpen(panelOpen, false)
    }
}

fun openSageArea(onSelect: (String) -> Unit) {
    // Always passes this same fixed marker string, so the receiver must compare against exactly
    // this value.
    onSelect("__xfdm_sage_area__")
}

/**
 * Starts false.
 */
fun createBooleanState2(): MutableState<Boolean> = mutableStateOf(false)

fun createFlagState2(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Unlike removeLastEntry, this always resets both flags, whatever the list held.
 */
fun clearHistory(
    keyFor: SnapshotStateList<Long>,
    loading: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>
) {
    keyFor.clear()
    setFlagActive(loading, false)
    setPanelOpen(panelOpen, false)
}

fun advanceAndResetSearch(
    passwordInput: MutableIntState,
    passwordVisible: MutableState<String?>,
    bounceCheckTask: MutableState<Boolean>
) {
    // Same pattern: the counter moves from, say, 0 to 1, the text is cleared and the flag is
    // raised.
    setIntState(passwordInput, readIntState(passwordInput) + 1)
    setSelectedText(passwordVisible, null)
    setLoadingFlag(bounceCheckTask, true)
}

@Composable
fun ProductFeedbackContent(
    loadingNext: MutableState<Boolean>,
    onDownloadRouteChange: MutableState<String?>,
    bounceCheckTask: MutableState<ProductFeedbackPrefill?>,
    disableSmoothScroll: MutableState<Boolean>,
    previousHomeTabIndex: MutableIntState,
    initialCursor: MutableState<String?>,
    newPagingState: MutableState<Boolean>,
    cacheKey: MutableState<String?>,
    renderHero: MutableState<Boolean>,
    onBack: () -> Unit,
    onSelect: (Long) -> Unit,
    onDownloadRouteChange2: MutableIntState,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    val passwordInput = getCounter(onDownloadRouteChange2)
    val passwordVisible = getSelectedString(onDownloadRouteChange)
    val loading = readIssueReport(bounceCheckTask)
    // Dismissing clears the loading flag, stored text, prefill and the last flag, so a reopened
    // form starts without a prefill.
    val bounceCheckTask2 = {
        resetPlaybackState(
            loadingNext,
            onDownloadRouteChange,
            bounceCheckTask,
            disableSmoothScroll
        )
    }
    val oldContentKey = { advanceAndResetState(previousHomeTabIndex, initialCursor, newPagingState) }
    val keyFor = { id: Long ->
        resetAllPrompts(
            onBack,
            onSelect,
            loadingNext,
            onDownloadRouteChange,
            bounceCheckTask,
            disableSmoothScroll,
            cacheKey,
            renderHero,
            id
        )
    }
    // formKey comes from the counter, so a changed counter value gives the route a new key.
    productFeedbackRoute(
        onDismiss = bounceCheckTask2,
        formKey = passwordInput,
        initialDraft = passwordVisible,
        prefill = loading,
        onSubmitAnother = oldContentKey,
        onSubmitted = keyFor
    )

}
fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

fun addIdToList(keyFor: SnapshotStateList<Long>, id: Long) {
    // Appends without checking, so the same id can appear more than once.
    keyFor.add(id)
}

fun notifyAuthBlockChanged(
    bounceCheckTask: (AdPresentationBlockReason, Boolean) -> Unit,
    enabled: Boolean
) {
    // The block reason is always Authentication; only the enabled flag varies.
    bounceCheckTask(AdPresentationBlockReason.Authentication, enabled)
}

fun resetPlaybackState(
    loadingNext: MutableState<Boolean>,
    onDownloadRouteChange: MutableState<String?>,
    bounceCheckTask: MutableState<ProductFeedbackPrefill?>,
    disableSmoothScroll: MutableState<Boolean>
) {
    setFlagValue(loadingNext, false)
    setStringValue2(onDownloadRouteChange, null)
    writeIssueReport(bounceCheckTask, null)
    setBooleanFlag(disableSmoothScroll, false)
}

fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setVisibleState(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

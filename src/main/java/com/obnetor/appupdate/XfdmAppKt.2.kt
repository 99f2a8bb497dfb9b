package com.obnetor.appupdate

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.home.HomeAnnouncement
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.feature.discover.DiscoverRoute
import com.obnetor.xfdm.feature.notification.NotificationRoute
import com.obnetor.xfdm.feature.play.PlayEventArgs
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import com.obnetor.xfdm.feature.ranking.RankingRoute
import java.util.UUID

/**
 * Each of these factory functions returns a new state that starts as false.
 */
fun createDismissedFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun dismissPrompt(loadingFlag: MutableState<Boolean>, selectedText: MutableState<String?>) {
    loadingFlag.value = false
    selectedText.value = null
}

@Composable
fun ExamSubmissionsContent(
    loadingFlag: MutableState<Boolean>,
    selectedText: MutableState<String?>,
    counter: MutableIntState,
    scope: AnimatedVisibilityScope,
) {
    // `retryKey` and `subjectId` are read from state on each recomposition, and back clears both
    // the flag and the selected text through `dismissPrompt`.
    com.obnetor.xfdm.feature.exam.ExamSubmissionsRoute(
        onBack = { dismissPrompt(loadingFlag, selectedText) },
        retryKey = counter.intValue,
        subjectId = selectedText.value,
    )
}

fun markShown(flag: MutableState<Boolean>) {
    flag.value = true
}

fun createFalseState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun notifyPaymentBlock(
    onPaymentBlock: (AdPresentationBlockReason, Boolean) -> Unit,
    blocked: Boolean,
) {
    // The reason is always `Payment`; only the blocked value comes from the caller.
    onPaymentBlock(AdPresentationBlockReason.Payment, blocked)
}

fun createHiddenFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun markFlag(flag: MutableState<Boolean>) {
    flag.value = true
}

@Composable
fun RankingContent(
    onBack: () -> Unit,
    isEnabled: Boolean,
    onRefresh: () -> Unit,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
    RankingRoute(
        isEnabled = isEnabled,
        onOpenSearch = onSearchClick,
        onOpenMenu = onBack,
        onOpenAnime = onAnimeClick,
        onRefresh = onRefresh,
    )
}

@Composable
fun DiscoverContent(
    onBack: () -> Unit,
    isEnabled: Boolean,
    onRetry: () -> Unit,
    statusState: MutableState<DiscoverStatus?>,
    onSearchClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
) {
    DiscoverRoute(
        isEnabled = isEnabled,
        onOpenSearch = onSearchClick,
        onOpenMenu = onBack,
        onOpenAnime = onAnimeClick,
        onRetry = onRetry,
        errorMessage = statusState.value,
        onClearError = { clearDiscoverStatus(statusState) },
    )
}

@Composable
fun NotificationContent(
    visibleFlag: MutableState<Boolean>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    submissionCounter: MutableIntState,
    submissionText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
    onRefresh: () -> Unit,
    analytics: AnalyticsTracker,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    selectedUuid: UUID,
) {
    NotificationRoute(
        refreshRequestKey = selectedUuid,
        onOpenMenu = onBack,
        onOpenAnime = onAnimeClick,
        onOpenIssueComments = { issueId ->
            onIssueSelected(
                visibleFlag = visibleFlag,
                issueCounter = issueCounter,
                issueText = issueText,
                bugFlag = bugFlag,
                flagValue = flagValue,
                issueId = issueId,
            )
        },
        onOpenExamSubmission = { subjectId ->
            onSubmissionSelected(
                visibleFlag = visibleFlag,
                submissionCounter = submissionCounter,
                selectedText = submissionText,
                loadingFlag = loadingFlag,
                submissionId = subjectId,
            )
        },
        onRefresh = onRefresh,
        onPanelOpenChanged = { open -> logNotificationOpen(analytics, open) },
    )
}

fun resetAllStates(
    flag: MutableState<Boolean>,
    optionalId: MutableState<Long?>,
    selectedId: MutableState<Long?>,
    selectedName: MutableState<String?>,
    longId: MutableState<Long?>,
    visibleFlag: MutableState<Boolean>,
    checked: MutableState<Boolean>,
) {
    // Read before the reset below, because the flag is cleared at 165; `checked` becomes true only
    // if the flag was true on entry, and is otherwise left as it was.
    val wasPending = flag.value
    optionalId.value = null
    selectedId.value = null
    selectedName.value = null
    longId.value = null
    visibleFlag.value = false
    flag.value = false
    if (wasPending) {
        checked.value = true
    }
}

/**
 * Runs `first` and then `second`, and sets the flag to true only after both return; if either
 * throws, the flag keeps its old value.
 */
fun runThenReset(first: () -> Unit, second: () -> Unit, flag: MutableState<Boolean>) {
    first()
    second()
    flag.value = true
}

fun advanceAndResetState(
    counter: MutableIntState,
    selectedText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
) {
    // Bumping the counter here changes any key built from it even though the text is cleared,
    // while `loadingFlag` is set to true.
    counter.intValue = counter.intValue + 1
    selectedText.value = null
    loadingFlag.value = true
}

fun onListReceived(list: List<*>) = Unit

fun resetAllPrompts(
    onClose: () -> Unit,
    onSelected: (Long) -> Unit,
    stabilityFlag: MutableState<Boolean>,
    issueId: MutableState<String?>,
    prefill: MutableState<ProductFeedbackPrefill?>,
    bugFlag: MutableState<Boolean>,
    enabledFlag: MutableState<Boolean>,
    visibleFlag: MutableState<Boolean>,
    id: Long,
) {
    // All the state is cleared before `onClose` and `onSelected` run, so both callbacks see the
    // reset values.
    stabilityFlag.value = false
    issueId.value = null
    prefill.value = null
    bugFlag.value = false
    enabledFlag.value = false
    visibleFlag.value = false
    onClose()
    onSelected(id)
}

fun onItemSelected(onSelect: (Long) -> Unit, panelOpen: MutableState<Boolean>, id: Long) {
    // The panel is marked open before `onSelect` runs, so the callback sees it open.
    panelOpen.value = true
    onSelect(id)
}

fun clearFilterState(downloadState: MutableState<DownloadTarget?>) {
    downloadState.value = null
}

fun onIssueSelected(
    visibleFlag: MutableState<Boolean>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    issueId: String,
) {
    visibleFlag.value = false
    // The counter is bumped even when the same issue id is chosen again, so readers keyed on it
    // still see a change (for example 3 becomes 4 while the id stays the same).
    issueCounter.intValue = issueCounter.intValue + 1
    issueText.value = issueId
    bugFlag.value = false
    flagValue.value = true
}

fun onSubmissionSelected(
    visibleFlag: MutableState<Boolean>,
    submissionCounter: MutableIntState,
    selectedText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
    submissionId: String,
) {
    visibleFlag.value = false
    // Same rule as for issues: choosing the same submission id twice still changes the counter.
    submissionCounter.intValue = submissionCounter.intValue + 1
    selectedText.value = submissionId
    loadingFlag.value = true
}

fun clearDiscoverStatus(statusState: MutableState<DiscoverStatus?>) {
    statusState.value = null
}

fun createCollapsedFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun clearSelection(selectedId: MutableState<Long?>, openFlag: MutableState<Boolean>) {
    selectedId.value = null
    openFlag.value = false
}

// Reports the page instance only while the page is visible, otherwise null.
fun forwardPageInstance(onPageInstance: (String?) -> Unit, pageInstanceId: String, visible: Boolean) {
    onPageInstance(if (!visible) null else pageInstanceId)
}

fun selectId(
    enabledFlag: MutableState<Boolean>,
    visibleFlag: MutableState<Boolean>,
    selectedId: MutableState<Long?>,
    id: Long,
) {
    enabledFlag.value = false
    visibleFlag.value = false
    selectedId.value = id
}

fun openFeedbackWithPrefill(
    prefillState: MutableState<ProductFeedbackPrefill?>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    prefill: ProductFeedbackPrefill,
) {
    // This mirrors issue selection, but the issue id is set to null, so only the prefill
    // identifies what is being opened; the counter still changes on every call.
    prefillState.value = prefill
    issueCounter.intValue = issueCounter.intValue + 1
    issueText.value = null
    bugFlag.value = false
    flagValue.value = true
}

/**
 * Integer division truncates, so 100 gives 14 and any size from 0 to 6 gives 0.
 */
fun seventhOf(size: Int): Int = size / 7

/**
 * Truncates the same way, so 100 gives 11 and any size below 9 gives 0.
 */
fun ninthOf(size: Int): Int = size / 9

fun clearTagSelection(
    selectedTag: MutableState<String?>,
    tagListFlag: MutableState<Boolean>,
    tagResultFlag: MutableState<Boolean>,
) {
    selectedTag.value = null
    tagListFlag.value = false
    tagResultFlag.value = false
}

// Blank tags are ignored; otherwise the other panels close and the trimmed tag is selected.
fun selectTag(
    enabledFlag: MutableState<Boolean>,
    visibleFlag: MutableState<Boolean>,
    panelFlag: MutableState<Boolean>,
    tagListFlag: MutableState<Boolean>,
    tagResultFlag: MutableState<Boolean>,
    selectedTag: MutableState<String?>,
    tag: String,
) {
    val trimmed = tag.trim()
    // A tag made only of whitespace trims to empty and leaves every flag and the selection
    // unchanged.
    if (trimmed.length > 0) {
        enabledFlag.value = false
        visibleFlag.value = false
        panelFlag.value = false
        tagListFlag.value = false
        tagResultFlag.value = false
        selectedTag.value = trimmed
    }
}

fun showAllTags(
    enabledFlag: MutableState<Boolean>,
    visibleFlag: MutableState<Boolean>,
    selectedTag: MutableState<String?>,
    tagListFlag: MutableState<Boolean>,
    tagResultFlag: MutableState<Boolean>,
) {
    enabledFlag.value = false
    visibleFlag.value = false
    selectedTag.value = null
    // The tag list is opened while the selection and the tag results are cleared.
    tagListFlag.value = true
    tagResultFlag.value = false
}

fun openFromTagResults(onSelect: (Long) -> Unit, tagResultFlag: MutableState<Boolean>, id: Long) {
    // The flag is set before `onSelect` runs, so the callback already sees it as true.
    tagResultFlag.value = true
    onSelect(id)
}

fun applyToggle(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * This and the functions below accept their arguments and discard them, so they can be passed
 * where a callback is required and nothing should happen.
 */
fun ignoreThemeModeChange(it: XfdmThemeMode) = Unit

fun ignoreNavigationBarStyleChange(it: XfdmNavigationBarStyle) = Unit

fun ignoreEnabledChange(enabled: Boolean) = Unit

fun ignoreVisibleChange(visible: Boolean) = Unit

fun ignoreCheckedChange(checked: Boolean) = Unit

fun doNothing() = Unit

fun ignoreClick() = Unit

fun ignoreBack() = Unit

fun ignoreDismiss() = Unit

fun ignoreRefresh() = Unit

fun ignoreAnnouncement(it: HomeAnnouncement) = Unit

fun ignoreAdBlock(reason: AdPresentationBlockReason, blocked: Boolean) = Unit

fun ignoreMessage(message: String?) = Unit

fun ignoreUpdateChannelChange(it: XfdmAppUpdateChannel) = Unit

fun ignorePlayEvent(event: PlayEventArgs?) = Unit

fun ignoreText(it: String) = Unit

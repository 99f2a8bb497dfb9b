/*
 * Keeps the app shell's UI state in Compose MutableState, MutableIntState and SnapshotStateList
 * holders that callers own and pass in, and renders the shell from those holders. Small top-level
 * helpers read or write a single holder. Grouped helpers reset several holders in a fixed order
 * and, where callbacks are passed, usually invoke them only after the writes, so those callbacks
 * see the reset state. A set of no-op functions match callback signatures. XfdmAppRootContent
 * reads the holders on each composition and shows either the settings pages or the tab content
 * with its navigation chrome, with overlays ordered by zIndex and by declaration order.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import adaptive.AdaptiveInfo
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import anime.detail.AnimePlaybackTarget
import app.home.HomeAnnouncement
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmBottomNavigation
import com.obnetor.xfdm.core.ui.navigation.XfdmLiquidBottomTabs
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationRail
import com.obnetor.xfdm.core.ui.navigation.XfdmNavigationType
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.core.ui.navigation.xfdmBottomNavigationPadding
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.model.detail.AnimePlaybackKind
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeSection
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill
import java.util.UUID
import app.liquid.glassBackdropSource
import app.liquid.rememberGlassBackdrop
import theme.XfdmMotion

/**
 * Returns the unboxed intValue. The counter helpers below read through it and write back the value
 * plus one.
 */
fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Returns null until a setter has stored a string in the holder.
 */
fun readStringState(state: MutableState<String?>): String? = state.value

/**
 * Delegates to readBooleanState, so both functions return the same value for the same holder.
 */
fun readBooleanStateFlag(state: MutableState<Boolean>): Boolean = readBooleanState(state)

/**
 * Takes a read-only State, so a caller can pass any Float state source, not only a mutable one.
 */
fun readFloatState(source: State<Float>): Float = source.value

/**
 * Integer division truncates toward zero: 20 gives 2, 6 gives 0 and -20 gives -2. divideByNine
 * works the same way with 9, so 20 gives 2 and 8 gives 0.
 */
fun Int.divideBySeven(): Int = this / 7

fun Int.divideByNine(): Int = this / 9

/**
 * Writes false through setBooleanState, the same writer that clearPendingFlag and hideSearchPanel
 * use.
 */
fun resetPanelState(target: MutableState<Boolean>) {
    setBooleanState(target, false)
}

/**
 * Assigns intValue directly. The increment helpers pair this with readIntState to produce the
 * value plus one.
 */
fun setIntState(target: MutableIntState, value: Int) {
    target.intValue = value
}

/**
 * Accepts null, which clears the holder.
 */
fun setStringState(target: MutableState<String?>, value: String?) {
    target.value = value
}

/**
 * Passes the given value straight to setBooleanState, whatever the holder currently holds.
 */
fun setFlagStateValue(target: MutableState<Boolean>, value: Boolean) {
    setBooleanState(target, value)
}

fun clearPendingFlag(target: MutableState<Boolean>) {
    setBooleanState(target, false)
}

/**
 * Runs onDownloadRouteChange first and then overwrites nine holders. Only previousHomeTabIndex is
 * set to true. The two Long arguments are stored rather than cleared.
 */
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
    // Invoked before any write, so anything it triggers reads the state as it was before the
    // reset.
    onDownloadRouteChange()
    setBooleanState(bounceCheckTask, false)
    setBooleanState(disableSmoothScroll, false)
    setBooleanState(previousHomeTabIndex, true)
    setBooleanState(loadingNext, false)
    // previousLevelId goes to initialCursor through setOptionalLong, and previousIndex goes to
    // newPagingState through setSelectedLongValue. cacheKey and renderHero below are set to null
    // instead.
    setOptionalLong(initialCursor, previousLevelId)
    setSelectedLongValue(newPagingState, previousIndex)
    setStringState(cacheKey, null)
    setLongState(renderHero, null)
    // ageGateTablet is written through setVisibleState, which assigns the value directly.
    setVisibleState(ageGateTablet, false)
}
/**
 * Both holders start at null. readStringState and readLongState return null until a setter writes
 * a value.
 */
fun createNullableStringState(): MutableState<String?> = mutableStateOf<String?>(null)

fun createNullableLongState(): MutableState<Long?> = mutableStateOf<Long?>(null)

/**
 * True only when kind equals AnimePlaybackKind.Continue; every other kind gives false.
 * updateStateFromTarget uses this to set autoPlayPending.
 */
fun AnimePlaybackTarget.isContinuePlayback(): Boolean = kind == AnimePlaybackKind.Continue

/**
 * Writes true through setBooleanState. openAnimePanel below does the same for its holder.
 */
fun showSearchPanel2(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

fun openAnimePanel(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

/**
 * Clears loadingNext before calling onBack, so onBack sees false. previousLevelId is passed
 * through unchanged.
 */
fun dismissAndSelectId(
    onBack: (Long) -> Unit,
    loadingNext: MutableState<Boolean>,
    previousLevelId: Long
) {
    setBooleanState(loadingNext, false)
    onBack(previousLevelId)
}

fun readSelectedText(state: MutableState<String?>): String? = state.value

/**
 * Returns null when nothing is stored. The setters allow null, so callers must handle it.
 */
fun readLongState(state: MutableState<Long?>): Long? = state.value

fun hideSearchPanel(state: MutableState<Boolean>) {
    setBooleanState(state, false)
}

/**
 * Increments cacheKey, clears renderHero and the feedback prefill, passes false to setBooleanFlag
 * for oldContentKey, and finally sets loading to true. For example, a cacheKey of 3 becomes 4.
 */
fun advancePageAndReset(
    cacheKey: MutableIntState,
    renderHero: MutableState<String?>,
    verticalSafeDrawingPadding: MutableState<ProductFeedbackPrefill?>,
    oldContentKey: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    // Reading and then writing the value plus one always yields a new value, for example 3 to 4,
    // so readers of cacheKey see a change on every call. At Int.MAX_VALUE the value wraps to
    // Int.MIN_VALUE, as Kotlin Int arithmetic does.
    setIntState(cacheKey, readIntState(cacheKey) + 1)
    setStringState(renderHero, null)
    setFeedbackPrefill(verticalSafeDrawingPadding, null)
    setBooleanFlag(oldContentKey, false)
    // loading is written last, after every other holder has been set.
    setBooleanState(loading, true)
}

/**
 * Plain assignment that accepts null, the same as setStringState.
 */
fun setSelectedText(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun setLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/**
 * Pops the most recent id from keyFor. Once the list is empty, it also clears loading and passes
 * false to setPanelOpen.
 */
fun removeLastEntry(
    keyFor: SnapshotStateList<Long>,
    loading: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>
) {
    // removeAt on an empty SnapshotStateList throws IndexOutOfBoundsException. This guard makes a
    // call on an empty list leave the list as it is.
    if (keyFor.isNotEmpty()) {
        keyFor.removeAt(keyFor.lastIndex)
    }
    // Checked after the removal. With [7], the call removes 7 and then runs the reset. With [5,
    // 7], it removes 7 and leaves the flags as they are. An already empty list also runs the
    // reset.
    if (keyFor.isEmpty()) {
        setBooleanState(loading, false)
        setPanelOpen(panelOpen, false)
    }
}

/**
 * Passes a fixed string constant to onSelect in place of a value the user chose.
 */
fun openSageArea(onSelect: (String) -> Unit) {
    onSelect("__xfdm_sage_area__")
}

/**
 * Starts false. createFlagState2, createDismissedFlag, createFalseState, createHiddenFlag and
 * createCollapsedFlag build the same kind of holder.
 */
fun createBooleanState2(): MutableState<Boolean> = mutableStateOf(false)

fun createFlagState2(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Unlike removeLastEntry, this always empties keyFor and always runs the flag reset, whatever the
 * list held.
 */
fun clearHistory(
    keyFor: SnapshotStateList<Long>,
    loading: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>
) {
    // Clears every entry at once, including any duplicates that addIdToList kept.
    keyFor.clear()
    setBooleanState(loading, false)
    setPanelOpen(panelOpen, false)
}

/**
 * Increments passwordInput, clears passwordVisible, then passes true to setLoadingFlag for
 * bounceCheckTask, in that order. For example, 0 becomes 1.
 */
fun advanceAndResetSearch(
    passwordInput: MutableIntState,
    passwordVisible: MutableState<String?>,
    bounceCheckTask: MutableState<Boolean>
) {
    setIntState(passwordInput, readIntState(passwordInput) + 1)
    setSelectedText(passwordVisible, null)
    setLoadingFlag(bounceCheckTask, true)
}

/**
 * readFlagState and readBooleanState3 return the same value for the same holder.
 */
fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Appends at the end, so removeLastEntry pops this id first. Duplicate ids are kept as separate
 * entries.
 */
fun addIdToList(keyFor: SnapshotStateList<Long>, id: Long) {
    keyFor.add(id)
}

/**
 * Forwards enabled with the fixed reason AdPresentationBlockReason.Authentication.
 * notifyPaymentBlock does the same with Payment.
 */
fun notifyAuthBlockChanged(
    bounceCheckTask: (AdPresentationBlockReason, Boolean) -> Unit,
    enabled: Boolean
) {
    bounceCheckTask(AdPresentationBlockReason.Authentication, enabled)
}

/**
 * Clears four holders: loadingNext to false, onDownloadRouteChange to null, the prefill to null
 * through setFeedbackPrefill, and disableSmoothScroll to false through setBooleanFlag. No callback
 * is invoked.
 */
fun resetPlaybackState(
    loadingNext: MutableState<Boolean>,
    onDownloadRouteChange: MutableState<String?>,
    bounceCheckTask: MutableState<ProductFeedbackPrefill?>,
    disableSmoothScroll: MutableState<Boolean>
) {
    setBooleanState(loadingNext, false)
    setStringState(onDownloadRouteChange, null)
    setFeedbackPrefill(bounceCheckTask, null)
    setBooleanFlag(disableSmoothScroll, false)
}

/**
 * The shared writer behind many of the Boolean helpers above. It assigns directly and does not
 * compare against the current value.
 */
fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Same assignment as setBooleanState. resetSessionState and updateStateFromTarget use it.
 */
fun setVisibleState(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun createDismissedFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

/**
 * Clears both holders: loadingFlag to false and selectedText to null.
 */
fun dismissPrompt(loadingFlag: MutableState<Boolean>, selectedText: MutableState<String?>) {
    loadingFlag.value = false
    selectedText.value = null
}

/**
 * Sets true whatever the current value is. markFlag below does the same.
 */
fun markShown(flag: MutableState<Boolean>) {
    flag.value = true
}

fun createFalseState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

/**
 * Forwards blocked with AdPresentationBlockReason.Payment. ignoreAdBlock has the same shape and
 * can stand in when nothing should react.
 */
fun notifyPaymentBlock(
    onPaymentBlock: (AdPresentationBlockReason, Boolean) -> Unit,
    blocked: Boolean,
) {
    onPaymentBlock(AdPresentationBlockReason.Payment, blocked)
}

fun createHiddenFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun markFlag(flag: MutableState<Boolean>) {
    flag.value = true
}

/**
 * Saves the old value of flag, clears four id and name holders, hides visibleFlag and clears flag.
 * It then sets checked to true only if flag had been true.
 */
fun resetAllStates(
    flag: MutableState<Boolean>,
    optionalId: MutableState<Long?>,
    selectedId: MutableState<Long?>,
    selectedName: MutableState<String?>,
    longId: MutableState<Long?>,
    visibleFlag: MutableState<Boolean>,
    checked: MutableState<Boolean>,
) {
    // Read before flag is cleared below, because after that write the old value can no longer be
    // recovered.
    val wasPending = flag.value
    optionalId.value = null
    selectedId.value = null
    selectedName.value = null
    longId.value = null
    visibleFlag.value = false
    flag.value = false
    // If flag was true on entry, checked becomes true. If flag was false, checked is left alone
    // rather than set to false.
    if (wasPending) {
        checked.value = true
    }
}

/**
 * Calls first, then second, then sets flag to true. If either callback throws, the flag is not
 * written.
 */
fun runThenReset(first: () -> Unit, second: () -> Unit, flag: MutableState<Boolean>) {
    first()
    second()
    flag.value = true
}

/**
 * Same steps as advanceAndResetSearch, but with direct writes. For example, a counter of 5 becomes
 * 6, the text is cleared and the loading flag is set to true.
 */
fun advanceAndResetState(
    counter: MutableIntState,
    selectedText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
) {
    counter.intValue = counter.intValue + 1
    selectedText.value = null
    loadingFlag.value = true
}

/**
 * Accepts any list, including an empty one, and does nothing with it.
 */
fun onListReceived(list: List<*>) = Unit

/**
 * Clears six holders first, then calls onClose and onSelected(id) in that order, so both callbacks
 * run against the cleared state.
 */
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
    stabilityFlag.value = false
    issueId.value = null
    prefill.value = null
    bugFlag.value = false
    enabledFlag.value = false
    visibleFlag.value = false
    // onClose runs before onSelected, which receives the id unchanged.
    onClose()
    onSelected(id)
}

/**
 * Sets panelOpen to true before calling onSelect, so the selection callback already sees the panel
 * flagged.
 */
fun onItemSelected(onSelect: (Long) -> Unit, panelOpen: MutableState<Boolean>, id: Long) {
    panelOpen.value = true
    onSelect(id)
}

/**
 * Writes null, the same write that the root content makes on downloadPickerRequest when the picker
 * is dismissed.
 */
fun clearFilterState(downloadState: MutableState<DownloadPickerTarget?>) {
    downloadState.value = null
}

/**
 * Hides visibleFlag, increments issueCounter, stores issueId as issueText, clears bugFlag and sets
 * flagValue to true. For example, a counter of 2 with id "a" leaves the counter at 3 and the text
 * at "a".
 */
fun onIssueSelected(
    visibleFlag: MutableState<Boolean>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    issueId: String,
) {
    visibleFlag.value = false
    issueCounter.intValue = issueCounter.intValue + 1
    issueText.value = issueId
    bugFlag.value = false
    flagValue.value = true
}

/**
 * Same shape as onIssueSelected without the bug flag. The counter grows by one, and submissionId
 * becomes the selected text before loadingFlag is set to true.
 */
fun onSubmissionSelected(
    visibleFlag: MutableState<Boolean>,
    submissionCounter: MutableIntState,
    selectedText: MutableState<String?>,
    loadingFlag: MutableState<Boolean>,
    submissionId: String,
) {
    visibleFlag.value = false
    submissionCounter.intValue = submissionCounter.intValue + 1
    selectedText.value = submissionId
    loadingFlag.value = true
}

/**
 * Resets the status to null, so readers see no status until a new one is written.
 */
fun clearDiscoverStatus(statusState: MutableState<DiscoverStatus?>) {
    statusState.value = null
}

fun createCollapsedFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

/**
 * Clears selectedId and sets openFlag to false together. A selection that is already empty stays
 * null.
 */
fun clearSelection(selectedId: MutableState<Long?>, openFlag: MutableState<Boolean>) {
    selectedId.value = null
    openFlag.value = false
}

// Reports the page instance only while the page is visible, otherwise null.
fun forwardPageInstance(onPageInstance: (String?) -> Unit, pageInstanceId: String, visible: Boolean) {
    onPageInstance(if (!visible) null else pageInstanceId)
}

/**
 * Turns off both flags, then stores id, overwriting any earlier selection.
 */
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

/**
 * Like onIssueSelected, but stores prefill and sets issueText to null instead of to an id. The
 * counter still grows by one, and flagValue becomes true.
 */
fun openFeedbackWithPrefill(
    prefillState: MutableState<ProductFeedbackPrefill?>,
    issueCounter: MutableIntState,
    issueText: MutableState<String?>,
    bugFlag: MutableState<Boolean>,
    flagValue: MutableState<Boolean>,
    prefill: ProductFeedbackPrefill,
) {
    prefillState.value = prefill
    issueCounter.intValue = issueCounter.intValue + 1
    issueText.value = null
    bugFlag.value = false
    flagValue.value = true
}

/**
 * Truncating division: seventhOf gives 2 for a size of 20 and 0 for 6. ninthOf gives 2 for 20 and
 * 0 for 8.
 */
fun seventhOf(size: Int): Int = size / 7

fun ninthOf(size: Int): Int = size / 9

/**
 * Clears the tag and both tag flags. enabled, visible and panel flags are left as they are.
 */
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
    // For example, "  action " becomes "action" and is stored. "   " trims to an empty string, so
    // no holder is written at all.
    val trimmed = tag.trim()
    if (trimmed.length > 0) {
        enabledFlag.value = false
        visibleFlag.value = false
        panelFlag.value = false
        tagListFlag.value = false
        tagResultFlag.value = false
        // The tag is stored only after every flag is turned off, and only in trimmed form.
        selectedTag.value = trimmed
    }
}

/**
 * The reverse of selectTag: clears the selected tag and opens the tag list, while tagResultFlag
 * stays false.
 */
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
    tagListFlag.value = true
    tagResultFlag.value = false
}

/**
 * Sets tagResultFlag to true before calling onSelect with the id.
 */
fun openFromTagResults(onSelect: (Long) -> Unit, tagResultFlag: MutableState<Boolean>, id: Long) {
    tagResultFlag.value = true
    onSelect(id)
}

/**
 * Writes the given value rather than inverting the current one.
 */
fun applyToggle(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * The functions in this group take the argument types of various callbacks and return Unit without
 * touching any state. Each can be passed where a callback of that shape is required and nothing
 * should happen.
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

/**
 * Matches the (AdPresentationBlockReason, Boolean) shape used by notifyAuthBlockChanged and
 * notifyPaymentBlock.
 */
fun ignoreAdBlock(reason: AdPresentationBlockReason, blocked: Boolean) = Unit

fun ignoreMessage(message: String?) = Unit

fun ignoreUpdateChannelChange(it: XfdmAppUpdateChannel) = Unit

internal fun ignorePlayEvent(event: PlaybackPictureInPictureSession?) = Unit

fun ignoreText(it: String) = Unit

/**
 * Wraps the initial tab in a new holder. readTabState returns whatever was last written to it.
 */
fun createTabState(initialValue: XfdmTab): MutableState<XfdmTab> =
    mutableStateOf(initialValue)

fun readTabState(state: MutableState<XfdmTab>): XfdmTab = state.value

/**
 * Has the shape of a Compose Saver save function. It copies the snapshot list into a plain List,
 * and toMutableSnapshotList turns such a list back into a new SnapshotStateList.
 */
fun <T> saveSnapshotList(scope: SaverScope, value: SnapshotStateList<T>): List<T> = value.toList()

fun <T : Any> toMutableSnapshotList(value: List<T>): SnapshotStateList<T> = value.toMutableStateList()

/**
 * Passes only the transition's target Boolean to slideTransition; the initial state is not
 * consulted.
 */
fun tabContentTransform(
    contentState: AnimatedContentTransitionScope<Boolean>,
): ContentTransform = slideTransition(contentState.targetState)

/**
 * Returns whatever setBooleanState returns, and has the same effect.
 */
fun updateBooleanState(state: MutableState<Boolean>, value: Boolean) = setBooleanState(state, value)

fun readBooleanState3(state: MutableState<Boolean>): Boolean = state.value

/**
 * Passes null to setExamPart, then increases counter by one, for example from 0 to 1.
 */
fun resetAndIncrementCounter(
    examPartState: MutableState<ProfileExamPart?>,
    counter: MutableIntState,
) {
    setExamPart(examPartState, null)
    setIntState(counter, readIntState(counter) + 1)
}

fun readDownloadState(state: MutableState<DownloadPickerTarget?>): DownloadPickerTarget? =
    state.value

/**
 * Accepts null, which has the same effect as clearFilterState.
 */
fun setDownloadState(state: MutableState<DownloadPickerTarget?>, target: DownloadPickerTarget?) {
    state.value = target
}

/**
 * Passes null to setSelectedUuid. The root content passes this as the clear callback of the
 * notification overlay.
 */
fun clearUuidState(state: MutableState<UUID?>) = setSelectedUuid(state, null)

fun ignoreThemeMode(value: XfdmThemeMode) = Unit

fun ignoreNavigationBarStyle(value: XfdmNavigationBarStyle) = Unit

fun ignoreList(value: List<*>) = Unit

/**
 * Registers a dispose handler on the effect scope. When the effect leaves composition or its keys
 * change, onDispose receives null.
 */
fun onDisposeEffect(
    onDispose: (String?) -> Unit,
    onDisposeScope: DisposableEffectScope,
): DisposableEffectResult = onDisposeScope.onDispose { onDispose(null) }

fun createFalseState2(): MutableState<Boolean> = mutableStateOf(false)

fun readFlagState2(state: MutableState<Boolean>): Boolean = state.value

/**
 * Plain assignment, the same as setBooleanState.
 */
fun setBooleanFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Calls onDismiss before onSelectPart, passing part and id through unchanged.
 */
fun invokeThenSelectPart(
    onDismiss: () -> Unit,
    onSelectPart: (ProfileExamPart, String?) -> Unit,
    part: ProfileExamPart,
    id: String?,
) {
    onDismiss()
    onSelectPart(part, id)
}

/**
 * Calls onDismiss before onSelectId. The root content uses this for the player's series callback,
 * so onCollapsePlayer runs first and onOpenSeries then receives the series id.
 */
fun invokeThenSelectId(
    onDismiss: () -> Unit,
    onSelectId: (Long) -> Unit,
    id: Long,
) {
    onDismiss()
    onSelectId(id)
}

/**
 * Hides examPartDialogVisible and examPartLoading, stores id (which may be null) in examPartError,
 * and passes part to setExamPart for selectedExamPartId.
 */
fun resetExamPartState(
    examPartDialogVisible: MutableState<Boolean>,
    examPartLoading: MutableState<Boolean>,
    examPartError: MutableState<String?>,
    selectedExamPartId: MutableState<ProfileExamPart?>,
    part: ProfileExamPart,
    id: String?,
) {
    setBooleanState(examPartDialogVisible, false)
    setBooleanState(examPartLoading, false)
    setStringState(examPartError, id)
    setExamPart(selectedExamPartId, part)
}

// Hides both sheets and stores the chosen playback target.
fun updateStateFromTarget(
    examPartDialogVisible: MutableState<Boolean>,
    examPartLoading: MutableState<Boolean>,
    examPartError: MutableState<Long?>,
    selectedExamPartId: MutableState<Long?>,
    centerKeyState: MutableState<String?>,
    pendingResumePositionMs: MutableState<Long?>,
    autoPlayPending: MutableState<Boolean>,
    id: Long,
    target: AnimePlaybackTarget,
) {
    setBooleanState(examPartDialogVisible, false)
    setBooleanState(examPartLoading, false)
    // The id argument is stored as given. The episode, source code and position all come from
    // target.
    setLongState(examPartError, id)
    setSelectedLongValue(selectedExamPartId, target.episodeId)
    setStringState(centerKeyState, target.sourceCode)
    // A null startPositionMs leaves pendingResumePositionMs null. Otherwise the value is converted
    // to Long, so 90000 stays 90000.
    val target2 = target.startPositionMs?.toLong()
    setLongState(pendingResumePositionMs, target2)
    // autoPlayPending becomes true only for a Continue target. Every other kind writes false,
    // overwriting any earlier true.
    setVisibleState(autoPlayPending, target.isContinuePlayback())
}

/**
 * Root content of the app shell: either the settings pages, or the tab content with its
 * navigation chrome and every full-screen overlay stacked above it.
 */
@Composable
internal fun AnimatedContentScope.XfdmAppRootContent(
    showSettings: Boolean,
    settingsLayerState: State<Float>,
    contentOffset: Float,
    showWechatBinding: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showOperation: MutableState<Boolean>,
    settingsState: AppUpdateUiState,
    versionName: String,
    versionCode: Int,
    buildType: String,
    onCheckForUpdate: () -> Unit,
    updateChannel: XfdmAppUpdateChannel,
    onUpdateChannelChange: (XfdmAppUpdateChannel) -> Unit,
    updateState: AppAboutDeviceInfo,
    onDownloadUpdate: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    onSubmitFeedback: @Composable (() -> Unit, () -> Unit) -> Unit,
    onCloseSettings: () -> Unit,
    navigationBarStyle: XfdmNavigationBarStyle,
    onNavigationBarStyleChange: (XfdmNavigationBarStyle) -> Unit,
    dynamicColorEnabled: Boolean,
    onDynamicColorChange: (Boolean) -> Unit,
    autoplayEnabled: Boolean,
    onAutoplayChange: (Boolean) -> Unit,
    themeMode: XfdmThemeMode,
    onThemeModeChange: (XfdmThemeMode) -> Unit,
    cacheSizeLabel: String,
    onClearCache: () -> Unit,
    libraryTabIndex: MutableState<Boolean>,
    showLibrary: MutableState<Boolean>,
    notificationsEnabled: Boolean,
    onNotificationsChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
    navigationType: XfdmNavigationType,
    useListDetailLayout: Boolean,
    adaptiveInfo: AdaptiveInfo,
    openedSeriesId: Long?,
    seriesBackStack: SnapshotStateList<Long>,
    onOpenPlayback: @Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit,
    onSearchResultSelected: @Composable (() -> Unit, (Long) -> Unit) -> Unit,
    onOpenChapter: @Composable (() -> Unit, (Long) -> Unit, (HomePlaybackTarget) -> Unit, (Boolean) -> Unit) -> Unit,
    onOpenFolder: @Composable (() -> Unit, (Long) -> Unit) -> Unit,
    onOpenCategory: @Composable (() -> Unit, (Long) -> Unit) -> Unit,
    onOpenAnime: @Composable ((Long) -> Unit, () -> Unit, Boolean) -> Unit,
    onOpenSeriesEpisode: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit,
    showSearch: MutableState<Boolean>,
    onOpenHistoryEntry: (HomeSection) -> Unit,
    onCloseSearch: () -> Unit,
    onRefreshHome: () -> Unit,
    homeRefreshing: Boolean,
    showFavorites: MutableState<Boolean>,
    onOpenSeries: (Long) -> Unit,
    onOpenLink: (HomePlaybackTarget) -> Unit,
    homeScrolled: MutableState<Boolean>,
    onCloseSeries: () -> Unit,
    onTabSelected: (XfdmTab) -> Unit,
    avatarUrl: String?,
    announcement: HomeAnnouncement?,
    onDismissAnnouncement: () -> Unit,
    context: Context,
    onPlayerEvent: @Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit,
    onClosePlayer: () -> Unit,
    onCollapsePlayer: () -> Unit,
    onPlayerProgress: (ProfileExamPart, String?) -> Unit,
    valraLiaInviteId: Long,
    valraLiaInviteCode: String?,
    isLoggedIn: Boolean,
    pendingTabIndex: MutableIntState,
    showValraLia: MutableState<Boolean>,
    showServiceStatus: MutableState<Boolean>,
    serviceStatusFromSettings: MutableState<Boolean>,
    onCloseRoomDetail: () -> Unit,
    onCloseAnimeDetail: () -> Unit,
    playerSeriesId: MutableState<Long?>,
    playerEpisodeId: MutableState<Long?>,
    playerTitle: MutableState<String?>,
    playerPositionMs: MutableState<Long?>,
    playerAutoplay: MutableState<Boolean>,
    onDismissMediaPreview: () -> Unit,
    showNavigation: Boolean,
    onValraLiaAction: @Composable (() -> Unit, (Long) -> Unit, UUID?) -> Unit,
    onCloseValraLia: () -> Unit,
    onPlayAnime: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit,
    onAnimeDetailLink: (Long) -> Unit,
    onRoomDetailAction: @Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onRequestLogin: () -> Unit,
    onMessageAction: @Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit,
    selectedTab: MutableState<XfdmTab>,
    valraLiaSessionKey: MutableState<UUID?>,
    animeDetailId: MutableState<Long?>,
    seriesFromRoom: MutableState<Boolean>,
    seriesFromMessages: MutableState<Boolean>,
    roomDetailId: MutableState<String?>,
    showMessages: MutableState<Boolean>,
    playerFullscreen: MutableState<Boolean>,
    playerDragOffset: MutableFloatState,
    mediaPreviewUrl: MutableState<ProfileExamPart?>,
    mediaPreviewIndex: MutableState<String?>,
    onLibraryItemSelected: @Composable (() -> Unit, () -> Unit) -> Unit,
    showHistory: MutableState<Boolean>,
    serviceStatusPage: @Composable (() -> Unit) -> Unit,
    onCloseServiceStatus: () -> Unit,
    onHistoryPlay: (@Composable (() -> Unit, (Long) -> Unit, (Long, Long) -> Unit) -> Unit)?,
    showDownloadCenter: MutableState<Boolean>,
    downloadCenterRaised: MutableState<Boolean>,
    downloadFilter: MutableState<String?>,
    downloadSelectionMode: MutableState<ProductFeedbackPrefill?>,
    downloadTabIndex: MutableIntState,
    selectedDownloadTaskId: MutableState<String?>,
    showDownloadTask: MutableState<Boolean>,
    downloadScrollIndex: MutableIntState,
    downloadPickerRequest: MutableState<DownloadPickerTarget?>,
) {
    // Chooses between the settings pages and the tab shell. While showSettings is true, none of
    // the tab content or overlays below are composed.
    if (showSettings) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The flags are checked in order and the first true one wins. With showAbout and
            // showOperation both true, About is shown; with all three false, Root is shown.
            val settingsContent =
                when {
                    showWechatBinding.value -> XfdmSettingsContent.WechatBinding
                    showAbout.value -> XfdmSettingsContent.About
                    showOperation.value -> XfdmSettingsContent.Operation
                    else -> XfdmSettingsContent.Root
                }
            // settingsLayerState is passed into the graphicsLayer block as a State, not as its
            // value, so this composable does not read the value during composition. The page
            // lambda passes its own content parameter rather than settingsContent, so during a
            // transition the outgoing and incoming pages each render their own page.
            AnimatedContent(
                targetState = settingsContent,
                modifier =
                    Modifier
                        .graphicsLayer { applySettingsPageLayer(settingsLayerState) }
                        .xfdmShellWidth(contentOffset),
                transitionSpec = { settingsContentTransform() },
                label = "settings-about-content",
            ) { content ->
                SettingsPageContent(
                    settingsState,
                    versionName,
                    versionCode,
                    buildType,
                    showAbout,
                    onCheckForUpdate,
                    updateChannel,
                    onUpdateChannelChange,
                    updateState,
                    onDownloadUpdate,
                    onDismissUpdate,
                    onSubmitFeedback,
                    showWechatBinding,
                    onCloseSettings,
                    navigationBarStyle,
                    onNavigationBarStyleChange,
                    showOperation,
                    dynamicColorEnabled,
                    onDynamicColorChange,
                    autoplayEnabled,
                    onAutoplayChange,
                    themeMode,
                    onThemeModeChange,
                    cacheSizeLabel,
                    onClearCache,
                    libraryTabIndex,
                    showLibrary,
                    notificationsEnabled,
                    onNotificationsChange,
                    onLogout,
                    content,
                )
            }
        }
    } else {
        // Each navigation type picks one layout. The announcement, player, invite, media preview
        // and full-screen pages after the when are shared by every layout.
        Box(modifier = Modifier.fillMaxSize()) {
            when (navigationType) {
                XfdmNavigationType.BottomBar -> {
                    val navigationPadding = xfdmBottomNavigationPadding()
                    // rememberGlassBackdrop receives false only for the Solid style. The result is
                    // handed to whichever bar is drawn.
                    val backdrop = rememberGlassBackdrop(navigationBarStyle != XfdmNavigationBarStyle.Solid)
                    // The tab content acts as the backdrop source only while the navigation is
                    // shown; with the bar hidden, null is passed.
                    val contentModifier =
                        Modifier
                            .fillMaxSize()
                            .glassBackdropSource(if (showNavigation) backdrop else null)
                    // zIndex only orders children of the same parent. The 0f, 1f and 2f values on
                    // the overlays in this Box rank them against each other, never against the
                    // player or the full-screen pages in the outer Box.
                    Box(modifier = Modifier.fillMaxSize()) {
                        // The three lambdas write shared holders. Search and favorites are opened
                        // by setting them to true, and the scroll callback copies the reported
                        // Boolean into homeScrolled.
                        XfdmTabContent(
                            selectedTab.value,
                            onOpenPlayback,
                            onOpenChapter,
                            onOpenFolder,
                            onOpenCategory,
                            onOpenAnime,
                            { showSearch.value = true },
                            onOpenHistoryEntry,
                            onRefreshHome,
                            homeRefreshing,
                            { showFavorites.value = true },
                            onOpenSeries,
                            onOpenLink,
                            { scrolled -> homeScrolled.value = scrolled },
                            contentModifier,
                        )
                        // Declared after the tab content at the same default zIndex, so the bar
                        // draws above the content. The search overlay declared next draws above
                        // the bar.
                        if (showNavigation) {
                            val navigationModifier =
                                Modifier
                                    .testTag("xfdm-bottom-navigation")
                                    .align(Alignment.BottomCenter)
                                    .xfdmShellWidth(contentOffset)
                                    .padding(navigationPadding)
                            // Only LiquidGlass selects the liquid tabs; Solid and any other style
                            // fall through to XfdmBottomNavigation.
                            if (navigationBarStyle == XfdmNavigationBarStyle.LiquidGlass) {
                                XfdmLiquidBottomTabs(
                                    selectedTab.value,
                                    onTabSelected,
                                    navigationModifier,
                                    avatarUrl,
                                    backdrop,
                                )
                            } else {
                                XfdmBottomNavigation(
                                    selectedTab.value,
                                    onTabSelected,
                                    navigationModifier,
                                    avatarUrl,
                                    backdrop,
                                )
                            }
                        }
                        // Visibility comes from showSearch, the same holder that the tab content's
                        // search lambda sets to true. onCloseSearch is the close callback passed
                        // here.
                        XfdmSearchOverlay(
                            showSearch.value,
                            onSearchResultSelected,
                            onCloseSearch,
                            onOpenSeries,
                            Modifier.fillMaxSize(),
                        )
                        // Clearing the selected notification id once the overlay has consumed it.
                        XfdmNotificationOverlay(
                            showValraLia.value,
                            onValraLiaAction,
                            onCloseValraLia,
                            onOpenSeries,
                            valraLiaSessionKey.value,
                            { clearUuidState(valraLiaSessionKey) },
                            Modifier.fillMaxSize(),
                        )
                        // Visible exactly when animeDetailId is non-null, and that id is also
                        // passed in. At 1f it draws above search, notifications and a detail
                        // overlay at 0f.
                        XfdmSeriesOverlay(
                            animeDetailId.value != null,
                            animeDetailId.value,
                            onPlayAnime,
                            onCloseAnimeDetail,
                            onAnimeDetailLink,
                            Modifier.fillMaxSize().zIndex(1f),
                        )
                        // Visibility follows openedSeriesId. The back stack is passed as its size,
                        // not as the list.
                        XfdmDetailOverlay(
                            openedSeriesId != null,
                            openedSeriesId,
                            seriesBackStack.size,
                            onOpenSeriesEpisode,
                            onCloseSeries,
                            onOpenSeries,
                            Modifier
                                .fillMaxSize()
                                .zIndex(
                                    if (!seriesFromRoom.value && !seriesFromMessages.value && !showValraLia.value) {
                                        // 0f when none of seriesFromRoom, seriesFromMessages or
                                        // showValraLia is set. The detail overlay then sits under
                                        // the series, category and recent-updates overlays at 1f,
                                        // but above search and notifications, which are declared
                                        // earlier.
                                        0f
                                    } else {
                                        // Any one of the three flags lifts it to 2f. For example,
                                        // with seriesFromRoom true the series page draws above an
                                        // open category overlay at 1f.
                                        2f
                                    },
                                ),
                        )
                        // Shown while roomDetailId is non-null. At the same 1f it draws above the
                        // series overlay because it is declared later.
                        XfdmCategoryOverlay(
                            roomDetailId.value != null,
                            roomDetailId.value,
                            onRoomDetailAction,
                            onCloseRoomDetail,
                            onOpenProfile,
                            onRequestLogin,
                            Modifier.fillMaxSize().zIndex(1f),
                        )
                        // Also at 1f and declared last, so it draws above the category and series
                        // overlays. It uses onCloseRoomDetail as its close callback.
                        XfdmRecentUpdatesOverlay(
                            showMessages.value,
                            onMessageAction,
                            onCloseRoomDetail,
                            onOpenProfile,
                            onRequestLogin,
                            Modifier.fillMaxSize().zIndex(1f),
                        )
                    }
                }

                // Rail layouts split again on useListDetailLayout.
                XfdmNavigationType.NavigationRail -> {
                    if (useListDetailLayout) {
                        // This branch composes only XfdmDetailSplit and hands it the search
                        // visibility and the opened series. The notification, anime, category and
                        // recent-updates overlays of the other layouts are not composed here.
                        XfdmDetailSplit(
                            adaptiveInfo,
                            selectedTab.value,
                            showSearch.value,
                            openedSeriesId,
                            seriesBackStack.size,
                            onOpenPlayback,
                            onSearchResultSelected,
                            onOpenChapter,
                            onOpenFolder,
                            onOpenCategory,
                            onOpenAnime,
                            onOpenSeriesEpisode,
                            { showSearch.value = true },
                            onOpenHistoryEntry,
                            onCloseSearch,
                            onRefreshHome,
                            homeRefreshing,
                            { showFavorites.value = true },
                            onOpenSeries,
                            onOpenLink,
                            { scrolled -> homeScrolled.value = scrolled },
                            onCloseSeries,
                            onTabSelected,
                            avatarUrl,
                        )
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The Row places the rail first and gives the remaining width to the
                            // content box through weight(1f).
                            Row(modifier = Modifier.fillMaxSize()) {
                                // Hiding the navigation removes the rail from the Row, so the
                                // content box takes the full width.
                                if (showNavigation) {
                                    XfdmNavigationRail(
                                        activeTab = selectedTab.value,
                                        onTabSelected = onTabSelected,
                                        profileName = avatarUrl,
                                    )
                                }
                                Box(
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    contentAlignment = Alignment.TopCenter,
                                ) {
                                    // Unlike the bottom-bar layout, this content modifier has no
                                    // glass backdrop source; only xfdmShellWidth is applied.
                                    XfdmTabContent(
                                        selectedTab.value,
                                        onOpenPlayback,
                                        onOpenChapter,
                                        onOpenFolder,
                                        onOpenCategory,
                                        onOpenAnime,
                                        { showSearch.value = true },
                                        onOpenHistoryEntry,
                                        onRefreshHome,
                                        homeRefreshing,
                                        { showFavorites.value = true },
                                        onOpenSeries,
                                        onOpenLink,
                                        { scrolled -> homeScrolled.value = scrolled },
                                        Modifier.xfdmShellWidth(contentOffset),
                                    )
                                }
                            }
                            // The same overlay stack and zIndex values as the bottom-bar layout
                            // follow. They sit inside this Box rather than the Row, so they cover
                            // the rail too.
                            XfdmSearchOverlay(
                                showSearch.value,
                                onSearchResultSelected,
                                onCloseSearch,
                                onOpenSeries,
                                Modifier.fillMaxSize(),
                            )
                            XfdmNotificationOverlay(
                                showValraLia.value,
                                onValraLiaAction,
                                onCloseValraLia,
                                onOpenSeries,
                                valraLiaSessionKey.value,
                                { clearUuidState(valraLiaSessionKey) },
                                Modifier.fillMaxSize(),
                            )
                            XfdmSeriesOverlay(
                                animeDetailId.value != null,
                                animeDetailId.value,
                                onPlayAnime,
                                onCloseAnimeDetail,
                                onAnimeDetailLink,
                                Modifier.fillMaxSize().zIndex(1f),
                            )
                            XfdmDetailOverlay(
                                openedSeriesId != null,
                                openedSeriesId,
                                seriesBackStack.size,
                                onOpenSeriesEpisode,
                                onCloseSeries,
                                onOpenSeries,
                                Modifier
                                    .fillMaxSize()
                                    .zIndex(
                                        if (!seriesFromRoom.value && !seriesFromMessages.value && !showValraLia.value) {
                                            // Same rule as the bottom-bar layout: 0f unless
                                            // seriesFromRoom, seriesFromMessages or showValraLia
                                            // is true.
                                            0f
                                        } else {
                                            2f
                                        },
                                    ),
                            )
                            XfdmCategoryOverlay(
                                roomDetailId.value != null,
                                roomDetailId.value,
                                onRoomDetailAction,
                                onCloseRoomDetail,
                                onOpenProfile,
                                onRequestLogin,
                                Modifier.fillMaxSize().zIndex(1f),
                            )
                            XfdmRecentUpdatesOverlay(
                                showMessages.value,
                                onMessageAction,
                                onCloseRoomDetail,
                                onOpenProfile,
                                onRequestLogin,
                                Modifier.fillMaxSize().zIndex(1f),
                            )
                        }
                    }
                }
            }

            // At 1f in the outer Box, this overlay draws above the whole navigation layout and
            // above the player, unless the player is fullscreen at 9f. It receives a reference to
            // context.openExternalUrl.
            XfdmAnnouncementOverlay(
                announcement != null,
                announcement,
                onDismissAnnouncement,
                context::openExternalUrl,
                modifier = Modifier.fillMaxSize().zIndex(1f),
            )
            // At 0f the player draws above the navigation content because it is declared later. In
            // fullscreen it is lifted to 9f, above library (7f) and the service status page (8f). Only a raised
            // download center (10f) still covers it.
            XfdmPlayOverlay(
                playerSeriesId.value != null,
                playerSeriesId.value,
                playerEpisodeId.value,
                playerTitle.value,
                playerPositionMs.value,
                playerAutoplay.value,
                onPlayerEvent,
                onClosePlayer,
                { seriesId -> invokeThenSelectId(onCollapsePlayer, onOpenSeries, seriesId) },
                onPlayerProgress,
                Modifier.fillMaxSize().zIndex(if (playerFullscreen.value) 9f else 0f),
            )
            // Composed only for a positive invite id; 0 or any negative id composes nothing. The
            // trailing lambda receives roomId and hostId and passes them to resetPlayback along
            // with the shared player and overlay holders.
            if (valraLiaInviteId > 0L) {
                // The fourth argument tells the content whether a player is open, based on whether
                // playerSeriesId is non-null. The profile action goes through openProfileTab with
                // pendingTabIndex.
                ValraLiaInviteContent(
                    valraLiaInviteCode,
                    valraLiaInviteId,
                    isLoggedIn,
                    playerSeriesId.value != null,
                    { openProfileTab(onCollapsePlayer, onTabSelected, pendingTabIndex) },
                ) { roomId, hostId ->
                    resetPlayback(
                        onCloseSettings,
                        onCloseRoomDetail,
                        onCloseAnimeDetail,
                        showSearch,
                        showValraLia,
                        showServiceStatus,
                        serviceStatusFromSettings,
                        playerDragOffset,
                        playerSeriesId,
                        playerEpisodeId,
                        playerTitle,
                        playerPositionMs,
                        playerAutoplay,
                        roomId,
                        hostId,
                    )
                }
            }
            // Shown while mediaPreviewUrl is non-null. With only the modifier given here it has
            // the default zIndex and is declared after the player, so it covers a player at 0f but
            // not one lifted to 9f.
            XfdmExamOverlay(
                mediaPreviewUrl.value != null,
                mediaPreviewUrl.value,
                mediaPreviewIndex.value,
                onDismissMediaPreview,
                Modifier.fillMaxSize(),
            )
            // Each full-screen page slides in from the right edge over 220 ms and leaves the same
            // way over 150 ms, fading over the same durations. The lambda returns the full width,
            // which makes the slide offset equal to the page's own width.
            AnimatedVisibility(
                visible = showLibrary.value,
                modifier = Modifier.fillMaxSize().zIndex(7f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                // The library page receives its own visibility holder and tab index, together with
                // the favorites and history holders.
                OverlayActionsContent(onLibraryItemSelected, showLibrary, libraryTabIndex, showFavorites, showHistory)
            }
            // The service status page at 8f draws above the library page (7f) and the history and download pages
            // (6f). It can be opened on top of any of them.
            AnimatedVisibility(
                visible = showServiceStatus.value,
                modifier = Modifier.fillMaxSize().zIndex(8f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                // serviceStatusPage supplies the page body, and onCloseServiceStatus is passed as
                // its close callback.
                AnimatedActionContent(serviceStatusPage, onCloseServiceStatus)
            }
            // History shares 6f with both download pages. With equal zIndex the later sibling
            // draws on top, so history sits below those pages.
            AnimatedVisibility(
                visible = showHistory.value,
                modifier = Modifier.fillMaxSize().zIndex(6f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                // Passes this AnimatedVisibilityScope as the last argument, along with the player
                // holders and onHistoryPlay, which may be null.
                AnimatedContentSlot(
                    showHistory,
                    onCloseSettings,
                    showSearch,
                    showValraLia,
                    playerFullscreen,
                    playerSeriesId,
                    playerEpisodeId,
                    playerTitle,
                    playerPositionMs,
                    playerAutoplay,
                    onOpenSeries,
                    onHistoryPlay,
                    this,
                )
            }
            // Raising the download center to 10f puts it above every other sibling in this Box,
            // including a full-screen player (9f) and the service status page (8f).
            AnimatedVisibility(
                visible = showDownloadCenter.value,
                modifier = Modifier.fillMaxSize().zIndex(if (downloadCenterRaised.value) 10f else 6f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                // When not raised, the download center shares 6f with history and the task page
                // and, by declaration order, draws between them.
                ProductFeedbackContent(
                    showDownloadCenter,
                    downloadFilter,
                    downloadSelectionMode,
                    downloadCenterRaised,
                    downloadTabIndex,
                    selectedDownloadTaskId,
                    showDownloadTask,
                    showSearch,
                    showValraLia,
                    onCollapsePlayer,
                    onOpenSeries,
                    downloadScrollIndex,
                    this,
                )
            }
            // Declared after the download center, so at the same 6f it draws above a center that
            // is not raised. A raised center at 10f covers it.
            AnimatedVisibility(
                visible = showDownloadTask.value,
                modifier = Modifier.fillMaxSize().zIndex(6f),
                enter =
                    slideInHorizontally(tween(220, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeIn(tween(220)),
                exit =
                    slideOutHorizontally(tween(150, easing = XfdmMotion.emphasizedEasing)) { it } +
                        fadeOut(tween(150)),
            ) {
                // Shares selectedDownloadTaskId and downloadTabIndex with the download center,
                // which receives the same holders.
                ExamSubmissionsContent(showDownloadTask, selectedDownloadTaskId, downloadTabIndex, this)
            }
            // MutableState.value is an interface property, so Kotlin cannot smart-cast it. The
            // local copy lets the null check narrow pickerRequest to non-null.
            val pickerRequest = downloadPickerRequest.value
            if (pickerRequest != null) {
                // Dismissal writes null, so the next recomposition no longer composes the picker
                // until a new request is stored.
                DownloadPickerContent(pickerRequest) { downloadPickerRequest.value = null }
            }
        }
    }
}

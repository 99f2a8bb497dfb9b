package com.obnetor.appupdate

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import anime.detail.AnimePlaybackTarget
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.discover.CategoryRoute
import com.obnetor.xfdm.feature.discover.RecentlyUpdatedRoute
import com.obnetor.xfdm.feature.discover.SageAreaRoute
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherUiState
import java.util.UUID

fun createTabState(initialValue: XfdmTab): MutableState<XfdmTab> =
    mutableStateOf(initialValue)

fun readTabState(state: MutableState<XfdmTab>): XfdmTab = state.value

/**
 * The scope is not used; the snapshot list is copied into a plain List for saving, and
 * toMutableSnapshotList rebuilds it on restore.
 */
fun saveSnapshotList(scope: SaverScope, value: SnapshotStateList<*>): List<Any?> = value.toList()

fun <T : Any> toMutableSnapshotList(value: List<T>): SnapshotStateList<T> = value.toMutableStateList()

fun tabContentTransform(
    contentState: AnimatedContentTransitionScope<Boolean>,
): ContentTransform = slideTransition(contentState.targetState)

fun updateBooleanState(state: MutableState<Boolean>, value: Boolean) = setToggleState(state, value)

fun readBooleanState3(state: MutableState<Boolean>): Boolean = state.value

fun resetAndIncrementCounter(
    examPartState: MutableState<ProfileExamPart?>,
    counter: MutableIntState,
) {
    // The part is cleared before the counter moves, so anything reacting to the new count already
    // sees null.
    setExamPart(examPartState, null)
    // Bumping the counter always changes a value, so the reset is still visible to readers when
    // the exam part was already null.
    setIntState2(counter, getIntState(counter) + 1)
}

fun readDownloadState(state: MutableState<DownloadPickerTarget?>): DownloadPickerTarget? =
    state.value

fun setDownloadState(state: MutableState<DownloadPickerTarget?>, target: DownloadPickerTarget?) {
    state.value = target
}

fun clearUuidState(state: MutableState<UUID?>) = setSelectedUuid(state, null)

fun readWatchTogetherState(state: androidx.compose.runtime.State<WatchTogetherUiState>): WatchTogetherUiState =
    state.value

fun ignoreThemeMode(value: XfdmThemeMode) = Unit

fun ignoreNavigationBarStyle(value: XfdmNavigationBarStyle) = Unit

fun ignoreList(value: List<*>) = Unit

@Composable
fun tagCategoryContent(
    onRetry: () -> Unit,
    tag: String,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
) {
    // The sage area uses its own route instead of the generic tag category.
    if (tag == "__xfdm_sage_area__") {
        SageAreaRoute(
            onBack = onBack,
            onSearchClick = onSearchClick,
            onAnimeClick = onAnimeClick,
            onRetry = onRetry,
        )
    } else {
        CategoryRoute(
            tag = tag,
            onBack = onBack,
            onSearchClick = onSearchClick,
            onAnimeClick = onAnimeClick,
            onRetry = onRetry,
        )
    }
}

@Composable
fun exploreCategoryContent(
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
) {
    RecentlyUpdatedRoute(
        onBack = onBack,
        onSearchClick = onSearchClick,
        onAnimeClick = onAnimeClick,
        onRetry = onRetry,
    )
}

fun onDisposeEffect(
    onDispose: (Boolean) -> Unit,
    onDisposeScope: DisposableEffectScope,
): DisposableEffectResult = onDisposeScope.onDispose { onDispose(false) }

fun doNothing() = Unit

fun createFalseState2(): MutableState<Boolean> = mutableStateOf(false)

fun readFlagState2(state: MutableState<Boolean>): Boolean = state.value

fun setBooleanFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun invokeThenSelectPart(
    onDismiss: () -> Unit,
    onSelectPart: (ProfileExamPart, String?) -> Unit,
    part: ProfileExamPart,
    id: String?,
) {
    // Dismissal runs first, so the selection callback runs after the dialog has been told to
    // close.
    onDismiss()
    onSelectPart(part, id)
}

fun invokeThenSelectId(
    onDismiss: () -> Unit,
    onSelectId: (Long) -> Unit,
    id: Long,
) {
    // As above, onDismiss always runs before onSelectId.
    onDismiss()
    onSelectId(id)
}

fun resetExamPartState(
    examPartDialogVisible: MutableState<Boolean>,
    examPartLoading: MutableState<Boolean>,
    examPartError: MutableState<String?>,
    selectedExamPartId: MutableState<ProfileExamPart?>,
    part: ProfileExamPart,
    id: String?,
) {
    setDialogVisible(examPartDialogVisible, false)
    setBooleanState2(examPartLoading, false)
    // The id argument, which may be null, is written to examPartError.
    setStringValue(examPartError, id)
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
    // Visibility and loading are both turned off before the selection states are written.
    setDialogVisible(examPartDialogVisible, false)
    setBooleanState2(examPartLoading, false)
    // The playback id goes into the state passed as examPartError, while selectedExamPartId
    // receives the target's sourceAnimeId, not this id.
    setPlaybackIdState(examPartError, id)
    setSelectedLongValue(selectedExamPartId, target.sourceAnimeId)
    setStringState(centerKeyState, target.dandanLibraryResumeKey
    )
    // A null resume position stays null, so a target without one clears any earlier pending
    // position instead of keeping it.
    val target2 = target.resumePositionMs?.toLong()
    setLongState(pendingResumePositionMs, target2)
    setVisibleState(autoPlayPending, isContinuePlayback(target))
}

package app.cast

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus
import com.obnetor.xfdm.feature.play.CastDevicePickerSheet
import com.obnetor.xfdm.feature.play.CastRemoteShell
import com.obnetor.xfdm.feature.play.PlayCastUiState
import com.obnetor.xfdm.feature.play.PlayCastViewModel
import com.obnetor.xfdm.feature.play.PlayPanel
import com.obnetor.xfdm.feature.play.PlayUiState
import com.obnetor.xfdm.feature.play.PlayViewModel
import com.obnetor.xfdm.feature.play.PlaybackUpdateCollector
import kotlinx.coroutines.flow.combine

/** Casting shows the TV remote in the player's place, from the first connect attempt on. */
val PlayCastUiState.casting: Boolean get() = connected || connecting

/**
 * The play page's cast: hands the page's episode to the cast view model (and tells the page it casts), tells it when the
 * app goes to the background and comes back, shows the device picker the chrome's cast button opens and the cast's
 * messages, and drops the connection when the page leaves.
 */
@Composable
fun PlayCastHost(viewModel: PlayViewModel, castModel: PlayCastViewModel, castState: PlayCastUiState, positionMs: Long) {
    val activity = LocalActivity.current
    LaunchedEffect(viewModel, castModel) {
        combine(viewModel.uiState, castModel.uiState, ::Pair).collect(PlaybackUpdateCollector(viewModel, castModel))
    }
    DisposableEffect(castModel) {
        onDispose {
            // A configuration change recreates the page; the connection is kept then.
            if (activity?.isChangingConfigurations != true) castModel.disconnect()
        }
    }
    // The app going to the background closes the picker and holds discovery and connecting until it returns.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, castModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) castModel.setInBackground(true)
            if (event == Lifecycle.Event.ON_START) castModel.setInBackground(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    CastDevicePickerSheet(
        visible = castState.pickerOpen,
        devices = castState.devices,
        discovering = castState.discovering,
        connecting = castState.connecting,
        onDismiss = castModel::dismissPicker,
        onSelect = { castModel.selectDevice(it, positionMs) },
        connected = castState.connected,
        deviceName = castState.deviceName,
        onStop = castModel::stop,
        onRefresh = castModel::refreshDevices,
    )
    castState.message?.let { Text(it, Modifier.testTag("play-cast-message")) }
}

/** The TV remote in the player's box while casting: its transport acts on the renderer, its progress is the page's. */
@Composable
fun BoxScope.PlayCastRemote(
    viewModel: PlayViewModel,
    castModel: PlayCastViewModel,
    state: PlayUiState,
    castState: PlayCastUiState,
    isPictureInPicture: Boolean,
    positionMs: MutableLongState,
    playing: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    CastRemoteShell(
        state = state,
        castState = castState,
        chromeVisible = state.chromeVisible,
        isPictureInPicture = isPictureInPicture,
        onBack = onBack,
        onOpenSettings = { viewModel.openPanel(PlayPanel.Settings) },
        onOpenCast = castModel::openPicker,
        onOpenEpisodes = { viewModel.openPanel(PlayPanel.Episodes) },
        onPlayPrevious = viewModel::playPrevious,
        onPlayNext = viewModel::playNext,
        onTogglePlay = { if (castState.playback == CastPlaybackStatus.Playing) castModel.pause() else castModel.resume() },
        onSeekTo = castModel::seek,
        onProgressSnapshot = viewModel::saveProgressSnapshot,
        onPositionChanged = { positionMs.longValue = it },
        onPlaybackRuntimeChanged = { isPlaying, _ -> playing.value = isPlaying },
    )
}

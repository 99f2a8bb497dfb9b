/*
 * Cleans up when the play route's disposable effect leaves composition. Unless the activity is
 * being recreated, it saves progress from the current play and cast state values and then
 * disconnects casting.
 */
package com.obnetor.xfdm.feature.play

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class PlayRouteDisposeEffectResult(
  val context: Context,
  val model: PlayViewModel,
  val castModel: PlayCastViewModel,
  val state: State<PlayUiState>,
  val state1: State<CastState>,
) : DisposableEffectResult {
  override fun dispose() {
    val activity = findActivity(context)
    // A configuration change recreates the screen; nothing is saved or released then.
    val isConfigChange = activity?.isChangingConfigurations == true
    if (!isConfigChange) {
      saveProgressOnDispose(state.value, state1.value, model::saveProgressSnapshot)
      castModel.disconnect()
    }
  }
}

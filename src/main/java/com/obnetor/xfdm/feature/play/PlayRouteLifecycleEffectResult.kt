/*
 * Result of a resume/pause lifecycle effect; its pause-or-dispose step runs no code.
 */
package com.obnetor.xfdm.feature.play

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class PlayRouteLifecycleEffectResult(
  val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
  }
}

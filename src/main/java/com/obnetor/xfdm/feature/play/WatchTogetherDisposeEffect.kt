/*
 * On dispose, clears the view model's last event id unless the context's activity is changing
 * configurations. When no activity is found, the id is still cleared.
 */
package com.obnetor.xfdm.feature.play

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModel

private class WatchTogetherDisposeEffect(
    private val context: Context,
    private val viewModel: WatchTogetherViewModel,
): DisposableEffectResult{
    override fun dispose() {
        if (findActivity(context)?.isChangingConfigurations == true) return
        viewModel.clearLastEventId()
    }

}

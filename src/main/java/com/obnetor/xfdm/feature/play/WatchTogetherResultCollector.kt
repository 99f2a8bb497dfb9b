/*
 * Passes each non-null local media result to the onLocalMedia callback of the link read from the
 * Compose state at emit time. Null results are dropped, and so is any result that arrives when the
 * link or its callback is absent.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.State
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchLocalMedia
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaPlaybackLink
import kotlinx.coroutines.flow.FlowCollector

internal class WatchTogetherResultCollector(
    private val state: State<ValraLiaPlaybackLink?>,
) : FlowCollector<WatchLocalMedia?> {
    override suspend fun emit(value: WatchLocalMedia?) {
        val result = value ?: return
        state.readValraLiaState()?.onLocalMedia?.invoke(result)
    }
}

/*
 * Wraps the view model's progress snapshot saving as a function value that takes one argument and
 * passes each snapshot straight through.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.media.player.PlaybackProgressSnapshot

internal class SaveProgressSnapshotRef(
    private val viewModel: PlayViewModel,
) : (PlaybackProgressSnapshot) -> Unit {
    override fun invoke(snapshot: PlaybackProgressSnapshot) {
        viewModel.saveProgressSnapshot(snapshot)
    }
}

/*
 * Wraps PlayViewModel.saveProgressSnapshot as a one-argument callback that passes each
 * PlaybackProgressSnapshot to it as received.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.media.player.PlaybackProgressSnapshot

private class SaveProgressSnapshotRef(private val receiver: PlayViewModel) :
    (PlaybackProgressSnapshot) -> Unit {
  override fun invoke(p1: PlaybackProgressSnapshot) {
    receiver.saveProgressSnapshot(p1)
  }
}

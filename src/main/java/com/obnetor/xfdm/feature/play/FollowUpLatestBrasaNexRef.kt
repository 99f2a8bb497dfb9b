package com.obnetor.xfdm.feature.play

/**
 * Wraps followUpLatestBrasaNex so the view model can be passed as a callback.
 */
private class FollowUpLatestBrasaNexRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.followUpLatestBrasaNex()
  }
}

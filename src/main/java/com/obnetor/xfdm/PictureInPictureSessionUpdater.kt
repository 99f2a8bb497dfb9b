/*
 * Function object that passes each picture-in-picture session it receives straight to the
 * activity's updatePictureInPictureSession, returning nothing.
 */
package com.obnetor.xfdm

import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession

private class PictureInPictureSessionUpdater(private val receiver: MainActivity) : (PlaybackPictureInPictureSession) -> Unit {
    override fun invoke(p1: PlaybackPictureInPictureSession) {
        receiver.updatePictureInPictureSession(p1)
    }
}

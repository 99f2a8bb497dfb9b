/*
 * Playback step to apply in picture-in-picture: none, pause or resume.
 */
package com.obnetor.appupdate

internal enum class PictureInPicturePlaybackAction {
    None,
    Pause,
    Resume,
}

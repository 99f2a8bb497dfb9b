/*
 * Holds the playing flag, optional source rectangle, titles and playback callbacks for a
 * picture-in-picture session.
 */
package com.obnetor.xfdm.feature.play

import android.graphics.Rect

data class PlaybackPictureInPictureSession(
  val isPlaying: Boolean,
  val sourceRect: Rect?,
  val title: String,
  val subtitle: String?,
  val onPlay: () -> Unit,
  val onPause: () -> Unit,
  val autoEnterOnLeave: Boolean,
  val onSystemPause: () -> Unit,
  val onSystemResume: () -> Unit,
)

/*
 * Lists three ways a playback error can end: terminal, restarting, or switched route.
 */
package com.obnetor.xfdm.domain.model.play

enum class PlaybackErrorHandling {
    Terminal,
    Restarting,
    SwitchedRoute,
}

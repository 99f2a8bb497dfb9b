/*
 * Names the three layouts in which the player can be presented.
 */
package com.obnetor.xfdm.feature.play

enum class PlayPresentation {
    Inline,
    Split,
    Fullscreen,
}

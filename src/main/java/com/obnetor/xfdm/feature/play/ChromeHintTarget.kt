/*
 * Lists five player controls, from speed to settings, that can be hint targets.
 */
package com.obnetor.xfdm.feature.play

enum class ChromeHintTarget {
    Speed,
    VideoEnhancement,
    SkipForward,
    Cast,
    Settings,
}

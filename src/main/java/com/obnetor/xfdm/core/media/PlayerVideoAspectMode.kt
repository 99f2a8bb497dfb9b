/*
 * Four video aspect modes for the player: Original, Ratio4x3, Ratio16x9 and Fill.
 */
package com.obnetor.xfdm.core.media

enum class PlayerVideoAspectMode {
    Original,
    Ratio4x3,
    Ratio16x9,
    Fill,
}

/*
 * Lists what an edge gesture can adjust: brightness, volume, or nothing.
 */
package com.obnetor.xfdm.feature.play

enum class PlayerGestureEdgeControl { Brightness, Volume, None }

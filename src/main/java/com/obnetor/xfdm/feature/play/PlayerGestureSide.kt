/*
 * Names the left, center and right zones where a player gesture can fall.
 */
package com.obnetor.xfdm.feature.play

enum class PlayerGestureSide { Left, Center, Right }

/*
 * Names the two actions that can raise an auth prompt during play.
 */
package com.obnetor.xfdm.feature.play

enum class PlayAuthPrompt {
    Favorite,
    Feedback,
}

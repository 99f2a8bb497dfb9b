/*
 * Tracks the loading state of play comments across four stages.
 */
package com.obnetor.xfdm.feature.play

enum class PlayCommentsStatus {
    Idle,
    Loading,
    Ready,
    Error,
}

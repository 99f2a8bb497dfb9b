package com.obnetor.xfdm.feature.play

/**
 * The chip the player chrome shows beside its controls: nothing, or a selection the user can open
 * (in fullscreen, the bottom bar shows it as a button with [EpisodeSelection.label]).
 */
sealed interface ChromeSelection {
    data object None : ChromeSelection

    data class EpisodeSelection(val label: String) : ChromeSelection
}

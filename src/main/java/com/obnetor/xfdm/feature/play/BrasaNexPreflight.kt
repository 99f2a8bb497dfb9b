package com.obnetor.xfdm.feature.play

import app.brasanex.PlayPreflightResult

/**
 * The reachability check of the stream shown on the feedback sheet for an unplayable episode.
 */
sealed interface BrasaNexPreflight {
    data object Idle : BrasaNexPreflight

    data object Checking : BrasaNexPreflight

    data class Checked(val result: PlayPreflightResult?) : BrasaNexPreflight
}

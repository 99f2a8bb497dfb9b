package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

/**
 * ValraLiaPolicy treats Left, Ended and Detached as terminal; only Live lets commands through.
 */
sealed interface ConnectionState2 {
    data object Syncing : ConnectionState2
    data class Live(val generation: Long) : ConnectionState2
    data object Reconnecting : ConnectionState2
    data object Backgrounded : ConnectionState2
    data object Left : ConnectionState2
    data object Ended : ConnectionState2
    data class Detached(val error: WatchTogetherError) : ConnectionState2
}

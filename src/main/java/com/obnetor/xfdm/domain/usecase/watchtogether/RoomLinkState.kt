package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

/**
 * ValraLiaPolicy treats Left, Ended and Detached as terminal; only Live lets commands through.
 */
sealed interface RoomLinkState {
    data object Syncing : RoomLinkState
    data class Live(val generation: Long) : RoomLinkState
    data object Reconnecting : RoomLinkState
    data object Backgrounded : RoomLinkState
    data object Left : RoomLinkState
    data object Ended : RoomLinkState
    data class Detached(val error: WatchTogetherError) : RoomLinkState
}

package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

/**
 * The state of the connection. Closed is the only state with data; the other states are single
 * shared instances compared by type.
 */
sealed interface ConnectionState {
    /** This may be null, and Closed(null) is a valid value. */
    data class Closed(val error: WatchTogetherError?) : ConnectionState
    data object Connecting : ConnectionState
    data object Idle : ConnectionState
    data object Live : ConnectionState
    data object Reconnecting : ConnectionState
}

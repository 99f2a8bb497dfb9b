/*
 * Chat connection, the items shown, and an optional cooldown end in milliseconds.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

data class ValraLiaChatState(
    val connection: ConnectionState = ConnectionState.Idle,
    val items: List<ValraLiaChatItem> = emptyList(),
    val cooldownUntilMs: Long? = null,
) {
    /**
     * Connected means any state except Idle and any Closed.
     */
    val isConnected: Boolean get() = connection != ConnectionState.Idle && connection !is ConnectionState.Closed
}

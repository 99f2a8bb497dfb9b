/*
 * Holds what the room chat panel shows: connection status, message rows, whether sending is
 * allowed with an optional cooldown end time, the unread count, an optional echo, and member count
 * against the cap.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.ConnectionState

/**
 * UI state for the watch-together room chat.
 */
internal data class ValraLiaChatUi(
    val connection: ConnectionState,
    val rows: List<ValraLiaChatRow>,
    val canSend: Boolean,
    val cooldownUntilMs: Long?,
    val unread: Int,
    val echo: ValraLiaChatEchoUi?,
    val memberCount: Int,
    val maxMembers: Int,
) {
    /**
     * Prints all eight properties in declaration order, with none masked.
     */
    override fun toString(): String =
        "ValraLiaChatUi(" +
            "connection=$connection, " +
            "rows=$rows, " +
            "canSend=$canSend, " +
            "cooldownUntilMs=$cooldownUntilMs, " +
            "unread=$unread, " +
            "echo=$echo, " +
            "memberCount=$memberCount, " +
            "maxMembers=$maxMembers" +
            ")"
}

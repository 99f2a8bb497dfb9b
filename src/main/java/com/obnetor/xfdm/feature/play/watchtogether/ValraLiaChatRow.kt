/*
 * Rows the chat list renders: a gap marker or a fully resolved message, each keyed by the chat
 * item's dedup key.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatDelivery

internal sealed interface ValraLiaChatRow {
    /**
     * Taken from the item's dedupKey, so it stays stable across remaps.
     */
    val key: String

    data class Gap(override val key: String) : ValraLiaChatRow

    /**
     * Holds display-ready values: a formatted time, a resolved name and avatar, and host and left
     * flags judged against the current members.
     */
    data class Message(
        override val key: String,
        val messageId: String,
        val mine: Boolean,
        val name: String,
        val avatarUrl: String?,
        val isHost: Boolean,
        val left: Boolean,
        val time: String?,
        val text: String,
        val delivery: ValraLiaChatDelivery,
        val failure: WatchTogetherError?,
        val retryable: Boolean,
    ) : ValraLiaChatRow
}

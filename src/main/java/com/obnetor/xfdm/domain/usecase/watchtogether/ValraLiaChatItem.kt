package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import java.time.Instant

/**
 * Chat rows shown in the UI; messages and gap markers share one list, told apart by dedupKey.
 */
sealed interface ValraLiaChatItem {
    /**
     * Rows with equal keys count as one; the "m:" and "gap:" prefixes keep message and gap keys
     * from colliding.
     */
    val dedupKey: String

    /** One chat message as the UI sees it. */
    data class Message(
        val messageId: String,
        val memberId: String?,
        /** Display text; only its length appears in [toString]. */
        val text: String,
        val sentAt: Instant?,
        val mine: Boolean,
        val delivery: ValraLiaChatDelivery,
        val failure: WatchTogetherError? = null,
        val retryAfterSeconds: Int? = null,
    ) : ValraLiaChatItem {
        /** Keyed by member as well as message id; messages of this member use "self". */
        override val dedupKey: String get() = "m:${memberId ?: "self"}:$messageId"

        /** A failed message can be retried unless its failure is one of the listed errors. */
        val canRetry: Boolean
            get() = delivery == ValraLiaChatDelivery.Failed &&
                    failure !in ValraLiaChat.terminalErrors

        override fun toString(): String =
            "Message(messageId=$messageId, memberId=$memberId, text=<${text.length} chars>, sentAt=$sentAt, " +
                "mine=$mine, delivery=$delivery, failure=$failure, retryAfterSeconds=$retryAfterSeconds)"
    }

    /** Marks a gap in the message sequence. */
    data class Gap(val sequence: Long) : ValraLiaChatItem {
        /**
         * Keyed by sequence alone, so there is at most one gap row per sequence number.
         */
        override val dedupKey: String get() = "gap:$sequence"
    }
}

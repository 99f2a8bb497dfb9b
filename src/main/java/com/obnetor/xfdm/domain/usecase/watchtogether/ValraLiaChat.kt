/*
 * Keeps a watch-together room's chat transcript as a StateFlow of items and sends messages with
 * optimistic delivery rows. setActive starts collecting the room's chat stream from the
 * repository, and every event runs through onChannelEvent, which changes the connection state,
 * inserts gap markers and appends or merges messages. send and retry add or reset a Sending row,
 * then deliver runs submit in the scope and either confirms the row, marks it Failed, starts a
 * rate-limit cooldown or closes the chat. The submit result and the channel echo of the user's own
 * message both resolve the same row by messageId. After close, later calls, results and events are
 * ignored.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.RoomAction
import app.valralia.RoomOutcome
import app.valralia.TextValidator
import app.valralia.ChatStreamState
import app.valralia.ValraLiaChatMessage
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Chat transcript of a watch-together room: collects the room's chat channel
 * while active and sends messages with optimistic delivery state.
 */
class ValraLiaChat(
    private val repository: SubscriptionRepository,
    private val scope: CoroutineScope,
    val roomId: String,
    private val submit: suspend (RoomAction) -> RoomOutcome,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val messageIds: () -> String = { UUID.randomUUID().toString() },
    private val maxMessages: Int = 200,
) {
    // Every change goes through update, so edits from the stream collector and from delivery
    // coroutines are applied atomically to one snapshot.
    private val state = MutableStateFlow(ValraLiaChatState())
    val getState: StateFlow<ValraLiaChatState> = state.asStateFlow()
    // With 16 spare buffer slots, tryEmit does not suspend. If a slow collector lets the buffer
    // fill, the echo is dropped, but the message still stays in the transcript.
    private val echoFlow = MutableSharedFlow<ValraLiaChatMessage>(extraBufferCapacity = 16)

    /** Messages from other members as they arrive, for the in-player echo. */
    val echoes: SharedFlow<ValraLiaChatMessage> = echoFlow.asSharedFlow()

    private var activeJob: Job? = null
    private var currentUserId: String? = null
    // Set by the first Subscribed event, so that later subscriptions know that messages already
    // came from an earlier session.
    private var historyRequested = false
    // Gives each gap marker a distinct, increasing id.
    private var gapCounter: Long = 0
    private var closed = false

    // A repeated true call while the collector is running changes nothing. false cancels
    // collection and drops to Idle, and the transcript is kept. The call is ignored after close or
    // a terminal error.
    fun setActive(active: Boolean) {
        if (closed || state.value.connection is ConnectionState.Closed) return
        if (active) {
            if (activeJob?.isActive == true) return
            state.update { it.copy(connection = ConnectionState.Connecting) }
            activeJob = scope.launch {
                repository.observePresence(roomId).collect(::onChannelEvent)
            }
        } else {
            activeJob?.cancel()
            activeJob = null
            state.update { it.copy(connection = ConnectionState.Idle) }
        }
    }

    // Rows sent before the user id was known carry a null memberId. Filling them in lets
    // onIncomingMessage later match those rows by member.
    fun setCurrentUserId(userId: String?) {
        if (userId == null || userId == currentUserId) return
        currentUserId = userId
        state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item is ValraLiaChatItem.Message && item.mine && item.memberId == null) {
                        item.copy(memberId = userId)
                    } else {
                        item
                    }
                },
            )
        }
    }

    // Unlike failAll, this sets closed, so results of in-flight deliveries and late channel events
    // are dropped.
    fun close() {
        if (closed) return
        closed = true
        activeJob?.cancel()
        activeJob = null
        state.update { it.copy(connection = ConnectionState.Closed(null)) }
    }

    // For example, with cooldownUntilMs 10_000 a clock reading of 9_999 blocks sending and 10_000
    // allows it.
    private fun canSendNow(): Boolean {
        val s = state.value
        if (closed || !s.isConnected) return false
        val cooldown = s.cooldownUntilMs
        return cooldown == null || monotonicMs() >= cooldown
    }

    // The retry reuses the original messageId, so the confirmation and the channel echo still land
    // on the existing row.
    fun retry(messageId: String): Boolean {
        val item = findMessage(messageId) ?: return false
        if (!item.canRetry || !canSendNow()) return false
        updateMessage(messageId) { it.markSending() }
        scope.launch { deliver(messageId, item.text) }
        return true
    }

    // Returns Accepted once the optimistic row is appended, before the network answer. The actual
    // result shows only on the row's delivery state.
    fun send(text: String): ValraLiaChatSendOutcome {
        val validation = TextValidator.validate(text)
        if (validation != TextValidator.ValidationResult.Valid) {
            return ValraLiaChatSendOutcome.Invalid(validation)
        }
        if (!canSendNow()) return ValraLiaChatSendOutcome.Unavailable
        val messageId = messageIds()
        appendMessage(
            ValraLiaChatItem.Message(
                messageId = messageId,
                memberId = currentUserId,
                text = text,
                sentAt = null,
                mine = true,
                delivery = ValraLiaChatDelivery.Sending,
            ),
        )
        scope.launch { deliver(messageId, text) }
        return ValraLiaChatSendOutcome.Accepted
    }

    private suspend fun deliver(messageId: String, text: String) {
        val outcome = submit(RoomAction.SendChatAction(roomId = roomId, messageId = messageId, text = text))
        // close may have run while submit was suspended, and its final state must not be
        // overwritten.
        if (closed) return
        when (outcome) {
            is RoomOutcome.SuccessOutcome -> {
                val chatMessage = outcome.chatMessage
                // A success must echo this same message and room. Otherwise the row is marked
                // Failed with InvalidResponse.
                if (chatMessage == null || chatMessage.messageId != messageId || chatMessage.roomId != roomId) {
                    failDelivery(messageId, WatchTogetherError.InvalidResponse, null)
                    return
                }
                // Adopts the member id from the server, which also back-fills own rows that were
                // sent without one.
                setCurrentUserId(chatMessage.memberId)
                mergeServerMessage(chatMessage)
            }

            is RoomOutcome.FailureOutcome -> {
                failDelivery(messageId, outcome.error, outcome.retryAfterSeconds)
                if (outcome.error == WatchTogetherError.RateLimited) {
                    // A null retry-after gives 5 s, and 0 gives 1 s. At clock 1_000 with 3 s,
                    // cooldownUntilMs becomes 4_000, and that blocks every send, not only this
                    // one.
                    val waitSeconds = (outcome.retryAfterSeconds ?: 5).coerceAtLeast(1)
                    state.update { it.copy(cooldownUntilMs = monotonicMs() + waitSeconds * 1000L) }
                } else if (outcome.error in TERMINAL_ERRORS) {
                    // The row is already Failed. Beyond that, the stream stops and the connection
                    // becomes Closed with the error.
                    failAll(outcome.error)
                }
            }
        }
    }

    private fun onChannelEvent(event: ChatStreamState) {
        if (closed) return
        when (event) {
            is ChatStreamState.Subscribed -> {
                // This is read before historyRequested is set, so the first subscription never
                // adds a gap, and neither does one made while no message has been shown yet.
                val hadHistory = historyRequested && state.value.items.any { it is ValraLiaChatItem.Message }
                historyRequested = true
                state.update { s ->
                    // Resubscribed after messages were already shown: mark the gap.
                    val items = if (hadHistory && s.items.lastOrNull() !is ValraLiaChatItem.Gap) {
                        gapCounter += 1
                        s.items + ValraLiaChatItem.Gap(gapCounter)
                    } else {
                        s.items
                    }
                    s.copy(connection = ConnectionState.Live, items = items)
                }
            }

            // Only the connection label changes. The items stay as shown.
            ChatStreamState.Interrupted -> state.update { it.copy(connection = ConnectionState.Reconnecting) }

            is ChatStreamState.Message -> event.message?.let { onIncomingMessage(it) }
        }
    }

    private fun onIncomingMessage(message: ValraLiaChatMessage) {
        // Events for another room are ignored.
        if (message.roomId != roomId) return
        // Our own message coming back confirms the optimistic row.
        if (message.memberId == currentUserId && findMessage(message.messageId) != null) {
            mergeServerMessage(message)
            return
        }
        // Drops repeats with the same member and messageId, such as messages replayed after
        // resubscribing.
        if (state.value.items.any {
                it is ValraLiaChatItem.Message && it.memberId == message.memberId && it.messageId == message.messageId
            }
        ) {
            return
        }
        appendMessage(
            ValraLiaChatItem.Message(
                messageId = message.messageId,
                memberId = message.memberId,
                text = message.text,
                sentAt = message.sentAt,
                mine = message.memberId == currentUserId,
                delivery = ValraLiaChatDelivery.Sent,
            ),
        )
        // Own messages from elsewhere are added with mine = true but are not echoed in the player.
        if (message.memberId != currentUserId) echoFlow.tryEmit(message)
    }

    private fun mergeServerMessage(message: ValraLiaChatMessage) {
        // Keeps any sentAt already present and clears the failure fields. Only own rows are
        // touched, through updateMessage.
        updateMessage(message.messageId) { item ->
            item.copy(
                memberId = message.memberId,
                sentAt = item.sentAt ?: message.sentAt,
                delivery = ValraLiaChatDelivery.Sent,
                failure = null,
                retryAfterSeconds = null,
            )
        }
    }

    private fun appendMessage(item: ValraLiaChatItem.Message) {
        state.update { s -> s.copy(items = trimHistory(s.items + item)) }
    }

    private fun trimHistory(items: List<ValraLiaChatItem>): List<ValraLiaChatItem> {
        // Only messages count toward the limit, and gaps do not. For example, with 200 allowed and
        // 201 present, remaining is 1, so the oldest message is dropped.
        var remaining = items.count { it is ValraLiaChatItem.Message } - maxMessages
        if (remaining <= 0) return items
        // Drop the oldest messages, and any gap marker stranded at the top.
        return items.filter { item ->
            if (item is ValraLiaChatItem.Message && remaining > 0) {
                remaining -= 1
                false
            } else {
                true
            }
        }.dropWhile { it is ValraLiaChatItem.Gap }
    }

    // Changes only own rows with a matching id. If none match, the items are copied unchanged.
    private fun updateMessage(
        messageId: String,
        transform: (ValraLiaChatItem.Message) -> ValraLiaChatItem,
    ) {
        state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item is ValraLiaChatItem.Message && item.mine && item.messageId == messageId) {
                        transform(item)
                    } else {
                        item
                    }
                },
            )
        }
    }

    private fun findMessage(messageId: String): ValraLiaChatItem.Message? {
        return state.value.items.asSequence()
            .filterIsInstance<ValraLiaChatItem.Message>()
            .firstOrNull { it.mine && it.messageId == messageId }
    }

    private fun ValraLiaChatItem.Message.markSending() = copy(
        delivery = ValraLiaChatDelivery.Sending,
        failure = null,
        retryAfterSeconds = null,
    )

    /** Never regress a message the backend has already confirmed. */
    private fun failDelivery(
        messageId: String,
        error: WatchTogetherError,
        retryAfterSeconds: Int?,
    ) {
        // The channel echo may already have confirmed the row before a late failure comes back
        // from submit.
        updateMessage(messageId) { item ->
            if (item.delivery == ValraLiaChatDelivery.Sent) {
                item
            } else {
                item.copy(
                    delivery = ValraLiaChatDelivery.Failed,
                    failure = error,
                    retryAfterSeconds = retryAfterSeconds,
                )
            }
        }
    }

    // This does not set closed, but the Closed connection blocks setActive, and canSendNow then
    // rejects sends while the chat is no longer connected.
    private fun failAll(error: WatchTogetherError) {
        activeJob?.cancel()
        activeJob = null
        state.update { it.copy(connection = ConnectionState.Closed(error)) }
    }

    companion object {
        /**
         * RateLimited is not in this set. It leads only to a cooldown, never to closing the chat.
         */
        private val TERMINAL_ERRORS = setOf(
            WatchTogetherError.NotAMember,
            WatchTogetherError.RoomNotFound,
            WatchTogetherError.RoomClosed,
            WatchTogetherError.RoomExpired,
            WatchTogetherError.WatchTogetherDisabled,
            WatchTogetherError.InvalidRequest,
            WatchTogetherError.NotInCohort,
            WatchTogetherError.UpdateRequired,
            WatchTogetherError.IntegrityRequired,
        )

        /** Errors after which the chat is closed for good. */
        val terminalErrors: Set<WatchTogetherError> = TERMINAL_ERRORS
    }
}

/*
 * Collects chat states into the UI state. It stores the roster, counts messages from others that
 * were not in the previous state, and echoes the newest of them as pending.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatItem
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ParticipantsCollector(
    private var seenKeys: Set<String>,
    private val model: WatchTogetherViewModel,
) : FlowCollector<ValraLiaChatState> {
    override suspend fun emit(value: ValraLiaChatState) {
        val messages = value.items.filterIsInstance<ValraLiaChatItem.Message2>()
        val fresh = messages.filter { !it.mine && it.dedupKey() !in seenKeys }
        // Keys are replaced rather than merged, so a message that drops out of a state and later
        // returns counts as new again.
        seenKeys = messages.mapTo(HashSet()) { it.dedupKey() }
        // While suspended the seen keys keep tracking, but no message is echoed
        // and the count is reset to 0.
        val echo = fresh.lastOrNull()
            ?.takeUnless { model.isSuspended }
            ?.let { WatchMemberProfile(it.dedupKey(), it.memberId.orEmpty(), it.text) }
        model.mutableUiState.update {
            it.copy(
                roster = value,
                memberCount = if (model.isSuspended) 0 else it.memberCount + fresh.size,
                pending = echo ?: it.pending,
            )
        }
        // applyEcho runs after the update, so pending already holds the echo.
        if (echo != null) model.applyEcho(echo)
    }
}

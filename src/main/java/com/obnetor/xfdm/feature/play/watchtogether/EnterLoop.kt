/*
 * Keeps a joined watch-together room in step with the view model for as long as the calling
 * coroutine scope lives. Two child coroutines run alongside the main loop: one forwards chat state
 * to the view model, and one re-syncs on a timer. The main loop collects session state and, for
 * each emission, updates the clock markers, chat activity, participants and UI state, then syncs
 * the session. The previousLink and mismatchEpoch boxes carry values from one emission to the
 * next, so that transitions can be detected.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.usecase.watchtogether.RoomLinkState
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChat
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSessionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.valralia.ValraLiaState

/**
 * The collect at the end suspends until the session flow completes, and the launched children are
 * cancelled only with the scope.
 */
private suspend fun CoroutineScope.enterLoop(
    next: ValraLiaSession,
    nextChat: ValraLiaChat,
    vm: WatchTogetherViewModel,
    previousLink: Ref.ObjectRef<RoomLinkState?>,
    mismatchEpoch: Ref.ObjectRef<Long?>,
) {
    // Runs as a child coroutine so that chat collection doesn't block the session collector below.
    launch {
        nextChat.state.collect(
            FlowCollector<ChatState> { state ->
                vm.applyChat(state)
            },
        )
    }
    // Re-syncs the session every 500 ms while the room snapshot is open.
    launch {
        // This loop has no exit of its own and stops only when the scope is cancelled.
        while (true) {
            delay(500)
            if (next.observeState().value.snapshot is ValraLiaState.ValraLiaOpen) {
                vm.syncSession(next)
            }
        }
    }
    next.observeState().collect(
        FlowCollector<ValraLiaSessionState> { session ->
            if (session.link == RoomLinkState.Reconnecting && previousLink.element != RoomLinkState.Reconnecting) {
                vm.clockSync.markReconnecting(vm.monotonicClock())
            }
            // startedAtMs keeps the first monotonic time a terminal link was seen, so
            // serverPositionMs below is the time elapsed since then. For example, entering at
            // 10000 and emitting at 12500 gives 2500.
            if (vm.isTerminal(session.link) && vm.startedAtMs == null) vm.startedAtMs = vm.monotonicClock()
            if (!vm.isTerminal(session.link)) vm.startedAtMs = null
            // This must be computed before previousLink is overwritten. It is true only for Live
            // after a terminal link.
            val cameLive = session.link is RoomLinkState.Live && previousLink.element?.let(vm::isTerminal) == true
            previousLink.element = session.link
            nextChat.setCurrentUserId(session.self?.memberId)
            vm.applyParticipants(session)
            when (session.link) {
                RoomLinkState.Syncing,
                RoomLinkState.Reconnecting,
                is RoomLinkState.Live,
                -> nextChat.setActive(true)
                RoomLinkState.Backgrounded -> nextChat.setActive(false)
                RoomLinkState.Ended,
                is RoomLinkState.Detached,
                RoomLinkState.Left,
                -> nextChat.close()
            }
            val mismatch = session.preparation as? SyncState.DurationMismatch
            val snapshotEpoch = (session.snapshot as? ValraLiaState.ValraLiaOpen)?.mediaEpoch
            // While the mismatch persists, the clock is reset once per snapshot epoch. Repeated
            // emissions for epoch 3 reset it only once.
            if (mismatch != null && snapshotEpoch != mismatchEpoch.element) {
                mismatchEpoch.element = snapshotEpoch
                vm.clockSync.reset()
            }
            // The invite code and a CloseUnconfirmed notice survive only while the link is
            // dismissable. epochMs increases by one on each return to Live.
            vm.mutableUiState.update { current ->
                current.copy(
                    room = session,
                    inviteCode = current.inviteCode.takeIf { vm.isDismissable(session.link) },
                    authority = next.playbackStatus(),
                    notice = current.notice.takeIf { it != ValraLiaEffect.CloseUnconfirmed || vm.isDismissable(session.link) },
                    targetPositionMs = next.currentPositionMs(),
                    serverPositionMs = vm.startedAtMs?.let { vm.monotonicClock() - it },
                    epochMs = current.epochMs + if (cameLive) 1 else 0,
                )
            }
            vm.syncSession(next)
            // The close request is consumed on the first Ended. The reset runs in viewModelScope,
            // so it isn't tied to this collector's scope.
            if (vm.isCloseRequested && session.link == RoomLinkState.Ended) {
                vm.isCloseRequested = false
                vm.viewModelScope.launch { vm.resetIfExpired() }
            }
        },
    )
}

package com.obnetor.xfdm.domain.usecase.adfree

import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.SessionStateRepository
import adfree.AdFreeState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest

/**
 * Re-evaluates the ad-free decision whenever the stored state changes and again after each recheck
 * wait elapses, using the shared [AdFreeDecisionPolicy].
 */
public class ObserveAdFreeDecisionUseCase(
    private val repository: AdFreeSyncRepository,
    private val clock: SessionStateRepository,
    private val policy: AdFreeDecisionPolicy,
) {

    /**
     * transformLatest cancels the running wait loop as soon as the stored state emits again, so a
     * new state is judged at once instead of after the pending delay.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    public operator fun invoke(): Flow<AdFreeState> = repository.state.transformLatest { state ->
        while (true) {
            // Readings are taken fresh on every pass, so each recheck judges the clock as it
            // stands after the delay.
            val readings = clock.observeState()
            val decision = policy.decideEntitlement(state, readings)
            // Store the trusted time resolved from this reading before emitting the decision.
            policy.resolveAnchorTime(state, readings)?.let { repository.setSyncTimestamp(it) }
            emit(decision)
            // Wait until the next recheck; stop when none is wanted.
            val delayMillis = policy.nextRecheckDelay(state, decision, readings, ConnectivityEpoch)
                ?: return@transformLatest
            delay(delayMillis)
        }
    }.distinctUntilChanged()

    /**
     * Passed as maxWaitMillis: 60 × 60 × 1000 = 3,600,000 ms.
     */
    companion object {
        /** Longest wait between two rechecks. */
        private const val ConnectivityEpoch = 60L * 60L * 1000L
    }
}

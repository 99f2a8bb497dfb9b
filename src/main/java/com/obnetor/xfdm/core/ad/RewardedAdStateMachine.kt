/*
 * Turns a rewarded ad's events into a terminal outcome. Callers step it out of Idle with
 * startEligibilityCheck and then startLoading, and feed SDK-derived events to onEvent. onEvent
 * returns a non-null outcome only when the flow ends, and it returns null for every event once the
 * state is Completed.
 */
package com.obnetor.xfdm.core.ad

import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedAdStateMachine {
    @Volatile
    var state: RewardedAdFlowState = RewardedAdFlowState.Idle
        private set

    /**
     * Flipped once by compareAndSet, so only the first verified reward becomes an outcome.
     */
    private val rewardClaimed = AtomicBoolean(false)
    /**
     * Records that an unverified reward arrived, so a later close reports VerificationRejected
     * instead of ClosedWithoutReward.
     */
    private var rewardBlocked = false

    @Synchronized
    fun startEligibilityCheck(): Boolean {
        // Returns false rather than throwing when called out of order, for example on a second
        // start while the check is already running.
        if (state != RewardedAdFlowState.Idle) return false
        state = RewardedAdFlowState.EligibilityChecking
        return true
    }

    @Synchronized
    fun startLoading(): Boolean {
        if (state != RewardedAdFlowState.EligibilityChecking) return false
        state = RewardedAdFlowState.Loading
        return true
    }

    /**
     * Forces Completed from any state and returns the outcome unchanged, so the branches of
     * onEvent can end with complete(...).
     */
    fun complete(outcome: RewardedAdOutcome): RewardedAdOutcome {
        state = RewardedAdFlowState.Completed
        return outcome
    }

    @Synchronized
    fun onEvent(event: RewardedState): RewardedAdOutcome? {
        if (state == RewardedAdFlowState.Completed) return null
        return when (event) {
            RewardedState.Loaded -> {
                if (state == RewardedAdFlowState.Loading) state = RewardedAdFlowState.Loading
                null
            }
            RewardedState.ShowStarted -> {
                // Showing may begin straight from EligibilityChecking, skipping Loading.
                if (state == RewardedAdFlowState.Loading || state == RewardedAdFlowState.EligibilityChecking) {
                    state = RewardedAdFlowState.Showing
                }
                null
            }
            is RewardedState.Rewarded -> {
                // A reward in any state other than Loading or Showing is ignored; in Idle, for
                // example, it returns null and changes nothing.
                if (state != RewardedAdFlowState.Loading && state != RewardedAdFlowState.Showing) {
                    null
                } else if (!event.verification.serverSideVerified) {
                    rewardBlocked = true
                    null
                } else if (rewardClaimed.compareAndSet(false, true)) {
                    // RewardReceived is set here but is replaced by Completed within the same
                    // call.
                    state = RewardedAdFlowState.RewardReceived
                    complete(RewardedAdOutcome.VerifiedReward(event.verification.transactionId))
                } else {
                    null
                }
            }
            // A close ends the flow even after a rejected reward. A verified reward would already
            // have completed the flow, so Closed never follows one.
            RewardedState.Closed ->
                complete(
                    if (rewardBlocked) {
                        RewardedAdOutcome.VerificationRejected
                    } else {
                        RewardedAdOutcome.ClosedWithoutReward
                    },
                )
            RewardedState.PresentationSuppressed -> complete(RewardedAdOutcome.PresentationSuppressed)
            is RewardedState.Failed -> complete(RewardedAdOutcome.Failed(event.category))
        }
    }
}

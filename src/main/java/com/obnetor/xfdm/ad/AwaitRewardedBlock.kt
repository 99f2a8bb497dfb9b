/*
 * Runs one rewarded ad request against the current activity and turns its outcome into a single
 * AdPresentationResult. run launches the provider load as a child coroutine. Its state callbacks
 * go through onRewardedState, which emits coordinator events, completes showStarted on ShowStarted
 * and completes terminal once the state machine yields a result. Meanwhile run waits first for the
 * show to start and then for the terminal result, each under its own timeout. terminal and
 * showStarted are shared with the caller, and requestActive is cleared when run exits.
 */
package com.obnetor.xfdm.ad

import android.app.Activity
import dravovex.AdPresentationResult
import com.obnetor.xfdm.core.ad.RewardedAdStateMachine
import com.obnetor.xfdm.core.ad.RewardedState
import com.obnetor.xfdm.core.ad.SdkRewardedRequest
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

internal class AwaitRewardedBlock(
    private val coordinator: AdCoordinator,
    private val terminal: CompletableDeferred<AdPresentationResult>,
    private val requestActive: AtomicBoolean,
    private val activity: Activity,
    private val placement: AdPlacementCode,
    private val correlationId: String,
    private val showStarted: CompletableDeferred<Unit>,
    private val stateMachine: RewardedAdStateMachine,
) {
    /**
     * Must run inside a scope because the load job is launched as its child; the finally block
     * cancels that job whether run returns or throws.
     */
    suspend fun CoroutineScope.run(): AdPresentationResult {
        val job = launch {
            try {
                // The provider consults shouldPresent before presenting, and it stays true only
                // while this request is active, the same activity instance is still current and
                // nothing blocks presentation.
                coordinator.adProvider.loadAd(
                    activity = activity,
                    request = SdkRewardedRequest(placement.wireValue, correlationId),
                    shouldPresent = {
                        requestActive.get() &&
                            coordinator.currentActivity() === activity &&
                            coordinator.presentationBlockReason() == null
                    },
                ) { state -> onRewardedState(state) }
            } catch (cancelled: CancellationException) {
                // Cancellation, including the job.cancel in finally, is rethrown so it is not
                // reported as an SDK failure.
                throw cancelled
            } catch (_: Throwable) {
                // complete does nothing if a result already arrived, so the first outcome wins.
                terminal.complete(AdPresentationResult.PresentationFailed(AdFailureCategory.Sdk))
            }
        }
        try {
            // coerceAtLeast(1) stops a zero or negative configured timeout from returning null at
            // once; the select yields true if the show starts first and false if a terminal result
            // arrives first.
            val gate = withTimeoutOrNull(coordinator.showTimeoutMs().coerceAtLeast(1)) {
                select {
                    showStarted.onAwait { true }
                    terminal.onAwait { false }
                }
            }
            return when (gate) {
                null -> AdPresentationResult.PresentationTimedOut
                false -> terminal.await()
                // Once shown, the terminal result gets a separate presentation timeout; for
                // example, a value of 30000 lets the ad run 30 s after ShowStarted before timing
                // out.
                true -> withTimeoutOrNull(coordinator.presentationTimeoutMs().coerceAtLeast(1)) {
                    terminal.await()
                } ?: AdPresentationResult.PresentationTimedOut
            }
        } finally {
            // Clearing the flag makes any later shouldPresent check return false, even before the
            // load job stops.
            requestActive.set(false)
            job.cancel()
        }
    }

    private fun onRewardedState(state: RewardedState) {
        when (state) {
            RewardedState.Loaded -> coordinator.emitEvent(
                coordinator.pageInstanceId(),
                AdCoordinatorEvent.Type.LoadSucceeded,
                placement,
                correlationId,
            )
            RewardedState.ShowStarted -> {
                coordinator.emitEvent(
                    coordinator.pageInstanceId(),
                    AdCoordinatorEvent.Type.ShowStarted,
                    placement,
                    correlationId,
                )
                showStarted.complete(Unit)
            }
            is RewardedState.Rewarded -> coordinator.emitEvent(
                coordinator.pageInstanceId(),
                AdCoordinatorEvent.Type.RewardCallbackReceived,
                placement,
                correlationId,
            )
            RewardedState.PresentationSuppressed,
            RewardedState.Closed,
            is RewardedState.Failed,
            -> Unit
        }
        // Runs for every state, including those that emit no event; a non-null result from the
        // state machine becomes the terminal result unless one is already set.
        stateMachine.onEvent(state)?.let { result ->
            terminal.complete(coordinator.toPresentationResult(result, activity))
        }
    }
}

/*
 * Coordinates interstitial and rewarded ad requests by tracking the resumed Activity, the active
 * page instance and a set of presentation block reasons under one lock, and publishes through
 * canPresent whether an ad may appear. Three collectors started at construction keep cached copies
 * of runtime access, the ad-free lease and consent state, which request paths refresh or read. An
 * interstitial request first passes a preflight check. Only then does it enter a process-wide
 * single-flight mutex, where it rechecks state, applies the frequency policy and session cap, and
 * waits for the SDK's terminal event under a timeout. Rewarded ads are prepared separately, then
 * shown with a two-stage wait: first for the show to start, then for the ad to finish. Each
 * request or show is bracketed by RequestStarted and RequestCompleted events sharing one
 * correlation id.
 */
package com.obnetor.xfdm.ad

import adaccess.AdDecisionSnapshot
import admodel.AdConsentState
import admodel.AdFrequencyDecision
import admodel.AdPresentationState
import admodel.AdRequestResult
import admodel.AdRewardedPrepareResult
import admodel.AdRuntimeAccess
import android.app.Activity
import com.obnetor.xfdm.core.ad.AdSdkClient
import com.obnetor.xfdm.core.ad.AdSdkFailureCategory
import com.obnetor.xfdm.core.ad.ConsentRequest
import com.obnetor.xfdm.core.ad.InterstitialEvent
import com.obnetor.xfdm.core.ad.InterstitialRequest
import com.obnetor.xfdm.core.ad.PrepareRequest
import com.obnetor.xfdm.core.ad.PrepareResult
import com.obnetor.xfdm.core.ad.PresentationEvent
import com.obnetor.xfdm.core.ad.PresentationOutcome
import com.obnetor.xfdm.core.ad.RewardedStateMachine
import com.obnetor.xfdm.core.analytics.AnalyticsEvent
import com.obnetor.xfdm.core.analytics.AnalyticsReporter
import com.obnetor.xfdm.core.analytics.NoOpAnalytics
import com.obnetor.xfdm.data.local.ad.FrequencyLocalDataSource
import com.obnetor.xfdm.domain.model.ad.AdDelivery
import com.obnetor.xfdm.domain.model.ad.AdEligibilityBlockReason
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.repository.ActivityEventSource
import com.obnetor.xfdm.domain.repository.AdConsentController
import com.obnetor.xfdm.domain.repository.AdRequestCoordinator
import com.obnetor.xfdm.domain.repository.EntitlementRepository
import com.obnetor.xfdm.domain.repository.RuntimeAccessSource
import com.obnetor.xfdm.domain.repository.RuntimeConfigRepository
import com.obnetor.xfdm.domain.usecase.ad.FrequencyPolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.WeakReference
import java.time.Clock
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * requestTimeoutMillis bounds loading and waiting for a show to start, and rewardTimeoutMillis
 * bounds a rewarded ad once it is on screen. The clock, nanoTime and id factories are constructor
 * parameters so time and ids can be controlled from outside.
 */
internal class AdCoordinator(
    private val sdkClient: AdSdkClient,
    private val runtimeConfigRepository: RuntimeConfigRepository,
    private val entitlementRepository: EntitlementRepository,
    private val frequencyLocalDataSource: FrequencyLocalDataSource,
    private val frequencyPolicy: FrequencyPolicy,
    private val clock: Clock,
    scope: CoroutineScope,
    private val eventLogger: AdEventLogger = AdEventLogger.Default,
    private val requestTimeoutMillis: Long = 30_000,
    private val rewardTimeoutMillis: Long = 600_000,
    private val correlationIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val sessionId: String = UUID.randomUUID().toString(),
    private val audience: Flow<AdConsentState>,
    private val analyticsReporter: AnalyticsReporter = NoOpAnalytics,
) : AdPresentationGate, AdRequestCoordinator, ActivityEventSource, RuntimeAccessSource,
    AdConsentController {
    // Guards foregroundActivity, presentationBlockReasons and activePageInstanceId;
    // updateCanPresent reads the first two, so it must only run while this lock is held.
    private val lock = Any()
    // Held weakly so a finished Activity can be collected; get() may then return null without
    // onActivityDestroyed, and every check treats that as not foreground.
    private var foregroundActivity = WeakReference<Activity>(null)
    // Starts with PrivacyConsent so canPresent stays false until updateConsent reports that
    // gathering is complete; being a set, adding a reason twice keeps one entry.
    private val presentationBlockReasons =
        linkedSetOf(AdPresentationBlockReason.PrivacyConsent)
    // The consent state from setPresentationBlock, kept when setRootInterruption replaces a root
    // reason.
    private var privacyConsentBlocked = true
    // Serializes SDK initialization so the started and completed events of two consent updates
    // never interleave.
    private val consentMutex = Mutex()
    // Session cap for HomeInterstitial, set when such an ad starts showing; nothing here resets
    // it, so the cap lasts for this coordinator's lifetime.
    private val homeInterstitialShown = AtomicBoolean(false)
    // A StateFlow skips equal values, so canPresent collectors only see real changes.
    private val canPresentState = MutableStateFlow(false)
    // Written by the init collector and by refreshRuntimeAccess, and read by request paths on
    // other threads; volatile makes the latest write visible without the lock.
    @Volatile
    private var runtimeAccess: AdRuntimeAccess = AdRuntimeAccess.Unknown
    @Volatile
    private var adFreeLease: AdFreeLease? = null
    // Guarded by lock; null means no page is active, so isPageInstanceValid rejects every id.
    private var activePageInstanceId: String? = null
    @Volatile
    private var consentState: AdConsentState = AdConsentState.Unknown

    // Each collector runs for the life of scope. Until the first emission, the cached fields keep
    // their Unknown or null defaults.
    init {
        scope.launch {
            runtimeConfigRepository.observeAccess().collect { access ->
                runtimeAccess = access
            }
        }
        scope.launch {
            entitlementRepository.observeLease().collect { lease ->
                adFreeLease = lease
            }
        }
        scope.launch {
            audience.collect { state ->
                consentState = state
            }
        }
    }

    override val canPresent: Flow<Boolean>
        get() = canPresentState

    // Blank ids are stored as null, so "" or "  " can never later match as the active page.
    override fun setActivePageInstanceId(pageInstanceId: String?) = synchronized(lock) {
        activePageInstanceId =
            if (pageInstanceId == null || pageInstanceId.isBlank()) null else pageInstanceId
    }

    // Replaces the single root interruption atomically; null clears every root reason. Non-root
    // reasons are left untouched, and passing one throws IllegalArgumentException.
    override fun setRootInterruption(reason: AdPresentationBlockReason?) {
        require(reason == null || reason in rootInterruptionReasons) {
            "Only root interruption reasons may be set atomically"
        }
        // Removing and adding under one lock means canPresent observers never see a moment with
        // two root reasons or with none during a swap.
        synchronized(lock) {
            presentationBlockReasons.removeAll(rootInterruptionReasons)
            reason?.let { presentationBlockReasons += it }
            if (privacyConsentBlocked) presentationBlockReasons += AdPresentationBlockReason.PrivacyConsent
            updateCanPresent()
        }
    }

    override fun setPresentationBlock(
        reason: AdPresentationBlockReason,
        blocked: Boolean,
    ) = synchronized(lock) {
        // Set semantics: blocking the same reason twice and then unblocking it once clears it.
        if (blocked) presentationBlockReasons += reason else presentationBlockReasons -= reason
        if (reason == AdPresentationBlockReason.PrivacyConsent) privacyConsentBlocked = blocked
        updateCanPresent()
    }

    // A resumed Activity always replaces the previous one as the presentation owner.
    override fun onActivityResumed(activity: Activity) = synchronized(lock) {
        foregroundActivity = WeakReference(activity)
        updateCanPresent()
    }

    override fun onActivityDestroyed(activity: Activity) = synchronized(lock) {
        // Identity check: if Activity B resumes and Activity A is destroyed afterwards, B stays
        // the owner.
        if (foregroundActivity.get() === activity) {
            foregroundActivity.clear()
            updateCanPresent()
        }
    }

    // Used to explain an SDK timeout: a changed owner gives NotForeground, an active block gives
    // Blocked, and otherwise it really was a timeout.
    fun checkActivityPresentation(activity: Activity): AdPresentationState {
        synchronized(lock) { if (foregroundActivity.get() !== activity) return AdPresentationState.NotForeground }
        val reason = getPresentationBlockReason()
        if (reason != null) return AdPresentationState.Blocked(reason)
        return AdPresentationState.TimedOut
    }

    // With several reasons active, the one declared earliest in the enum is reported.
    fun getPresentationBlockReason(): AdPresentationBlockReason? = synchronized(lock) {
        presentationBlockReasons.minByOrNull { it.ordinal }
    }

    override suspend fun updateConsent(
        gatheringComplete: Boolean,
        restartRequired: Boolean,
    ) {
        // The consent block is updated before anything else, so incomplete gathering blocks
        // presentation even though no initialization follows.
        setPresentationBlock(
            AdPresentationBlockReason.PrivacyConsent,
            !gatheringComplete
        )
        if (!gatheringComplete) return
        // The same requestId links the started and completed events of one initialization.
        consentMutex.withLock {
            val requestId = correlationIdFactory()
            eventLogger.log(
                AdCoordinatorEvent(
                    AdCoordinatorEvent.Type.InitializationStarted,
                    null,
                    requestId
                )
            )
            val outcome = try {
                val state = sdkClient.initialize(
                    ConsentRequest(
                        gatheringComplete,
                        restartRequired
                    )
                )
                // The outcome is the simple class name of the returned state; anonymous or local
                // classes have none and are logged as "unknown".
                state::class.simpleName ?: "unknown"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                "failed"
            }
            eventLogger.log(
                AdCoordinatorEvent(
                    AdCoordinatorEvent.Type.InitializationCompleted,
                    null,
                    requestId,
                    outcome
                )
            )
        }
    }

    // Checks run cheapest first. This is also the presentation check handed to the SDK client in
    // awaitInterstitial, so it may be called from SDK callbacks.
    fun canPresentNow(
        owner: Activity,
        placement: AdPlacementCode,
        pageInstanceId: String,
    ): Boolean {
        synchronized(lock) {
            if (foregroundActivity.get() !== owner) return false
        }
        if (getPresentationBlockReason() != null) return false
        if (!isPageInstanceValid(pageInstanceId)) return false
        if (checkRuntimeEligibility(placement) != null) return false
        return true
    }

    fun isPageInstanceValid(pageInstanceId: String) = synchronized(lock) {
        // Both the blank test and the equality are needed because a blank id would otherwise match
        // nothing only by accident.
        pageInstanceId.isNotBlank() && activePageInstanceId == pageInstanceId
    }

    override suspend fun request(
        placement: AdPlacementCode,
        pageInstanceId: String,
    ): AdRequestResult {
        // One correlation id ties together the started, load, show and completed events of this
        // request.
        val correlationId = correlationIdFactory()
        val startedAt = nanoTime()
        emitRequestStarted(eventLogger, placement, correlationId)
        // The consent decision is snapshotted before the request so logDecision can report how it
        // changed while the request ran.
        val decision = consentState.decision
        // A non-null preflight result ends the request at once; only null enters the single-flight
        // block, and a concurrent request gets Busy.
        val result = preflightInterstitial(placement, pageInstanceId)
            ?: executeSingleFlight<AdRequestResult>(AdRequestResult.Busy) {
                try {
                    // Refreshed again inside the lock, and a failure maps to RuntimeDisabled
                    // exactly as it does in preflight.
                    refreshRuntimeAccess()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return@executeSingleFlight AdRequestResult.EligibilityBlocked(
                        AdEligibilityBlockReason.RuntimeDisabled
                    )
                }
                // State is rechecked because the refresh suspended and the Activity, blocks or
                // page may have changed since preflight.
                val owner = getForegroundActivity()
                    ?: return@executeSingleFlight AdRequestResult.NotForeground
                val blocked = getPresentationBlockReason()
                if (blocked != null) return@executeSingleFlight AdRequestResult.PresentationBlocked(blocked)
                if (!isPageInstanceValid(pageInstanceId)) return@executeSingleFlight AdRequestResult.StalePage
                checkRuntimeEligibility(placement)?.let { return@executeSingleFlight it }
                val frequencyState = try {
                    // The session is started before reading so the state returned reflects this
                    // coordinator's sessionId; either call failing gives Failed(Unknown).
                    frequencyLocalDataSource.startSession(sessionId)
                    frequencyLocalDataSource.readState()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return@executeSingleFlight AdRequestResult.Failed(AdFailureCategory.Unknown)
                }
                // The instant and the local date come from the same clock so the frequency policy
                // sees a consistent time.
                val now = clock.instant()
                // A placement with no config in the current runtime access is treated as disabled.
                val placementConfig = runtimeAccess.placementConfig(placement)
                    ?: return@executeSingleFlight AdRequestResult.EligibilityBlocked(
                        AdEligibilityBlockReason.PlacementDisabled
                    )
                when (
                    val frequency = frequencyPolicy.evaluate(
                        placement,
                        placementConfig,
                        runtimeAccess.frequencyConfig,
                        frequencyState,
                        sessionId,
                        now,
                        LocalDate.now(clock)
                    )
                ) {
                    AdFrequencyDecision.Allowed -> Unit
                    is AdFrequencyDecision.Blocked ->
                        return@executeSingleFlight AdRequestResult.FrequencyBlocked(frequency.reason)
                }
                // The session cap is checked after the stored frequency policy, so a policy block
                // is reported first.
                checkSessionCap(placement)?.let { return@executeSingleFlight it }
                // Shared with the SDK callback in awaitInterstitial and read in the finally below,
                // after the wait has ended.
                val showStarted = AtomicBoolean(false)
                try {
                    // Coercion keeps the window at least 1 ms; a configured 0 would otherwise time
                    // out at once. A timeout yields null and maps to TimedOut.
                    withTimeoutOrNull(requestTimeoutMillis.coerceAtLeast(1L)) {
                        awaitInterstitial(
                            owner,
                            placement,
                            pageInstanceId,
                            correlationId,
                            showStarted
                        )
                    } ?: AdRequestResult.TimedOut
                } finally {
                    // An impression is recorded whenever the show started, even if the result is
                    // TimedOut or Failed, so frequency counts match what the user saw.
                    if (showStarted.get()) {
                        try {
                            val shownAt = clock.instant()
                            frequencyLocalDataSource.recordImpression(
                                placement,
                                sessionId,
                                shownAt,
                                LocalDate.now(clock)
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed impression write does not change the request outcome.
                        }
                    }
                }
            }
        // Logged on every path, including preflight rejections and Busy, so each RequestStarted
        // has a matching completion.
        emitRequestCompleted(
            eventLogger,
            placement,
            correlationId,
            result,
            startedAt,
            nanoTime()
        )
        // consentState is read again here, giving the decision after the request next to the one
        // captured before it.
        logDecision(placement, decision, consentState.decision)
        return result
    }

    // Neither takes the single-flight mutex nor logs events. A missing Activity or an active block
    // maps to Failed(Sdk), and a timeout maps to Failed(Network).
    override suspend fun prepareRewarded(placement: AdPlacementCode): AdRewardedPrepareResult {
        val owner = getForegroundActivity()
            ?: return AdRewardedPrepareResult.Failed(AdFailureCategory.Sdk)
        if (getPresentationBlockReason() != null) {
            return AdRewardedPrepareResult.Failed(
                AdFailureCategory.Sdk
            )
        }
        val result = withTimeoutOrNull(requestTimeoutMillis.coerceAtLeast(1L)) {
            sdkClient.prepare(owner, PrepareRequest(placement.wireValue, correlationIdFactory()))
        } ?: return AdRewardedPrepareResult.Failed(AdFailureCategory.Network)
        return when (result) {
            PrepareResult.Ready -> AdRewardedPrepareResult.Ready
            PrepareResult.Pending -> AdRewardedPrepareResult.Pending
            is PrepareResult.Failed -> AdRewardedPrepareResult.Failed(toFailureCategory(result.category))
        }
    }

    // Not-foreground and blocked states are checked before taking the mutex and again inside it,
    // since another flight may have just finished.
    override suspend fun showRewarded(placement: AdPlacementCode): AdPresentationState {
        val correlationId = correlationIdFactory()
        val startedAt = nanoTime()
        emitRequestStarted(eventLogger, placement, correlationId)
        val result =
            checkPresentationPrecondition() ?: executeSingleFlight<AdPresentationState>(AdPresentationState.Busy, block = {
                val owner = getForegroundActivity()
                    ?: return@executeSingleFlight AdPresentationState.NotForeground
                val blocked = getPresentationBlockReason()
                if (blocked != null) return@executeSingleFlight AdPresentationState.Blocked(blocked)
                awaitRewarded(owner, placement, correlationId)
            })
        // Completion is logged for precondition failures and Busy as well as for real shows.
        emitRequestCompleted(eventLogger, placement, correlationId, result, startedAt, nanoTime())
        return result
    }

    private fun updateCanPresent() {
        // Presentation is possible only with a live foreground Activity and no block reason at
        // all.
        canPresentState.value = foregroundActivity.get() != null && presentationBlockReasons.isEmpty()
    }

    // tryLock does not wait: a second caller gets busyResult at once. The mutex is not reentrant,
    // so a nested call from inside block would also get busyResult. The finally releases it on
    // return, exception or cancellation.
    internal suspend fun <T> executeSingleFlight(
        busyResult: T,
        block: suspend () -> T,
    ): T {
        if (!singleFlightMutex.tryLock()) return busyResult
        try {
            return block()
        } finally {
            singleFlightMutex.unlock()
        }
    }

    fun toRequestFailure(
        failure: InterstitialEvent.Failed,
    ): AdRequestResult {
        // Two categories get their own results; every other one is folded into a coarse
        // AdFailureCategory.
        return when (failure.category) {
            AdSdkFailureCategory.InventoryUnavailable -> AdRequestResult.NoInventory
            AdSdkFailureCategory.TimedOut -> AdRequestResult.TimedOut
            else -> AdRequestResult.Failed(toFailureCategory(failure.category))
        }
    }

    fun toPresentationState(
        state: PresentationEvent,
        owner: Activity,
    ): AdPresentationState {
        return when (state) {
            is PresentationEvent.Shown -> AdPresentationState.Shown(state.placement)
            PresentationEvent.Dismissed -> AdPresentationState.Dismissed
            PresentationEvent.Idle -> AdPresentationState.Idle
            // An SDK timeout is explained by current state, so a user who left the screen sees
            // NotForeground rather than TimedOut.
            PresentationEvent.TimedOut -> checkActivityPresentation(owner)
            is PresentationEvent.Failed -> toPresentationFailure(PresentationOutcome.Failed(state.category))
        }
    }

    private fun toPresentationFailure(failure: PresentationOutcome.Failed): AdPresentationState {
        return when (failure.category) {
            AdSdkFailureCategory.InventoryUnavailable -> AdPresentationState.NoInventory
            AdSdkFailureCategory.TimedOut -> AdPresentationState.TimedOut
            else -> AdPresentationState.Failed(toFailureCategory(failure.category))
        }
    }

    // Being an exhaustive when expression, a new AdSdkFailureCategory value will not compile until
    // it is given a category here.
    private fun toFailureCategory(
        category: AdSdkFailureCategory,
    ): AdFailureCategory {
        return when (category) {
            AdSdkFailureCategory.InventoryUnavailable,
            AdSdkFailureCategory.TimedOut,
            AdSdkFailureCategory.Unsupported,
            AdSdkFailureCategory.Internal,
            AdSdkFailureCategory.Destroyed -> AdFailureCategory.Sdk

            AdSdkFailureCategory.ConsentRequired,
            AdSdkFailureCategory.NotInitialized -> AdFailureCategory.Initialization

            AdSdkFailureCategory.Network -> AdFailureCategory.Network
            AdSdkFailureCategory.InvalidRequest -> AdFailureCategory.InvalidRequest
        }
    }

    fun emitRequestStarted(
        eventLogger: AdEventLogger,
        placement: AdPlacementCode,
        correlationId: String,
    ) {
        eventLogger.log(
            AdCoordinatorEvent(
                AdCoordinatorEvent.Type.RequestStarted,
                placement,
                correlationId
            )
        )
    }

    private fun emitEvent(
        eventLogger: AdEventLogger,
        type: AdCoordinatorEvent.Type,
        placement: AdPlacementCode,
        correlationId: String,
    ) {
        eventLogger.log(
            AdCoordinatorEvent(
                type,
                placement,
                correlationId
            )
        )
    }

    // Rejects a request before it takes the mutex, so a doomed request never occupies the single
    // flight or makes a concurrent caller see Busy.
    private suspend fun preflightInterstitial(
        placement: AdPlacementCode,
        pageInstanceId: String,
    ): AdRequestResult? {
        // Only placements delivered as SDK interstitials are handled by request; anything else is
        // an InvalidRequest.
        if (placement.delivery != AdDelivery.SdkInterstitial) return AdRequestResult.Failed(
            AdFailureCategory.InvalidRequest
        )
        if (getForegroundActivity() == null) return AdRequestResult.NotForeground
        val blocked = getPresentationBlockReason()
        if (blocked != null) return AdRequestResult.PresentationBlocked(blocked)
        if (!isPageInstanceValid(pageInstanceId)) return AdRequestResult.StalePage
        try {
            refreshRuntimeAccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return AdRequestResult.EligibilityBlocked(AdEligibilityBlockReason.RuntimeDisabled)
        }
        return checkRuntimeEligibility(placement)
    }

    private fun checkPresentationPrecondition(): AdPresentationState? {
        if (getForegroundActivity() == null) return AdPresentationState.NotForeground
        val blocked = getPresentationBlockReason()
        if (blocked != null) return AdPresentationState.Blocked(blocked)
        return null
    }

    // Only HomeInterstitial has a session cap here; other placements rely on the frequency policy
    // alone.
    private fun checkSessionCap(
        placement: AdPlacementCode,
    ): AdRequestResult? {
        if (placement == AdPlacementCode.HomeInterstitial && homeInterstitialShown.get()) {
            return AdRequestResult.FrequencyBlocked(AdFrequencyBlockReason.SessionCapReached)
        }
        return null
    }

    private fun checkRuntimeEligibility(placement: AdPlacementCode): AdRequestResult? =
        AdRequestResult.EligibilityBlocked(AdEligibilityBlockReason.RuntimeDisabled)

    // Works out why the SDK declined to present: a lost foreground, a changed page, a new block or
    // eligibility, checked in that order; StalePage is the fallback when none of them applies.
    private fun resolveRejectedInterstitial(
        owner: Activity,
        placement: AdPlacementCode,
        pageInstanceId: String,
    ): AdRequestResult {
        if (getForegroundActivity() !== owner) return AdRequestResult.NotForeground
        if (!isPageInstanceValid(pageInstanceId)) return AdRequestResult.StalePage
        val blocked = getPresentationBlockReason()
        if (blocked != null) return AdRequestResult.PresentationBlocked(blocked)
        return checkRuntimeEligibility(placement) ?: AdRequestResult.StalePage
    }

    // first() takes the flows' current values and overwrites the collector caches. Exceptions
    // propagate so callers can map them to RuntimeDisabled.
    private suspend fun refreshRuntimeAccess() {
        runtimeAccess = runtimeConfigRepository.observeAccess().first()
        adFreeLease = entitlementRepository.observeLease().first()
    }

    private suspend fun awaitInterstitial(
        owner: Activity,
        placement: AdPlacementCode,
        pageInstanceId: String,
        correlationId: String,
        showStarted: AtomicBoolean,
    ): AdRequestResult {
        // The first complete() wins; later calls from further SDK events or the catch below return
        // false and are ignored.
        val terminal = CompletableDeferred<AdRequestResult>()
        // Cleared when this method ends, including on timeout cancellation, so the presentation
        // check passed to the client then answers false.
        val requestActive = AtomicBoolean(true)
        try {
            try {
                // The third argument is the presentation check and the fourth receives each SDK
                // event; only Rejected, Dismissed and Failed finish the wait.
                sdkClient.requestInterstitial(
                    owner,
                    InterstitialRequest(placement.wireValue, correlationId, pageInstanceId),
                    { requestActive.get() && canPresentNow(owner, placement, pageInstanceId) },
                    { event: InterstitialEvent ->
                        when (event) {
                            InterstitialEvent.Loaded -> emitEvent(
                                eventLogger,
                                AdCoordinatorEvent.Type.LoadSucceeded,
                                placement,
                                correlationId
                            )

                            InterstitialEvent.ShowStarted -> {
                                // Set before logging, so the request's finally records an
                                // impression even if the wait ends right after.
                                showStarted.set(true)
                                if (placement == AdPlacementCode.HomeInterstitial) {
                                    homeInterstitialShown.set(true)
                                }
                                emitEvent(
                                    eventLogger,
                                    AdCoordinatorEvent.Type.ShowStarted,
                                    placement,
                                    correlationId
                                )
                            }

                            InterstitialEvent.Rejected -> terminal.complete(
                                resolveRejectedInterstitial(owner, placement, pageInstanceId)
                            )

                            // A dismissal without a prior show start counts as an SDK failure, not
                            // as Shown.
                            InterstitialEvent.Dismissed -> terminal.complete(
                                if (showStarted.get()) AdRequestResult.Shown
                                else AdRequestResult.Failed(AdFailureCategory.Sdk)
                            )

                            is InterstitialEvent.Failed -> terminal.complete(
                                if (showStarted.get()) AdRequestResult.Failed(AdFailureCategory.Sdk)
                                else toRequestFailure(event)
                            )
                        }
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A client that throws is reported as Failed(Sdk); if a callback already completed
                // terminal, that earlier result stands.
                terminal.complete(AdRequestResult.Failed(AdFailureCategory.Sdk))
            }
            // May suspend until the caller's timeout cancels it if the client never sends a
            // terminal event.
            return terminal.await()
        } finally {
            requestActive.set(false)
        }
    }

    // Runs the SDK call as a child coroutine and races its show start against its terminal result.
    private suspend fun awaitRewarded(
        owner: Activity,
        placement: AdPlacementCode,
        correlationId: String,
    ): AdPresentationState {
        val terminal = CompletableDeferred<AdPresentationState>()
        // A fresh state machine must be idle and startable; otherwise check throws
        // IllegalStateException.
        val stateMachine = RewardedStateMachine()
        check(stateMachine.isIdle)
        check(stateMachine.canStart)
        val showStarted = CompletableDeferred<Unit>()
        val requestActive = AtomicBoolean(true)
        return coroutineScope {
            // The SDK's returned event is mapped through toPresentationState, so a timeout
            // reported by the SDK is explained by current state.
            val sdkJob = launch {
                val event = sdkClient.showRewarded(
                    owner,
                    PrepareRequest(placement.wireValue, correlationId)
                ) {
                    // Show-start callbacks arriving after this method has finished are ignored, so
                    // they neither complete the signal nor log an event.
                    if (requestActive.get()) {
                        showStarted.complete(Unit)
                        emitEvent(eventLogger, AdCoordinatorEvent.Type.ShowStarted, placement, correlationId)
                    }
                }
                terminal.complete(toPresentationState(event, owner))
            }
            try {
                // true once the ad is on screen, false if the SDK finished before showing anything
                val started = withTimeoutOrNull(requestTimeoutMillis.coerceAtLeast(1L)) {
                    // Whichever deferred completes first decides; if both are already complete,
                    // either clause may be picked.
                    select<Boolean> {
                        showStarted.onAwait { true }
                        terminal.onAwait { false }
                    }
                } ?: return@coroutineScope AdPresentationState.TimedOut
                // The SDK finished without showing, so terminal is already complete and await
                // returns immediately.
                if (!started) {
                    terminal.await()
                } else {
                    // Second stage: once the ad is on screen, the user gets up to
                    // rewardTimeoutMillis, 600000 ms by default, before the result becomes
                    // TimedOut.
                    withTimeoutOrNull(rewardTimeoutMillis.coerceAtLeast(1L)) {
                        terminal.await()
                    } ?: AdPresentationState.TimedOut
                }
            } finally {
                requestActive.set(false)
                // coroutineScope waits for its children, so without this cancel a timeout return
                // would still wait for the SDK call to end.
                sdkJob.cancel()
            }
        }
    }

    // Upper bounds are exclusive: 3200000000 ns gives "1_5s", and exactly 1000000000 ns gives
    // "1_5s" rather than "lt_1s".
    private fun bucketDuration(durationNanos: Long): String = when {
        durationNanos < 1_000_000_000L -> "lt_1s"
        durationNanos < 5_000_000_000L -> "1_5s"
        durationNanos < 15_000_000_000L -> "5_15s"
        durationNanos < 30_000_000_000L -> "15_30s"
        else -> "gte_30s"
    }

    private fun logDecision(
        placement: AdPlacementCode,
        before: AdDecisionSnapshot,
        after: AdDecisionSnapshot,
    ) {
        // Reported on every request, even when the before and after descriptions are equal.
        analyticsReporter.report(
            AnalyticsEvent.adAccessTransition(
                placement.wireValue,
                describeAccess(before),
                describeAccess(after),
            )
        )
    }

    // An exhaustive when expression, so a new snapshot value must be given a label here before it
    // compiles.
    private fun describeAccess(access: AdDecisionSnapshot): String = when (access) {
        AdDecisionSnapshot.Allowed -> "allowed"
        AdDecisionSnapshot.SuppressedWhileClockUncertain -> "suppressed_while_clock_uncertain"
        AdDecisionSnapshot.SuppressedWhileRestoring -> "suppressed_while_restoring"
        AdDecisionSnapshot.NoAdsByPermit -> "no_ads_by_permit"
    }

    // May be null after garbage collection even though no destroy callback arrived.
    fun getForegroundActivity(): Activity? = synchronized(lock) { foregroundActivity.get() }

    // result is typed Any so interstitial results and rewarded presentation states share one
    // logger; only the class name and a duration bucket are recorded.
    private fun emitRequestCompleted(
        eventLogger: AdEventLogger,
        placement: AdPlacementCode,
        correlationId: String,
        result: Any,
        startedAtNanos: Long,
        completedAtNanos: Long,
    ) {
        eventLogger.log(
            AdCoordinatorEvent(
                AdCoordinatorEvent.Type.RequestCompleted,
                placement,
                correlationId,
                result::class.simpleName ?: "unknown",
                bucketDuration(completedAtNanos - startedAtNanos)
            )
        )
    }


    companion object {
        // Shared by every coordinator so that only one ad request or show runs at a time.
        private val singleFlightMutex = Mutex()

        /**
         * Only these reasons may be passed to setRootInterruption, and at most one of them is
         * active at a time.
         */
        private val rootInterruptionReasons = setOf(
            AdPresentationBlockReason.PrivacyConsent,
            AdPresentationBlockReason.UpdateFlow,
            AdPresentationBlockReason.PermissionDialog,
            AdPresentationBlockReason.OtherRootInterruption,
        )
    }
}

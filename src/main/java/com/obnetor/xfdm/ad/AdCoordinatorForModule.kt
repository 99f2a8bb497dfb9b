/*
 * The AdCoordinator that AdModule builds (AdCoordinator.kt holds another version, kept out of the
 * build). One singleton plays every ad role: the Activity host (AdPresenter), the presentation
 * availability (ConnectionStateRepository), the page interstitial requester (AdPlacementWriter),
 * the rewarded preparer (AdPlacementRepository) and presenter (AdPlacementCacheRepository). It
 * tracks the resumed Activity, the active page instance and the presentation block reasons under
 * one lock, keeps cached copies of the runtime config, the ad-free lease and the audience, and runs
 * one request or show at a time (RequestResultBlock, ShowRewardedResultBlock, AwaitRewardedBlock).
 */
package com.obnetor.xfdm.ad

import android.app.Activity
import com.obnetor.xfdm.core.ad.AdProvider
import com.obnetor.xfdm.core.ad.AdSdkConsent
import com.obnetor.xfdm.core.ad.AdSdkFailureCategory
import com.obnetor.xfdm.core.ad.InterstitialState
import com.obnetor.xfdm.core.ad.InventoryState
import com.obnetor.xfdm.core.ad.RewardedAdOutcome
import com.obnetor.xfdm.core.ad.RewardedAdStateMachine
import com.obnetor.xfdm.core.ad.SdkInterstitialRequest
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.data.local.ad.AdPlacementDao
import com.obnetor.xfdm.domain.model.ad.AdDelivery
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import com.obnetor.xfdm.domain.repository.AdPlacementCacheRepository
import com.obnetor.xfdm.domain.repository.AdPlacementRepository
import com.obnetor.xfdm.domain.repository.AdPlacementWriter
import com.obnetor.xfdm.domain.repository.ConnectionStateRepository
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker
import com.obnetor.xfdm.domain.usecase.ad.AdFrequencyPolicy
import dravovex.AdAccessState
import dravovex.AdAudience
import dravovex.AdEligibility
import dravovex.AdLoadState
import dravovex.AdPresentationResult
import dravovex.AdShowResult
import dravovex.AndroidAdRuntimeConfig
import java.lang.ref.WeakReference
import java.time.Clock
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * showTimeoutMillis defaults to 30 s and presentationTimeoutMillis to 10 min; each instance gets
 * its own random session id unless one is passed.
 */
class AdCoordinator(
    sdkClient: AdProvider,
    private val runtimeConfigRepository: UserPreferenceRepository,
    private val entitlementRepository: SyncScheduleRepository,
    frequencyLocalDataSource: AdPlacementDao,
    private val frequencyPolicy: AdFrequencyPolicy,
    val clock: Clock,
    scope: CoroutineScope,
    private val eventListener: AdEventListener,
    membershipState: StateFlow<AdAudience>,
    private val analyticsReporter: AnalyticsTracker,
    private val showTimeoutMillis: Long = 30_000,
    private val presentationTimeoutMillis: Long = 600_000,
    internal val correlationIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val sessionId: String = UUID.randomUUID().toString(),
) : AdPresenter, ConnectionStateRepository, AdPlacementWriter, AdPlacementRepository,
    AdPlacementCacheRepository {
    // The SDK client under an internal name; awaitPresentation and awaitInterstitial call the SDK
    // through it.
    internal val adProvider: AdProvider = sdkClient
    internal val adPlacementDao: AdPlacementDao = frequencyLocalDataSource

    // Guards foregroundActivity, blockReasons and activePageInstanceId.
    private val lock = Any()
    // A weak reference, so the coordinator does not keep a finished Activity alive; once it is
    // collected, get() returns null and presentation is treated as having no Activity.
    private var foregroundActivity = WeakReference<Activity>(null)
    // Presentation stays blocked until awaitPresentation reports an accepted privacy policy.
    private val blockReasons = linkedSetOf(AdPresentationBlockReason.PrivacyConsent)
    // The consent state from setBlocking, kept when setBlockReason replaces a start-up interruption.
    private var privacyConsentBlocked = true
    // Null means no page may show an ad; isPageCurrent compares against this value.
    private var activePageInstanceId: String? = null
    // Starts false, which matches the start state of no resumed Activity and PrivacyConsent
    // blocked. Only updateCanPresent writes it.
    private val canPresentState = MutableStateFlow(false)
    // Serialises awaitPresentation's SDK consent calls so that two calls cannot interleave their
    // started and completed events.
    private val consentMutex = Mutex()
    // HomeInterstitial shows at most once for this coordinator's lifetime.
    private val homeInterstitialShown = AtomicBoolean(false)

    // Volatile because collector coroutines write it while request code reads it without the lock;
    // it holds Default until the first preference value arrives.
    @Volatile
    private var runtimeConfig: AndroidAdRuntimeConfig = AndroidAdRuntimeConfig.Default

    // Null until a schedule value arrives. The collector skips nulls, but refreshRuntimeAccess can
    // store one.
    @Volatile
    private var lease: AdFreeLease? = null

    // Seeded from the StateFlow's current value so that an audience exists before the collector
    // first runs.
    @Volatile
    private var audience: AdAudience = membershipState.value

    // The cached fields are declared above this block, so they are already initialised when these
    // collectors start. Each collector runs until the injected scope is cancelled, and each
    // forwarder is handed this coordinator.
    init {
        scope.launch { runtimeConfigRepository.observePreferences().collect(StateForwarder(this@AdCoordinator)) }
        // filterNotNull keeps a null schedule from reaching the lease through this path.
        scope.launch { entitlementRepository.observeSchedule().filterNotNull().collect(LeaseForwarder(this@AdCoordinator)) }
        scope.launch { membershipState.collect(ResultForwarder(this@AdCoordinator)) }
    }

    // These are plain volatile writes with no lock; the last value written wins.
    internal fun onRuntimeConfig(value: AndroidAdRuntimeConfig) {
        runtimeConfig = value
    }

    internal fun onLeaseChanged(value: AdFreeLease) {
        lease = value
    }

    internal fun onAudienceChanged(value: AdAudience) {
        audience = value
    }

    // A StateFlow, so a new collector gets the current value at once, and equal consecutive values
    // are not emitted again.
    override fun observeConnection(): Flow<Boolean> = canPresentState

    // Blank ids are stored as null, so they never match a page.
    override fun setActivePageInstance(pageInstanceId: String?) = synchronized(lock) {
        activePageInstanceId = pageInstanceId?.takeIf { it.isNotBlank() }
    }

    override fun onResume(activity: Activity) = synchronized(lock) {
        // The latest resumed Activity always replaces the previous one, whether or not that one
        // has paused.
        foregroundActivity = WeakReference(activity)
        updateCanPresent()
    }

    override fun onPause(activity: Activity) = synchronized(lock) {
        // An identity check, so a late onPause from an older Activity does not clear a newer one.
        // Example: A resumes, B resumes, then A pauses; B stays current.
        if (foregroundActivity.get() === activity) {
            foregroundActivity.clear()
            updateCanPresent()
        }
    }

    // Replaces the one start-up interruption; null lifts it. Other reasons stay as they are.
    override fun setBlockReason(reason: AdPresentationBlockReason?) {
        // Throws IllegalArgumentException before the lock is taken, so a rejected reason changes
        // nothing.
        require(reason == null || reason in rootInterruptionReasons) {
            "Only root interruption reasons may be set atomically"
        }
        synchronized(lock) {
            // PrivacyConsent is itself a root reason, so removeAll drops it too; the next two
            // lines add the new reason and then restore the consent block from
            // privacyConsentBlocked. Example: with consent blocked, UpdateFlow gives {UpdateFlow,
            // PrivacyConsent}, and a later null leaves {PrivacyConsent}.
            blockReasons.removeAll(rootInterruptionReasons)
            reason?.let { blockReasons += it }
            if (privacyConsentBlocked) blockReasons += AdPresentationBlockReason.PrivacyConsent
            updateCanPresent()
        }
    }

    override fun setBlocking(reason: AdPresentationBlockReason, blocked: Boolean) = synchronized(lock) {
        // Accepts any reason, including root reasons, so lifting UpdateFlow here also clears a
        // reason that setBlockReason set.
        if (blocked) blockReasons += reason else blockReasons -= reason
        // Keeps the flag in step with the set so that a later setBlockReason restores or omits the
        // consent block to match.
        if (reason == AdPresentationBlockReason.PrivacyConsent) privacyConsentBlocked = blocked
        updateCanPresent()
    }

    override suspend fun awaitPresentation(privacyPolicyAccepted: Boolean, personalizedAdvertising: Boolean) {
        // The block is updated before anything else, so declining consent blocks presentation
        // without calling the SDK.
        setBlocking(AdPresentationBlockReason.PrivacyConsent, !privacyPolicyAccepted)
        if (!privacyPolicyAccepted) return
        // The same id links the started and completed events of one initialization.
        consentMutex.withLock {
            val requestId = correlationIdFactory()
            eventListener.onAdEvent(AdCoordinatorEvent(AdCoordinatorEvent.Type.InitializationStarted, null, requestId))
            val outcome = try {
                // Only the simple class name of the SDK result is reported. Cancellation is
                // rethrown so the caller's coroutine still stops; any other Exception is reported
                // as failed, while an Error propagates and skips the completed event.
                adProvider.applyConsent(AdSdkConsent(privacyPolicyAccepted, personalizedAdvertising))::class.simpleName
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "failed"
            }
            eventListener.onAdEvent(
                AdCoordinatorEvent(AdCoordinatorEvent.Type.InitializationCompleted, null, requestId, outcome),
            )
        }
    }

    override suspend fun saveAdPlacement(placement: AdPlacementCode, value: String): AdShowResult {
        val correlationId = correlationIdFactory()
        // RequestStarted is emitted before any check, so rejected and busy requests also get a
        // started and a completed event, both carrying this correlation id.
        emitEvent(value, AdCoordinatorEvent.Type.RequestStarted, placement, correlationId)
        // Only SdkInterstitial placements are shown here; any other delivery fails with
        // InvalidRequest without taking the single-flight lock.
        val result = if (placement.delivery != AdDelivery.SdkInterstitial) {
            AdShowResult.ShowFailed(AdFailureCategory.InvalidRequest)
        } else {
            // If another request or show holds the shared lock, AlreadyShowing is returned at once
            // and the block never runs.
            executeSingleFlight<AdShowResult>(AdShowResult.AlreadyShowing) {
                RequestResultBlock(this, value, placement, correlationId).run()
            }
        }
        emitCompleted(placement, correlationId, result)
        return result
    }

    override suspend fun fetchAd(placement: AdPlacementCode): AdLoadState {
        // With no resumed Activity, or with any block reason active, the load fails as Sdk without
        // calling the SDK. This path does not take the single-flight lock.
        val activity = currentActivity() ?: return AdLoadState.LoadFailed(AdFailureCategory.Sdk)
        if (presentationBlockReason() != null) return AdLoadState.LoadFailed(AdFailureCategory.Sdk)
        // The show timeout also bounds the load; a value of 0 or below becomes 1 ms, and running
        // out of time is reported as a Network failure.
        val state = withTimeoutOrNull(showTimeoutMs().coerceAtLeast(1)) {
            PrepareRewardedLoad(this@AdCoordinator, activity, placement).run()
        } ?: return AdLoadState.LoadFailed(AdFailureCategory.Network)
        return when (state) {
            InventoryState.Ready -> AdLoadState.LoadReady
            InventoryState.InventoryUnavailable -> AdLoadState.LoadInventoryUnavailable
            is InventoryState.Failed -> AdLoadState.LoadFailed(toFailureCategory(state.category))
        }
    }

    override suspend fun preloadAd(placement: AdPlacementCode): AdPresentationResult {
        val correlationId = correlationIdFactory()
        emitEvent(pageInstanceId(), AdCoordinatorEvent.Type.RequestStarted, placement, correlationId)
        // Follows the same single-flight rule as saveAdPlacement: a busy coordinator returns
        // PresentationAlreadyShowing without running the block.
        val result = executeSingleFlight<AdPresentationResult>(AdPresentationResult.PresentationAlreadyShowing) {
            ShowRewardedResultBlock(this, placement, correlationId).run()
        }
        emitCompleted(placement, correlationId, result)
        return result
    }

    // Two stages: the show must start within showTimeoutMs, then end within presentationTimeoutMs.
    internal suspend fun presentRewarded(
        activity: Activity,
        placement: AdPlacementCode,
        correlationId: String,
    ): AdPresentationResult {
        val stateMachine = RewardedAdStateMachine()
        // Moves a fresh state machine through eligibility and loading before the block takes it
        // over. check throws IllegalStateException if either step returns false, and loading is
        // not tried when eligibility fails.
        check(stateMachine.startEligibilityCheck() && stateMachine.startLoading())
        // New deferreds and a new flag are made on each call, so no state is shared between two
        // presentations.
        val block = AwaitRewardedBlock(
            coordinator = this,
            terminal = CompletableDeferred(),
            requestActive = AtomicBoolean(true),
            activity = activity,
            placement = placement,
            correlationId = correlationId,
            showStarted = CompletableDeferred(),
            stateMachine = stateMachine,
        )
        // coroutineScope makes presentRewarded wait for any child coroutines the block starts and
        // passes their failures on to the caller.
        return coroutineScope { with(block) { run() } }
    }

    internal suspend fun awaitInterstitial(
        activity: Activity,
        placement: AdPlacementCode,
        pageInstanceId: String,
        correlationId: String,
        showStarted: AtomicBoolean,
    ): AdShowResult {
        // The first complete() wins; later SDK events are ignored.
        val terminal = CompletableDeferred<AdShowResult>()
        // Gates the shouldPresent check handed to the SDK; it is cleared in finally, so any SDK
        // check made after this method returns answers false.
        val requestActive = AtomicBoolean(true)
        try {
            try {
                // showAd may return before the outcome is known; terminal.await below waits for
                // the completing event either way. Example: Failed(TimedOut) before show start
                // gives ShowTimedOut, while any failure after show start gives ShowFailed(Sdk).
                adProvider.showAd(
                    activity,
                    SdkInterstitialRequest(placement.wireValue, correlationId, pageInstanceId),
                    { requestActive.get() && canPresentNow(activity, placement, pageInstanceId) },
                ) { state ->
                    when (state) {
                        InterstitialState.Loaded ->
                            emitEvent(pageInstanceId, AdCoordinatorEvent.Type.LoadSucceeded, placement, correlationId)
                        // The flag is set before any terminal event reads it. The home
                        // interstitial's cap begins at show start, so it applies even if the show
                        // then fails.
                        InterstitialState.ShowStarted -> {
                            showStarted.set(true)
                            if (placement == AdPlacementCode.HomeInterstitial) homeInterstitialShown.set(true)
                            emitEvent(pageInstanceId, AdCoordinatorEvent.Type.ShowStarted, placement, correlationId)
                        }
                        InterstitialState.PresentationSuppressed ->
                            terminal.complete(resolveSuppressed(activity, placement, pageInstanceId))
                        // A close without a show start counts as an SDK failure.
                        InterstitialState.Closed -> terminal.complete(
                            if (showStarted.get()) AdShowResult.AdShowSuccess
                            else AdShowResult.ShowFailed(AdFailureCategory.Sdk),
                        )
                        is InterstitialState.Failed -> terminal.complete(
                            if (showStarted.get()) AdShowResult.ShowFailed(AdFailureCategory.Sdk)
                            else toShowFailure(state.category),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown; the finally below still clears requestActive.
                throw e
            } catch (e: Throwable) {
                // Other throwables, Errors included, become ShowFailed(Sdk) unless an event has
                // already completed terminal, in which case that earlier result stands.
                terminal.complete(AdShowResult.ShowFailed(AdFailureCategory.Sdk))
            }
            // Returning inside the try means the finally runs only after the outcome is in.
            return terminal.await()
        } finally {
            requestActive.set(false)
        }
    }

    internal fun toPresentationResult(result: RewardedAdOutcome, activity: Activity): AdPresentationResult =
        when (result) {
            is RewardedAdOutcome.VerifiedReward -> AdPresentationResult.PresentationRewarded(result.transactionId)
            RewardedAdOutcome.ClosedWithoutReward -> AdPresentationResult.PresentationClosedWithoutReward
            RewardedAdOutcome.VerificationRejected -> AdPresentationResult.PresentationRewardRejected
            // A suppressed show is explained by the current state; otherwise the request ran out.
            RewardedAdOutcome.PresentationSuppressed -> when {
                // The checks run in order: the Activity first, then the highest-priority block
                // reason, and the suppression is reported as a timeout only if neither explains
                // it. Example: the same Activity with {UpdateFlow} gives
                // PresentationBlocked(UpdateFlow).
                currentActivity() !== activity -> AdPresentationResult.PresentationActivityUnavailable
                else -> presentationBlockReason()?.let { AdPresentationResult.PresentationBlocked(it) }
                    ?: AdPresentationResult.PresentationTimedOut
            }
            is RewardedAdOutcome.Failed -> when (result.category) {
                // These two categories have their own results; every other category is mapped
                // through toFailureCategory.
                AdSdkFailureCategory.InventoryUnavailable -> AdPresentationResult.PresentationInventoryUnavailable
                AdSdkFailureCategory.TimedOut -> AdPresentationResult.PresentationTimedOut
                else -> AdPresentationResult.PresentationFailed(toFailureCategory(result.category))
            }
        }

    // Null when no Activity is resumed or when the referenced one was collected.
    internal fun currentActivity(): Activity? = synchronized(lock) { foregroundActivity.get() }

    // With several reasons active, the one declared earliest in the enum is reported.
    internal fun presentationBlockReason(): AdPresentationBlockReason? = synchronized(lock) {
        // Null when no reason is active.
        blockReasons.minByOrNull { it.ordinal }
    }

    internal fun pageInstanceId(): String? = synchronized(lock) { activePageInstanceId }

    // A blank id is never current, and nothing is current while no page is active.
    internal fun isPageCurrent(pageInstanceId: String): Boolean =
        pageInstanceId.isNotBlank() && pageInstanceId == pageInstanceId()

    internal fun sessionId(): String = sessionId

    internal fun runtimeConfig(): AndroidAdRuntimeConfig = runtimeConfig

    internal fun frequencyPolicy(): AdFrequencyPolicy = frequencyPolicy

    internal fun showTimeoutMs(): Long = showTimeoutMillis

    internal fun presentationTimeoutMs(): Long = presentationTimeoutMillis

    // The cached config, lease and audience judged now; privacy is a block reason here.
    internal fun checkPlacementBlock(placement: AdPlacementCode): AdShowResult? {
        // clock.instant() is read on every call, so an expiring lease is judged as of this check,
        // using whatever config, lease and audience were cached last.
        val access = AdAccessState(true, runtimeConfig, lease, clock.instant(), audience)
        // A new checker is made on each call; a Blocked result is passed on as ShowIneligible with
        // its reason.
        return when (val eligibility = AdEligibilityChecker().check(placement, access)) {
            AdEligibility.Eligible -> null
            is AdEligibility.Blocked -> AdShowResult.ShowIneligible(eligibility.reason)
        }
    }

    // The home interstitial's cap for this coordinator, checked after the stored frequency policy.
    internal fun checkShowBlock(placement: AdPlacementCode): AdShowResult? =
        if (placement == AdPlacementCode.HomeInterstitial && homeInterstitialShown.get()) {
            // homeInterstitialShown is set at show start in awaitInterstitial and never reset, so
            // after one home show every later check gives this result.
            AdShowResult.ShowFrequencyLimited(AdFrequencyBlockReason.SessionCapReached)
        } else {
            null
        }

    // first() takes the sources' current values; exceptions reach the caller.
    internal suspend fun refreshRuntimeAccess() {
        // The config is stored before the lease is read, so if the schedule read throws, the new
        // config stays. Unlike the init collector, this stores a null schedule value as the lease.
        runtimeConfig = runtimeConfigRepository.observePreferences().first()
        lease = entitlementRepository.observeSchedule().first()
    }

    internal fun emitEvent(
        pageInstanceId: String?,
        type: AdCoordinatorEvent.Type,
        placement: AdPlacementCode,
        correlationId: String,
    ) {
        eventListener.onAdEvent(AdCoordinatorEvent(type, placement, correlationId))
    }

    private fun emitCompleted(placement: AdPlacementCode, correlationId: String, result: Any) {
        // The outcome is the result's simple class name, for example ShowFailed for
        // ShowFailed(Sdk); the category itself is not included.
        eventListener.onAdEvent(
            AdCoordinatorEvent(AdCoordinatorEvent.Type.RequestCompleted, placement, correlationId, result::class.simpleName),
        )
    }

    // Also the presentation check handed to the SDK, so it may run from SDK callbacks.
    private fun canPresentNow(owner: Activity, placement: AdPlacementCode, pageInstanceId: String): Boolean =
        currentActivity() === owner && presentationBlockReason() == null && isPageCurrent(pageInstanceId) &&
            checkPlacementBlock(placement) == null

    private fun resolveSuppressed(owner: Activity, placement: AdPlacementCode, pageInstanceId: String): AdShowResult {
        // The order decides which explanation wins: Activity, then page, then block reason, then
        // placement eligibility, with ShowPageExpired as the fallback. Each check takes the lock
        // on its own, so the state may change between them.
        if (currentActivity() !== owner) return AdShowResult.ShowActivityUnavailable
        if (!isPageCurrent(pageInstanceId)) return AdShowResult.ShowPageExpired
        presentationBlockReason()?.let { return AdShowResult.ShowBlocked(it) }
        return checkPlacementBlock(placement) ?: AdShowResult.ShowPageExpired
    }

    private fun toShowFailure(category: AdSdkFailureCategory): AdShowResult = when (category) {
        // Only inventory and timeout keep their own results; the other categories go through
        // toFailureCategory.
        AdSdkFailureCategory.InventoryUnavailable -> AdShowResult.InventoryUnavailable
        AdSdkFailureCategory.TimedOut -> AdShowResult.ShowTimedOut
        else -> AdShowResult.ShowFailed(toFailureCategory(category))
    }

    private fun toFailureCategory(category: AdSdkFailureCategory): AdFailureCategory = when (category) {
        // Every SDK category is listed, so adding one to AdSdkFailureCategory makes this when fail
        // to compile until the new one is mapped.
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

    // Must run while lock is held.
    private fun updateCanPresent() {
        // Both conditions are needed. Example: a resumed Activity while PrivacyConsent is still
        // blocked gives false.
        canPresentState.value = foregroundActivity.get() != null && blockReasons.isEmpty()
    }

    // tryLock does not wait: a second caller gets busyResult at once.
    private suspend fun <T> executeSingleFlight(busyResult: T, block: suspend () -> T): T {
        if (!singleFlightMutex.tryLock()) return busyResult
        try {
            return block()
        } finally {
            // The unlock runs even when the block throws or is cancelled, so a failed request
            // never leaves later requests busy.
            singleFlightMutex.unlock()
        }
    }

    companion object {
        // Shared by every coordinator so that only one ad request or show runs at a time.
        private val singleFlightMutex = Mutex()

        /** Only these reasons may be passed to setBlockReason, and at most one is active. */
        private val rootInterruptionReasons = setOf(
            AdPresentationBlockReason.PrivacyConsent,
            AdPresentationBlockReason.UpdateFlow,
            AdPresentationBlockReason.PermissionDialog,
            AdPresentationBlockReason.OtherRootInterruption,
        )
    }
}

/*
 * Wraps an ad SDK bridge behind AdProvider, running every public call on the main dispatcher and
 * reporting outcomes through the diagnostic reporter. applyConsent must succeed first, because
 * checkAvailability rejects the other calls until the initialized flag is set. initialize preloads
 * a rewarded ad into a cached PlacementSession, which loadAd shows right away when the same
 * activity and placement ask for it. Otherwise loadAd and showAd create, load and show a fresh
 * handle from listener callbacks. At most one handle is tracked as current under the shared lock,
 * and creating a new one destroys the previous handle and drops any cached session.
 */
package com.obnetor.xfdm.core.ad

import android.app.Activity
import android.app.Application
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Takes every collaborator directly; the secondary constructor below supplies the defaults.
 */
internal class TakuAdSdkClient internal constructor(
    private val configuration: TakuVendorConfig,
    private val bridge: AdSdkFactory,
    private val logger: AdSdkDiagnosticReporter,
    private val mainDispatcher: CoroutineDispatcher
) : AdProvider {
    /**
     * Guards the four fields below; every read and write of them in this class happens inside
     * synchronized(lock).
     */
    private val lock = Any()
    /**
     * Set by the first successful applyConsent and never cleared here; while it is false,
     * checkAvailability returns NotInitialized.
     */
    private var initialized = false
    /**
     * When true, applyConsent and checkAvailability both answer Destroyed, ahead of every other
     * check except applyConsent's consent check.
     */
    private var destroyed = false
    /**
     * The handle most recently passed to replaceHandle; destroyHandle clears it only when that
     * same handle is destroyed.
     */
    private var currentHandle: AdHandle? = null
    /**
     * A preloaded rewarded ad from initialize, kept only while its handle stays current; loadAd
     * takes it and sets this back to null.
     */
    private var cachedSession: PlacementSession? = null

    /**
     * Dispatchers.Main.immediate runs the body without re-dispatching when the caller is already
     * on the main thread.
     */
    constructor(
        application: Application,
        logger: AdSdkDiagnosticReporter = AdSdkDiagnosticReporter.noOpReporter
    ) : this(
        configuration = TakuVendorConfig.createDefault(),
        bridge = AnyThinkAdSdk(application),
        logger = logger,
        mainDispatcher = Dispatchers.Main.immediate
    )

    /**
     * The checks run in a fixed order. Missing consent returns ConsentRequired even on a destroyed
     * client, then come Destroyed and Unsupported, and only after those is the bridge touched.
     */
    override suspend fun applyConsent(consent: AdSdkConsent): AdSdkInitResult = withContext(mainDispatcher) {
        val operation = AdSdkDiagnosticEvent.Operation.Initialize
        if (!consent.privacyPolicyAccepted) {
            reportDiagnostic(operation, AdSdkFailureCategory.ConsentRequired)
            return@withContext AdSdkInitResult.ConsentRequired
        }
        synchronized(lock) {
            if (destroyed) {
                val category = AdSdkFailureCategory.Destroyed
                reportDiagnostic(operation, category)
                return@withContext AdSdkInitResult.Failed(category)
            }
        }
        if (!configuration.isSupported()) {
            reportDiagnostic(operation, AdSdkFailureCategory.Unsupported)
            return@withContext AdSdkInitResult.Unsupported
        }
        // Any exception from the bridge becomes Failed(Internal). initialized stays false in that
        // case, because the flag is set only after setAdConfig returns, so a later call retries
        // the full setup.
        runCatching {
            val alreadyInitialized = synchronized(lock) { initialized }
            if (!alreadyInitialized) {
                bridge.setAdConfig(
                    TakuVendorInitialization(
                        appId = configuration.appId,
                        appKey = configuration.appKey,
                        // third flag is always passed as false
                        false,
                        personalizedAdvertisingEnabled = consent.personalizedAdvertising,
                        debugEnabled = configuration.debugEnabled(),
                        rewardedPlacementIds = configuration.startupPlacementIds(configuration.startupRewardedPlacementIds()),
                        interstitialPlacementIds = configuration.startupPlacementIds(configuration.startupInterstitialPlacementIds())
                    )
                )
                synchronized(lock) { initialized = true }
                logger.report(AdSdkDiagnosticEvent(operation))
                AdSdkInitResult.Initialized
            } else {
                // Later calls skip setup and only pass the new personalization choice to the
                // bridge, so a changed choice applies without reinitializing.
                bridge.setPersonalizedAdsEnabled(consent.personalizedAdvertising)
                AdSdkInitResult.AlreadyInitialized
            }
        }.getOrElse {
            val category = AdSdkFailureCategory.Internal
            reportDiagnostic(operation, category)
            AdSdkInitResult.Failed(category)
        }
    }

    /**
     * Preloads a rewarded ad and suspends until the deferred is completed with Ready,
     * InventoryUnavailable or Failed. The loaded session is cached so loadAd can show it without
     * another load.
     */
    override suspend fun initialize(
        activity: Activity,
        request: SdkRewardedRequest
    ): InventoryState = withContext(mainDispatcher) {
        val operation = AdSdkDiagnosticEvent.Operation.RewardedPrepare
        checkAvailability(operation)?.let { return@withContext InventoryState.Failed(it) }
        val placementId = configuration.resolvePlacementId(request.placementCode)
            ?: return@withContext InventoryState.Failed(AdSdkFailureCategory.InvalidRequest)
        // A ready cached session for the same activity instance (compared by identity) and the
        // same placement returns Ready at once, so a repeated preload creates no second handle.
        synchronized(lock) {
            cachedSession?.let { session ->
                if (session.activity === activity &&
                    session.placementId == placementId &&
                    session.handle.isReady
                ) {
                    return@withContext InventoryState.Ready
                }
            }
        }
        val completion = CompletableDeferred<InventoryState>()
        val session = PlacementSession(activity, placementId, completion)
        // Until loadAd gives this session an onEvent, clicks, closes and rewards are dropped and a
        // failure completes the preload deferred instead. After that handoff, events go to
        // loadAd's caller.
        val listener = object : AdEventListenerWithReward {
            override fun onAdClicked() {
                session.onEvent?.invoke(RewardedState.ShowStarted)
            }

            // Example: a failure with code "no fill" before handoff completes the deferred with
            // InventoryUnavailable, while the same failure after handoff becomes
            // RewardedState.Failed(InventoryUnavailable). In both cases the handle is destroyed,
            // which also clears the cache if it held this session.
            override fun onAdFailed(error: TakuVendorError) {
                val category = classifyError(error)
                when {
                    session.onEvent == null -> {
                        val initialState = when (category) {
                            AdSdkFailureCategory.InventoryUnavailable -> InventoryState.InventoryUnavailable
                            else -> InventoryState.Failed(category)
                        }
                        completion.complete(initialState)
                    }

                    else -> session.onEvent?.invoke(RewardedState.Failed(category))
                }
                destroyHandle(session.handle)
            }

            override fun onAdClosed() {
                session.onEvent?.invoke(RewardedState.Closed)
                destroyHandle(session.handle)
            }

            override fun onAdRewarded(transactionId: String?, reward: Boolean) {
                session.onEvent?.invoke(
                    RewardedState.Rewarded(
                        SdkRewardVerification(
                            serverSideVerified = reward,
                            transactionId = transactionId?.takeIf { it.isNotBlank() }
                        )
                    )
                )
            }

            // A load callback whose handle still reports not ready counts as an Internal failure.
            // Only a ready handle is cached, and it is cached before the deferred completes, so
            // the resumed caller already finds it.
            override fun onLoaded() {
                if (!session.handle.isReady) {
                    completion.complete(InventoryState.Failed(AdSdkFailureCategory.Internal))
                    destroyHandle(session.handle)
                    return
                }
                synchronized(lock) { cachedSession = session }
                completion.complete(InventoryState.Ready)
            }
        }
        var handle: AdHandle? = null
        // replaceHandle must run before load. It clears cachedSession whenever the current handle
        // changes, so calling it after load could wipe a session that onLoaded had just cached.
        runCatching {
            bridge.createRewardedAd(activity, placementId, listener).also {
                handle = it
                // session.handle is lateinit, so it is assigned before load can trigger a callback
                // that reads it.
                session.handle = it
                replaceHandle(it)
                it.load()
            }
            logger.report(AdSdkDiagnosticEvent(operation))
        }.onFailure {
            // If createRewardedAd threw, handle is still null and nothing is destroyed. If load
            // threw, the new handle is destroyed and the deferred completes with Internal, so
            // await returns.
            handle?.let { destroyHandle(it) }
            completion.complete(InventoryState.Failed(AdSdkFailureCategory.Internal))
        }
        completion.await()
    }

    /**
     * Shows a rewarded ad and reports progress only through onEvent, either by reusing the
     * preloaded session or by creating, loading and showing a new handle. canPresent is checked
     * after loading, just before show.
     */
    override suspend fun loadAd(
        activity: Activity,
        request: SdkRewardedRequest,
        canPresent: () -> Boolean,
        onEvent: (RewardedState) -> Unit
    ) {
        withContext(mainDispatcher) {
            val operation = AdSdkDiagnosticEvent.Operation.RewardedRequest
            checkAvailability(operation)?.let {
                onEvent(RewardedState.Failed(it))
                return@withContext
            }
            val placementId = configuration.resolvePlacementId(request.placementCode)
            if (placementId == null) {
                val category = AdSdkFailureCategory.InvalidRequest
                reportDiagnostic(operation, category)
                onEvent(RewardedState.Failed(category))
                return@withContext
            }
            // The cached session is taken and cleared in one locked step, so it is handed out at
            // most once. currentHandle still points at its handle, so a later destroyHandle clears
            // it.
            val cached = synchronized(lock) {
                cachedSession?.takeIf {
                    it.activity === activity && it.placementId == placementId && it.handle.isReady
                }?.also { cachedSession = null }
            }
            if (cached != null) {
                // Setting onEvent routes the preload listener's later click, close, reward and
                // failure callbacks to this caller.
                cached.canPresent = canPresent
                cached.onEvent = onEvent
                onEvent(RewardedState.Loaded)
                // Loaded is emitted first; if canPresent() is then false, the ad is discarded with
                // PresentationSuppressed. The fresh-load path below keeps the same order.
                if (!canPresent()) {
                    onEvent(RewardedState.PresentationSuppressed)
                    destroyHandle(cached.handle)
                    return@withContext
                }
                // An exception from show() becomes Failed(Internal) through failRewarded, which
                // also destroys the handle. The success diagnostic is reported only after show
                // returns.
                runCatching { cached.handle.show() }.onFailure {
                    failRewarded(cached.handle, AdSdkFailureCategory.Internal, onEvent)
                    return@withContext
                }
                logger.report(AdSdkDiagnosticEvent(operation))
                return@withContext
            }
            // handle stays null until createRewardedAd returns. A callback that arrives earlier
            // sees null and reports the failure without destroying anything.
            var handle: AdHandle? = null
            val listener = object : AdEventListenerWithReward {
                override fun onAdClicked() {
                    onEvent(RewardedState.ShowStarted)
                }

                override fun onAdFailed(error: TakuVendorError) {
                    val current = handle
                    val category = classifyError(error)
                    if (current == null) {
                        onEvent(RewardedState.Failed(category))
                    } else failRewarded(current, category, onEvent)
                }

                override fun onAdClosed() {
                    onEvent(RewardedState.Closed)
                    handle?.let { destroyHandle(it) }
                }

                override fun onAdRewarded(transactionId: String?, reward: Boolean) {
                    onEvent(
                        RewardedState.Rewarded(
                            SdkRewardVerification(
                                serverSideVerified = reward,
                                transactionId = transactionId?.takeIf { txId -> txId.isNotBlank() }
                            )
                        )
                    )
                }

                override fun onLoaded() {
                    val current = handle
                    if (current == null) {
                        onEvent(RewardedState.Failed(AdSdkFailureCategory.Internal))
                        return
                    }
                    onEvent(RewardedState.Loaded)
                    when {
                        !canPresent() -> {
                            onEvent(RewardedState.PresentationSuppressed)
                            destroyHandle(current)
                        }

                        // A handle that has loaded but is not ready fails with Internal instead of
                        // being shown.
                        !current.isReady -> failRewarded(current, AdSdkFailureCategory.Internal, onEvent)
                        else -> runCatching { current.show() }.onFailure {
                            failRewarded(current, AdSdkFailureCategory.Internal, onEvent)
                        }
                    }
                }
            }
            // Reaching the success report only means the load was started; Loaded, Closed and
            // Rewarded come later from the listener.
            runCatching {
                bridge.createRewardedAd(activity, placementId, listener).also {
                    handle = it
                    replaceHandle(it)
                    it.load()
                }
                logger.report(AdSdkDiagnosticEvent(operation))
            }.onFailure {
                // A throw here is reported directly rather than through failRewarded, since the
                // handle may not exist if createRewardedAd itself threw.
                handle?.let { destroyHandle(it) }
                val category = AdSdkFailureCategory.Internal
                reportDiagnostic(operation, category)
                onEvent(RewardedState.Failed(category))
            }
        }
    }

    /**
     * Follows the fresh-load branch of loadAd for interstitials, with no preload cache and no
     * reward callback. Starting it still replaces the current handle, which discards any rewarded
     * ad preloaded by initialize.
     */
    override suspend fun showAd(
        activity: Activity,
        request: SdkInterstitialRequest,
        canPresent: () -> Boolean,
        onEvent: (InterstitialState) -> Unit
    ) {
        withContext(mainDispatcher) {
            val operation = AdSdkDiagnosticEvent.Operation.InterstitialRequest
            checkAvailability(operation)?.let {
                onEvent(InterstitialState.Failed(it))
                return@withContext
            }
            val placementId = configuration.resolvePlacementId(request.placementCode)
            if (placementId == null) {
                val category = AdSdkFailureCategory.InvalidRequest
                reportDiagnostic(operation, category)
                onEvent(InterstitialState.Failed(category))
                return@withContext
            }
            var handle: AdHandle? = null
            val listener = object : AdEventListener {
                override fun onAdClicked() {
                    onEvent(InterstitialState.ShowStarted)
                }

                override fun onAdFailed(error: TakuVendorError) {
                    val current = handle
                    val category = classifyError(error)
                    if (current == null) {
                        onEvent(InterstitialState.Failed(category))
                    } else failInterstitial(current, category, onEvent)
                }

                override fun onAdClosed() {
                    onEvent(InterstitialState.Closed)
                    handle?.let { destroyHandle(it) }
                }

                override fun onLoaded() {
                    val current = handle
                    if (current == null) {
                        onEvent(InterstitialState.Failed(AdSdkFailureCategory.Internal))
                        return
                    }
                    onEvent(InterstitialState.Loaded)
                    when {
                        !canPresent() -> {
                            onEvent(InterstitialState.PresentationSuppressed)
                            destroyHandle(current)
                        }

                        !current.isReady -> failInterstitial(current, AdSdkFailureCategory.Internal, onEvent)
                        else -> runCatching { current.show() }.onFailure {
                            failInterstitial(current, AdSdkFailureCategory.Internal, onEvent)
                        }
                    }
                }
            }
            runCatching {
                bridge.createInterstitialAd(activity, placementId, listener).also {
                    handle = it
                    replaceHandle(it)
                    it.load()
                }
                logger.report(AdSdkDiagnosticEvent(operation))
            }.onFailure {
                handle?.let { destroyHandle(it) }
                val category = AdSdkFailureCategory.Internal
                reportDiagnostic(operation, category)
                onEvent(InterstitialState.Failed(category))
            }
        }
    }

    /**
     * Checks substrings of the lowercased code in a fixed order and returns the first match, so a
     * code such as "network timeout" is classed as Network, not TimedOut. A null code matches
     * nothing, which leaves duringLoad to choose between InventoryUnavailable and Internal.
     */
    private fun classifyError(error: TakuVendorError): AdSdkFailureCategory {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        val code = error.code?.lowercase(Locale.ROOT).orEmpty()
        return when {
            code.contains("4001") || code.contains("no fill") || code.contains("no ad") ->
                AdSdkFailureCategory.InventoryUnavailable
            code.contains("1001") || code.contains("network") ->
                AdSdkFailureCategory.Network
            code.contains("timeout") || code.contains("1005") || code.contains("4003") ->
                AdSdkFailureCategory.TimedOut
            code.contains("param") || code.contains("5001") ->
                AdSdkFailureCategory.InvalidRequest
            error.duringLoad -> AdSdkFailureCategory.InventoryUnavailable
            else -> AdSdkFailureCategory.Internal
        }
    }

    /**
     * The shared ending for every interstitial failure once a handle exists: report the category,
     * tell the caller, then destroy the handle.
     */
    private fun failInterstitial(
        handle: AdHandle,
        category: AdSdkFailureCategory,
        onEvent: (InterstitialState) -> Unit
    ) {
        reportDiagnostic(AdSdkDiagnosticEvent.Operation.InterstitialRequest, category)
        onEvent(InterstitialState.Failed(category))
        destroyHandle(handle)
    }

    /**
     * Rewarded counterpart of failInterstitial, also used when showing a cached session from
     * loadAd fails.
     */
    private fun failRewarded(
        handle: AdHandle,
        category: AdSdkFailureCategory,
        onEvent: (RewardedState) -> Unit
    ) {
        reportDiagnostic(AdSdkDiagnosticEvent.Operation.RewardedRequest, category)
        onEvent(RewardedState.Failed(category))
        destroyHandle(handle)
    }

    /**
     * Clears only the references that point at this exact handle, so destroying a stale handle
     * never drops a newer current handle or cached session. destroy() runs outside the lock, and
     * its exceptions are swallowed.
     */
    private fun destroyHandle(handle: AdHandle) {
        synchronized(lock) {
            if (currentHandle === handle) {
                currentHandle = null
            }
            if (cachedSession?.handle === handle) {
                cachedSession = null
            }
        }
        runCatching { handle.destroy() }
    }

    /**
     * Returns null when the call may proceed. Otherwise it reports and returns the blocking
     * category, with Destroyed taking precedence over NotInitialized.
     */
    private fun checkAvailability(operation: AdSdkDiagnosticEvent.Operation): AdSdkFailureCategory? {
        val category = synchronized(lock) {
            when {
                destroyed -> AdSdkFailureCategory.Destroyed
                !initialized -> AdSdkFailureCategory.NotInitialized
                else -> null
            }
        }
        category?.let { reportDiagnostic(operation, it) }
        return category
    }

    /**
     * Any change of handle drops the cached session, even when the new handle is an interstitial,
     * and the old handle is destroyed outside the lock. Passing the current handle again changes
     * nothing.
     */
    private fun replaceHandle(handle: AdHandle) {
        val previous = synchronized(lock) {
            val old = currentHandle
            currentHandle = handle
            if (old !== handle) {
                cachedSession = null
            }
            old
        }
        if (previous !== handle) {
            runCatching { previous?.destroy() }
        }
    }

    /**
     * Failure events carry a category, while success paths call logger.report with the operation
     * alone.
     */
    private fun reportDiagnostic(
        operation: AdSdkDiagnosticEvent.Operation,
        category: AdSdkFailureCategory
    ) {
        logger.report(
            AdSdkDiagnosticEvent(
                operation = operation,
                category = category
            )
        )
    }

    /**
     * Ties a preloaded rewarded handle to the activity and placement it was created for, so loadAd
     * reuses it only for a matching request.
     */
    private class PlacementSession(
        val activity: Activity,
        val placementId: String,
        val completion: CompletableDeferred<InventoryState>
    ) {
        /**
         * Assigned in initialize right after createRewardedAd returns.
         */
        lateinit var handle: AdHandle
        var canPresent: (() -> Boolean)? = null
        /**
         * Null while the ad is only preloaded; loadAd sets it when it hands the ad to a caller.
         */
        var onEvent: ((RewardedState) -> Unit)? = null
    }
}

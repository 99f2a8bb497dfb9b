/*
 * Runs app-update checks in step with the app's lifecycle, privacy consent and client-trust
 * status. start binds a coroutine scope, restores the persisted last-check time and watches trust
 * status with the enforcement mode. onForeground, onBackground and setPrivacyConsent decide
 * whether checks may run. Every check goes through requestCheck, which launches a single check
 * job, maps its result onto uiStateFlow through reduceResult, records the check time, sends
 * manual-check outcomes on events and schedules the next automatic check. start must come first,
 * because requestCheck and scheduleNext return at once while scope is null.
 */
package com.obnetor.appupdate

import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.datastore.update.AppUpdateStore
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason
import com.obnetor.xfdm.domain.model.update.AppUpdateDecision
import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import app.update.UpdateCheckResult
import release.usecase.DismissOptionalUpdateUseCase
import release.usecase.CheckAppUpdateUseCase

@Singleton
class AppUpdateCoordinator @Inject constructor(
    private val checkAppUpdate: CheckAppUpdateUseCase,
    private val dismissOptionalUpdate: DismissOptionalUpdateUseCase,
    private val contextProvider: AppUpdateChecker,
    private val clientTrustRepository: SyncToggleRepository,
    private val clock: TimeSource,
    private val store: AppUpdateStore,
    private val clientTrustEnforcementPolicy: ClientTrustEnforcementPolicy,
) {
    /**
     * Stays null until start; any later call to start is ignored because this is already set.
     */
    private var scope: CoroutineScope? = null
    /**
     * Only the most recent check job is tracked here. Any request other than Automatic cancels it
     * and replaces it.
     */
    private var checkJob: Job? = null
    private var scheduleJob: Job? = null
    /**
     * Mirrors privacy consent. Together with resumed it must be true before requestCheck or
     * scheduleNext will do anything.
     */
    private var enabled = false
    private var resumed = false
    /**
     * Once set, currentCheckReason picks Automatic instead of ColdStart.
     */
    private var coldStartDone = false
    /**
     * Holds the reason of the last check that finished. The trust collector reads it to step down
     * from an integrity-driven check.
     */
    private var lastReason: AppUpdateCheckReason? = null

    private val uiState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val uiStateFlow: StateFlow<AppUpdateState> = uiState.asStateFlow()

    private val nextCheckAt = MutableStateFlow<Long?>(null)
    val nextCheckAtFlow: StateFlow<Long?> = nextCheckAt.asStateFlow()

    /**
     * With a buffered channel, trySend never suspends the check job. receiveAsFlow hands each
     * event to only one collector.
     */
    private val eventChannel = Channel<ManualCheckResult>(Channel.BUFFERED)
    val events: Flow<ManualCheckResult> = eventChannel.receiveAsFlow()

    fun start(scope: CoroutineScope) {
        if (this.scope != null) return
        this.scope = scope

        scope.launch {
            // A failed load counts as nothing persisted.
            val persisted = runCatching { store.loadLastCheck() }.getOrNull()
            // Only moves the value forward, so it never overwrites a later time that a check has
            // already stored.
            if (persisted != null && persisted > (nextCheckAt.value ?: Long.MIN_VALUE)) {
                nextCheckAt.value = persisted
            }
        }

        scope.launch {
            combine(
                clientTrustRepository.status,
                clientTrustEnforcementPolicy.modeFlow,
            ) { status, mode -> status to mode }.collect { (status, mode) ->
                when {
                    status is ClientTrustState.UpdateRequired ->
                        requestCheck(AppUpdateCheckReason.ClientTrustUpdateRequired)
                    // In Strict mode an integrity check is forced. Otherwise an Automatic check is
                    // requested only when the last finished check, or the one shown as checking,
                    // carried the integrity reason. With neither, nothing is requested.
                    status == ClientTrustState.IntegrityRequired -> {
                        when {
                            mode == ClientTrustEnforcementMode.Strict ->
                                requestCheck(AppUpdateCheckReason.ClientTrustIntegrityRequired)
                            lastReason == AppUpdateCheckReason.ClientTrustIntegrityRequired ->
                                requestCheck(AppUpdateCheckReason.Automatic)
                            (uiState.value as? AppUpdateState.Checking)?.reason ==
                                AppUpdateCheckReason.ClientTrustIntegrityRequired ->
                                requestCheck(AppUpdateCheckReason.Automatic)
                        }
                    }
                }
            }
        }
    }

    fun onForeground() {
        resumed = true
        if (enabled) {
            requestCheck(currentCheckReason())
        }
    }

    /**
     * Cancels only the pending timer. A check that is already running is allowed to finish.
     */
    fun onBackground() {
        resumed = false
        scheduleJob?.cancel()
    }

    /**
     * Granting consent checks at once only while in the foreground. Revoking it cancels both jobs
     * and resets the UI to Idle.
     */
    fun setPrivacyConsent(value: Boolean) {
        enabled = value
        if (value && resumed) {
            requestCheck(currentCheckReason())
        }
        if (!value) {
            checkJob?.cancel()
            scheduleJob?.cancel()
            uiState.value = AppUpdateState.Idle
        }
    }

    private fun requestCheck(reason: AppUpdateCheckReason) {
        val scope = scope ?: return
        if (!enabled || !resumed) return

        // This is set before the check runs, so a failed first check still moves later requests on
        // to Automatic.
        if (reason == AppUpdateCheckReason.ColdStart) {
            coldStartDone = true
        }

        // An Automatic request never interrupts a running check. Any other reason cancels that
        // check and starts a fresh one.
        checkJob?.let { active ->
            if (active.isActive) {
                if (reason == AppUpdateCheckReason.Automatic) return
                active.cancel()
            }
        }
        scheduleJob?.cancel()

        checkJob = scope.launch {
            // The state is captured before it shows Checking, so reduceResult can keep a Required
            // or Blocked result through a failure.
            val previous = uiState.value
            uiState.value = AppUpdateState.Checking(reason)
            val result = try {
                checkAppUpdate.checkAppUpdate(contextProvider.checkForUpdate(reason))
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                UpdateCheckResult.ServiceUnavailable(
                    nextCheckAtEpochSeconds = clock.nowMillis() + 60,
                )
            }
            // The time is recorded after every finished check, including failures. Errors from
            // saving it are ignored.
            val persistedAt = clock.nowMillis()
            nextCheckAt.value = persistedAt
            runCatching { store.saveLastCheck(persistedAt) }
            uiState.value = reduceResult(result, previous)
            lastReason = reason

            // Only manual checks send events: None sends up-to-date and Optional sends
            // optional-available. Other decisions and non-Available results send nothing.
            if (reason == AppUpdateCheckReason.Manual) {
                when (
                    val decision = (result as? UpdateCheckResult.Available)?.update?.decision
                ) {
                    AppUpdateDecision.None -> eventChannel.trySend(ManualCheckResult.ManualCheckUpToDate.INSTANCE)
                    AppUpdateDecision.Optional ->
                        eventChannel.trySend(ManualCheckResult.ManualCheckOptionalAvailable.INSTANCE)
                    else -> Unit
                }
            }
            // The result's own next time drives the timer, including the fallback built in the
            // catch above.
            scheduleNext(result.nextCheckAtEpochSeconds)
        }
    }

    /**
     * A ServiceUnavailable result never replaces a shown Required or Blocked state, so a failed
     * check cannot hide a mandatory update. SuppressedOptional is shown as UpToDate.
     */
    private fun reduceResult(
        result: UpdateCheckResult,
        previousState: AppUpdateState,
    ): AppUpdateState = when (result) {
        is UpdateCheckResult.Available -> when (result.update.decision) {
            AppUpdateDecision.None -> AppUpdateState.UpToDate(result.nextCheckAtEpochSeconds)
            AppUpdateDecision.Optional -> AppUpdateState.OptionalAvailable(result.update)
            AppUpdateDecision.Required -> AppUpdateState.Required(result.update)
            AppUpdateDecision.Blocked -> AppUpdateState.Blocked(result.update)
        }
        is UpdateCheckResult.SuppressedOptional ->
            AppUpdateState.UpToDate(result.nextCheckAtEpochSeconds)
        is UpdateCheckResult.ServiceUnavailable ->
            when (previousState) {
                is AppUpdateState.Required -> previousState
                is AppUpdateState.Blocked -> previousState
                else -> AppUpdateState.ServiceUnavailable(
                    result.nextCheckAtEpochSeconds,
                    result.failure,
                )
            }
    }

    /**
     * Acts only while an optional update with a release id is shown. The state becomes Idle only
     * after the dismissal succeeds, and a failure leaves the prompt in place.
     */
    fun dismissOptional() {
        val optional = uiState.value as? AppUpdateState.OptionalAvailable ?: return
        val release = optional.update.release ?: return
        val releaseId = release.releaseId ?: return
        val scope = scope ?: return
        scope.launch {
            try {
                dismissOptionalUpdate.dismissOptionalUpdate(releaseId)
                uiState.value = AppUpdateState.Idle
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                // Dismissal failures are ignored.
            }
        }
    }

    /**
     * This runs as a Manual check, so it cancels any running check and emits a manual event. It
     * still needs the app to be resumed.
     */
    fun recheckIfEnabled() {
        if (enabled) {
            requestCheck(AppUpdateCheckReason.Manual)
        }
    }

    /**
     * The reason is chosen in priority order: UpdateRequired first, then IntegrityRequired (the
     * integrity reason only in strict mode), then ColdStart until one has been requested, then
     * Automatic.
     */
    private fun currentCheckReason(): AppUpdateCheckReason = when {
        clientTrustRepository.status.value is ClientTrustState.UpdateRequired ->
            AppUpdateCheckReason.ClientTrustUpdateRequired
        clientTrustRepository.status.value == ClientTrustState.IntegrityRequired -> {
            when {
                clientTrustEnforcementPolicy.isStrictMode() ->
                    AppUpdateCheckReason.ClientTrustIntegrityRequired
                coldStartDone -> AppUpdateCheckReason.Automatic
                else -> AppUpdateCheckReason.ColdStart
            }
        }
        coldStartDone -> AppUpdateCheckReason.Automatic
        else -> AppUpdateCheckReason.ColdStart
    }

    private fun scheduleNext(nextCheckAtEpochSeconds: Long) {
        val scope = scope ?: return
        // No timer runs while stopped or disabled. onForeground requests a fresh check instead.
        if (!resumed || !enabled) return
        scheduleJob?.cancel()
        scheduleJob = scope.launch {
            // The gap is clamped to at least 1 before it is multiplied, so a target already
            // reached gives 1 × 1000 = 1000 ms, never zero or a negative delay.
            val delayMillis =
                (nextCheckAtEpochSeconds - clock.nowMillis()).coerceAtLeast(1L) * 1_000L
            delay(delayMillis)
            // The timer's request passes through the same enabled and resumed gates, and it
            // replaces nothing if a check is already running.
            requestCheck(AppUpdateCheckReason.Automatic)
        }
    }

    companion object
}

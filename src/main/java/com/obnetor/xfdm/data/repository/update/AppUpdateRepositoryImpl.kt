/*
 * Checks for an app update through a remote source and keeps the raw response in a store with an
 * expiry time, serving that cache until it expires. Failed remote checks record an exponential
 * backoff in the store, and no network call is made until that backoff passes. A mutex runs one
 * check at a time, and a generation counter lets callers that were waiting for it reuse the check
 * that just finished. Remote models are validated against the device SDK and installed version
 * code, then mapped to domain types, and optional updates can be suppressed when their release id
 * matches a stored one.
 */
package com.obnetor.xfdm.data.repository.update

import com.obnetor.xfdm.core.datastore.update.AppUpdateStore
import com.obnetor.xfdm.core.datastore.update.AppUpdateThrottle
import com.obnetor.xfdm.core.datastore.update.StoredAppUpdateCache
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.supabase.update.AppUpdateRemoteRejectedException
import com.obnetor.xfdm.data.supabase.update.AppUpdateRemoteRejection
import com.obnetor.xfdm.data.supabase.update.AppUpdateRemoteRelease
import com.obnetor.xfdm.data.supabase.update.AppUpdateRemoteRequest
import com.obnetor.xfdm.data.supabase.update.AppUpdateRemoteResponse
import com.obnetor.xfdm.data.supabase.update.AppUpdateResponseParser
import com.obnetor.xfdm.data.supabase.update.RemoteAppUpdateDecision
import com.obnetor.xfdm.data.supabase.update.RemoteAppUpdateRecoveryAction
import com.obnetor.xfdm.data.supabase.update.RemoteAppUpdateRequiredBy
import com.obnetor.xfdm.data.supabase.update.UpdateRemoteSource
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckFailure
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason
import com.obnetor.xfdm.domain.model.update.AppUpdateDecision
import com.obnetor.xfdm.domain.model.update.AppUpdateRecoveryAction
import com.obnetor.xfdm.domain.model.update.AppUpdateRequiredBy
import com.obnetor.xfdm.domain.repository.AppUpdateRepository
import app.update.AppUpdate
import app.update.AppUpdateCheckContext
import app.update.AppUpdatePatch
import app.update.AppUpdateRelease
import app.update.UpdateCheckResult
import app.network.ExceptionClassifier

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Held as a singleton so that every caller shares one mutex, one generation counter and one cached
 * result.
 */
@Singleton
internal class AppUpdateRepositoryImpl @Inject constructor(
    private val remote: UpdateRemoteSource,
    private val store: AppUpdateStore,
    private val parser: AppUpdateResponseParser,
    private val clock: Clock2,
    private val problemReporter: ProblemReporter,
) : AppUpdateRepository {
    /**
     * Serializes checkForUpdate so that remote calls and store writes from two checks never
     * interleave.
     */
    private val mutex = Mutex()
    /**
     * Counts completed checks. It is incremented only under the mutex and only after cachedResult
     * is assigned, so a changed value means cachedResult is non-null.
     */
    private val generation = AtomicLong(0L)

    /**
     * Written only under the mutex and read only after generation has changed, which
     * requireNotNull in checkForUpdate depends on.
     */
    @Volatile
    private var cachedResult: UpdateCheckResult? = null

    /**
     * Only writes the id to the store. Any effect on later checks comes through what present reads
     * back from the store.
     */
    override suspend fun dismissRelease(releaseId: String) {
        store.saveVersionSkip(releaseId)
    }

    override suspend fun checkForUpdate(context: AppUpdateCheckContext): UpdateCheckResult {
        // The generation is read before the lock is acquired. For example, callers A and B both
        // read 0, A runs and bumps it to 1, then B takes the lock, sees 1 != 0 and returns A's
        // result without a second remote call.
        val startGeneration = generation.get()
        return mutex.withLock {
            // A check that completed while this caller waited for the lock is reused, unless this
            // caller's reason bypasses the cache.
            if (!context.reason.bypassesCache && generation.get() != startGeneration) {
                return@withLock requireNotNull(cachedResult)
            }
            val result = performCheck(context)
            cachedResult = result
            // This must follow the assignment above. If performCheck throws (cancellation),
            // neither step runs, so a waiting caller performs its own check instead of reading a
            // stale or null result.
            generation.incrementAndGet()
            result
        }
    }

    /**
     * Reasons that bypass the cache skip both the cache and the throttle and always go to the
     * remote source.
     */
    private suspend fun performCheck(context: AppUpdateCheckContext): UpdateCheckResult {
        val now = clock.currentTimeSeconds()
        if (!context.reason.bypassesCache) {
            readValidCache(now, context)?.let { return present(it, fromCache = true, context = context) }

            // An unreadable throttle counts as no throttle, so the check proceeds to the network.
            val throttle = try {
                store.loadThrottle()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                AppUpdateThrottle(0, 0L)
            }
            // While backoff is active, the result carries the stored retry time but no failure
            // detail, and the remote source is not called.
            if (throttle.retryAtEpochSeconds > now) {
                return UpdateCheckResult.ServiceUnavailable(throttle.retryAtEpochSeconds)
            }
        }

        try {
            // validateRelease throws IllegalArgumentException before anything is stored, so a
            // rejected release is never cached and instead reaches the Throwable branch below as a
            // failure.
            val response = remote.checkUpdate(
                AppUpdateRemoteRequest(
                    installationId = context.installationId,
                    currentVersionCode = context.currentVersionCode,
                    sdkInt = context.sdkInt,
                    channel = context.channel,
                    recoveryReason = context.integrityHint,
                    applicationId = context.applicationId,
                ),
            ).also { validateRelease(it, context) }

            // The cache is saved before the throttle is cleared. If saving throws, the Throwable
            // branch counts it as a failure and the backoff is kept and extended.
            store.saveUpdateInfo(
                StoredAppUpdateCache(
                    rawResponse = response.rawJson,
                    validUntilEpochSeconds = response.validUntilEpochSeconds,
                ),
            )
            store.clearThrottle()
            return present(response, fromCache = false, context = context)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: AppUpdateRemoteRejectedException) {
            // A server rejection is always reported as an error tagged with the rejection name,
            // whatever the check reason.
            problemReporter.report(
                AppProblem(
                    feature = ProblemFeature.Update,
                    operation = ProblemOperation.CheckUpdate,
                    code = ProblemCode.InvalidContract,
                    severity = ProblemSeverity.Error,
                    recovery = ProblemRecovery.TerminalFailure,
                    context = ProblemContext.of(ProblemContextKey.ErrorCode to cause.rejection.name),
                ),
                cause,
            )

            val retryAt = recordFailure(now)
            return UpdateCheckResult.ServiceUnavailable(
                nextCheckAtEpochSeconds = retryAt,
                failure = when (cause.rejection) {
                    AppUpdateRemoteRejection.InvalidInstallationId ->
                        AppUpdateCheckFailure.InvalidInstallationId
                    AppUpdateRemoteRejection.InvalidClientRequest ->
                        AppUpdateCheckFailure.InvalidClientRequest
                },
            )
        } catch (cause: Throwable) {
            // Network errors only leave a breadcrumb. Other errors on Automatic checks are neither
            // reported nor breadcrumbed, and only other reasons report a problem.
            if (ExceptionClassifier.isNetworkError(cause)) {
                problemReporter.addBreadcrumb(
                    ProblemBreadcrumb(
                        feature = ProblemFeature.Update,
                        operation = ProblemOperation.CheckUpdate,
                        state = "expected_network",
                        context = ProblemContext.of(
                            ProblemContextKey.RecoveryPath to context.reason.name,
                            ProblemContextKey.ErrorType to cause.javaClass.simpleName,
                        ),
                    ),
                )
            } else if (context.reason != AppUpdateCheckReason.Automatic) {
                // The two client-trust reasons are reported as errors, and every other
                // non-automatic reason is reported as a warning.
                val manualCheckFailure = context.reason != AppUpdateCheckReason.ClientTrustIntegrityRequired &&
                    context.reason != AppUpdateCheckReason.ClientTrustUpdateRequired
                problemReporter.report(
                    AppProblem(
                        feature = ProblemFeature.Update,
                        operation = ProblemOperation.CheckUpdate,
                        code = ProblemCode.UnexpectedException,
                        severity = if (manualCheckFailure) {
                            ProblemSeverity.Warning
                        } else {
                            ProblemSeverity.Error
                        },
                        recovery = ProblemRecovery.TerminalFailure,
                        context = ProblemContext.of(
                            ProblemContextKey.RecoveryPath to context.reason.name,
                        ),
                    ),
                    cause,
                )
            }

            // Unlike the rejection path, this result carries only the retry time and no failure
            // detail.
            return UpdateCheckResult.ServiceUnavailable(recordFailure(now))
        }
    }

    /**
     * Maps the response to the domain model and decides between SuppressedOptional and Available.
     * The response's expiry is passed through in both cases.
     */
    private suspend fun present(
        response: AppUpdateRemoteResponse,
        fromCache: Boolean,
        context: AppUpdateCheckContext,
    ): UpdateCheckResult {
        val update = response.toDomainCheckResult()
        val releaseId = update.release?.releaseId
        if (
            context.reason.suppressesDismissedOptional &&
            update.decision == AppUpdateDecision.Optional &&
            releaseId != null
        ) {
            // If the store cannot be read, the value becomes null, so the optional update is shown
            // rather than suppressed.
            val dismissedReleaseId = try {
                store.loadPendingUpdate()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                null
            }
            // Suppression needs an exact match between the stored value and the release id. A new
            // release id makes the update appear again.
            if (dismissedReleaseId == releaseId) {
                return UpdateCheckResult.SuppressedOptional(releaseId, response.validUntilEpochSeconds)
            }
        }
        return UpdateCheckResult.Available(update, fromCache, response.validUntilEpochSeconds)
    }

    /**
     * Returns null on any store error, expired entry, parse error or failed validation, and
     * performCheck then falls through to the throttle check and the network.
     */
    private suspend fun readValidCache(
        now: Long,
        context: AppUpdateCheckContext,
    ): AppUpdateRemoteResponse? {
        val cache = try {
            store.loadUpdateState()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            null
        } ?: return null
        // Expiry is exclusive. With validUntil 1000, the entry is used at now 999 and discarded at
        // now 1000.
        if (cache.validUntilEpochSeconds <= now) return null
        return try {
            // Because the guard above ensures now < validUntil, minOf passes now, for example 990
            // when validUntil is 1000. The copy then restores the stored expiry onto the parsed
            // response.
            parser.parse(
                cache.rawResponse,
                minOf(now, cache.validUntilEpochSeconds - 1),
            ).copy(validUntilEpochSeconds = cache.validUntilEpochSeconds).also {
                // Validation runs again on every cache read, so a cached release that no longer
                // fits the installed version or SDK becomes a cache miss.
                validateRelease(it, context)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            null
        }
    }

    /**
     * Reads the failure count, adds one, stores the new count and retry time, and returns the
     * absolute retry time in epoch seconds.
     */
    private suspend fun recordFailure(now: Long): Long {
        val current = try {
            store.loadThrottle()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            AppUpdateThrottle(0, 0L)
        }
        // Exponential backoff starting at one minute, capped at one hour.
        val failures = (current.consecutiveFailures + 1).coerceAtMost(7)
        // Delays run 60, 120, 240, 480, 960 and 1920 seconds. The seventh failure gives 60 shl 6 =
        // 3840, which is capped to 3600, and every later failure stays at 3600.
        val delay = (60L shl (failures - 1).coerceAtMost(6)).coerceAtMost(3_600L)
        // Example: a third failure at now 5000 gives 5000 + 240 = 5240.
        val retryAt = now + delay
        try {
            store.saveThrottle(AppUpdateThrottle(failures, retryAt))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // The retry time is still returned when it cannot be stored.
        }
        return retryAt
    }

    /**
     * Each enum is translated through a when used as an expression. That when must stay
     * exhaustive, so a new remote constant needs a matching branch here before this compiles.
     */
    private fun AppUpdateRemoteResponse.toDomainCheckResult(): AppUpdate = AppUpdate(
        decision = when (decision) {
            RemoteAppUpdateDecision.None -> AppUpdateDecision.None
            RemoteAppUpdateDecision.Optional -> AppUpdateDecision.Optional
            RemoteAppUpdateDecision.Required -> AppUpdateDecision.Required
            RemoteAppUpdateDecision.Blocked -> AppUpdateDecision.Blocked
        },
        reasonCode = reasonCode,
        minimumVersionCode = minimumVersionCode,
        requiredBy = when (requiredBy) {
            null -> null
            RemoteAppUpdateRequiredBy.Deployment -> AppUpdateRequiredBy.Deployment
            RemoteAppUpdateRequiredBy.Capability -> AppUpdateRequiredBy.Capability
            RemoteAppUpdateRequiredBy.DeploymentAndCapability ->
                AppUpdateRequiredBy.DeploymentAndCapability
            RemoteAppUpdateRequiredBy.Integrity -> AppUpdateRequiredBy.Integrity
        },
        recoveryAvailable = recoveryAvailable,
        recoveryAction = when (recoveryAction) {
            null -> null
            RemoteAppUpdateRecoveryAction.Update -> AppUpdateRecoveryAction.Update
            RemoteAppUpdateRecoveryAction.ReinstallOfficial ->
                AppUpdateRecoveryAction.ReinstallOfficial
            RemoteAppUpdateRecoveryAction.ContactSupport -> AppUpdateRecoveryAction.ContactSupport
        },
        release = release?.toDomainRelease(),
    )

    /**
     * Copies release fields one to one. A missing patch stays null and a present patch becomes a
     * domain AppUpdatePatch.
     */
    private fun AppUpdateRemoteRelease.toDomainRelease(): AppUpdateRelease = AppUpdateRelease(
        releaseId = releaseId,
        channel = channel,
        versionCode = versionCode,
        versionName = versionName,
        minimumSdk = minimumSdk,
        apkUrl = apkUrl,
        apkSha256 = apkSha256,
        apkSizeBytes = apkSizeBytes,
        releaseNotes = releaseNotes,
        updateMessage = updateMessage,
        patch = patch?.let {
            AppUpdatePatch(
                patchUrl = it.patchUrl,
                patchSha256 = it.patchSha256,
                patchSizeBytes = it.patchSizeBytes,
                algorithm = it.algorithm,
            )
        },
    )

    /**
     * A response with no release always passes. A failed require throws IllegalArgumentException,
     * which performCheck treats as a check failure and readValidCache treats as a cache miss.
     */
    private fun validateRelease(
        response: AppUpdateRemoteResponse,
        context: AppUpdateCheckContext,
    ) {
        val selectedRelease = response.release ?: return
        val minimumSdk = selectedRelease.minimumSdk
        // A null minimumSdk accepts any device. Otherwise the release is accepted only when its
        // minimumSdk is at or below the device's sdkInt, for example 26 on sdkInt 34.
        require(minimumSdk == null || minimumSdk <= context.sdkInt) {
            "Server selected an SDK-incompatible release"
        }
        // With an installed version code of 42, a release at 42 passes only for
        // ClientTrustIntegrityRequired. Every other reason needs 43 or higher.
        if (context.reason == AppUpdateCheckReason.ClientTrustIntegrityRequired) {
            require(selectedRelease.versionCode >= context.currentVersionCode) {
                "Integrity recovery release must not downgrade"
            }
        } else {
            require(selectedRelease.versionCode > context.currentVersionCode) {
                "Update release must be newer than the installed app"
            }
        }
    }
}

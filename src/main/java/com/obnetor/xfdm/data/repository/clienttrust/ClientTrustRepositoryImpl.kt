/*
 * Keeps a client trust session for the signed-in user and publishes its state through a StateFlow.
 * On first use it restores a session saved in ClientTrustStore, but only if the saved app id,
 * version code, channel, key id and user id still match. establishSession either republishes the
 * held session or runs a challenge, a local proof and an exchange against the remote repository,
 * with bounded retries. It then maps the outcome to a ClientTrustState, saving or clearing the
 * session along the way. Two mutexes serialize initialization and establishment, and a generation
 * counter lets callers queued behind a finished establishment return its result instead of
 * repeating it.
 */
package com.obnetor.xfdm.data.repository.clienttrust

import app.clienttrust.ClientTrustSession
import app.clienttrust.ClientTrustState
import app.clienttrust.SessionToken
import com.obnetor.xfdm.core.datastore.clienttrust.ClientTrustStore
import com.obnetor.xfdm.core.datastore.clienttrust.StoredClientTrustSession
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
import com.obnetor.xfdm.core.security.ClientTrustClientInfo
import com.obnetor.xfdm.core.security.ClientTrustProofFailure
import com.obnetor.xfdm.core.security.ClientTrustProofRequest
import com.obnetor.xfdm.core.security.ClientTrustProofResult
import com.obnetor.xfdm.core.security.ClientTrustSourceCorroboration
import com.obnetor.xfdm.core.security.SecurityChecker
import com.obnetor.xfdm.core.security.SecurityProvider
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustExchangeRequest
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustFailureReason
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustRemoteSession
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustRepository
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustRequestMetadata
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustResult
import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ClientTrustRepositoryImpl @Inject constructor(
    private val remote: ClientTrustRepository,
    private val store: ClientTrustStore,
    private val proofClient: SecurityChecker,
    private val clientInfoProvider: SecurityProvider,
    private val clock: ClockSource,
    private val problemReporter: ProblemReporter,
) : SyncToggleRepository {

    /**
     * Set only at the end of ensureInitialized, under initMutex. It is volatile so the unlocked
     * fast check in another thread sees the write.
     */
    @Volatile private var initialized = false
    /**
     * After initialization, this is read and changed only inside establishMutex, by
     * establishSession and the helpers it calls.
     */
    private var session: ClientTrustSession? = null
    /**
     * The user the held session belongs to. Each establishment compares it with the current auth
     * user and drops the session if they differ.
     */
    private var currentUserId: String? = null

    /**
     * Starts as NotEstablished. Initialization changes it only when a stored session is restored,
     * to Ready.
     */
    private val _status = MutableStateFlow<ClientTrustState>(ClientTrustState.NotEstablished)
    override val status: StateFlow<ClientTrustState> = _status.asStateFlow()

    private val initMutex = Mutex()
    private val establishMutex = Mutex()
    /**
     * Counts completed establishments. It is incremented only after applyResult returns, not on
     * the early Unavailable return, the Ready fast path or cancellation.
     */
    private val generation = AtomicLong(0)

    /**
     * Runs initialization once, then under establishMutex either reuses the held session or
     * performs a full establishment. The resulting state is both published and returned.
     */
    override suspend fun establishSession(force: Boolean): ClientTrustState {
        ensureInitialized()
        // Read before waiting for the lock. Example: callers A and B both read 0, and A finishes
        // an establishment and bumps the counter to 1. B then gets the lock, sees 1 != 0 and
        // returns A's status without going to the server.
        val startGeneration = generation.get()
        return establishMutex.withLock {
            // The value returned by remote.currentAuthUserId() is used as the current user id. If that
            // call fails, the status becomes Unavailable but the held session is left untouched.
            val userId = runCatchingCancellable { remote.currentAuthUserId() }.getOrElse {
                _status.value = ClientTrustState.Unavailable()
                return@withLock _status.value
            }
            // A session held for a different user is dropped and establishment goes ahead, even if
            // the generation moved meanwhile.
            if (session != null && currentUserId != userId) {
                clearSession()
            } else if (generation.get() != startGeneration) {
                // Another caller already finished an establishment while this one waited for the lock.
                return@withLock _status.value
            }
            val now = clock.currentEpochSeconds()
            val current = session
            // Fast path: unless force is set, a held session for which isRefreshDue(now, 300)
            // returns true is republished as Ready. This makes no remote call and leaves the
            // generation unchanged.
            if (!force && current != null && current.isRefreshDue(now, CLIENT_TRUST_REFRESH_BEFORE_SECONDS)) {
                val ready = ClientTrustState.Ready(current)
                _status.value = ready
                return@withLock ready
            }
            // Refreshing is visible to status collectors for the whole duration of the remote
            // round trips.
            _status.value = ClientTrustState.Refreshing
            try {
                val outcome = establishWithBoundedRetries()
                logFailure(outcome)
                // The counter is bumped only after applyResult has stored the session and status,
                // so a queued caller reading the new generation also sees the new status.
                applyResult(outcome).also {
                    generation.incrementAndGet()
                }
            } catch (e: CancellationException) {
                // Leave the published status consistent with the session still held in memory.
                _status.value = session?.let { ClientTrustState.Ready(it) } ?: ClientTrustState.NotEstablished
                // Rethrown after the reset so cancellation still reaches the caller. Status never
                // stays stuck at Refreshing.
                throw e
            }
        }
    }

    /**
     * Double-checked: the volatile flag skips the mutex once set, and the second check stops a
     * caller that waited on the lock from running initialization again.
     */
    private suspend fun ensureInitialized() {
        if (initialized) return
        initMutex.withLock {
            if (initialized) return
            // Each lookup here turns a failure into null or a failed Result instead of throwing,
            // so initialization always completes.
            val stored = runCatchingCancellable { store.loadSession() }.getOrNull()
            val info = runCatching { clientInfoProvider.get() }.getOrNull()
            val proofName = runCatching { proofClient.name }.getOrNull()
            val userIdResult = runCatchingCancellable { remote.currentAuthUserId() }
            // Restores only when the stored data, client info, proof key name and auth user id are
            // all available and everything matches. A token that SessionToken.of rejects also
            // yields null here.
            val restored = if (stored != null && info != null && proofName != null && userIdResult.isSuccess &&
                matchesStoredSession(stored, info, proofName, userIdResult.getOrNull())
            ) {
                storedToSession(stored)
            } else {
                null
            }
            session = restored
            // Only reached with a non-null stored value when restored is non-null, so the id
            // always comes from the same record as the session.
            currentUserId = restored?.let { stored?.userId }
            // The store is cleared only on a definite mismatch. If any lookup failed, the saved
            // record is kept for a later start. A user mismatch needs the auth lookup to succeed,
            // while a client mismatch does not.
            val identityMismatch = stored != null && info != null && proofName != null && userIdResult.isSuccess &&
                !matchesStoredSession(stored, info, proofName, userIdResult.getOrNull())
            val clientMismatch = stored != null && info != null && proofName != null &&
                !matchesClientInfo(stored, info, proofName)
            if (identityMismatch || clientMismatch) {
                runCatchingCancellable { store.clearSession() }
            }
            session?.let {
                _status.value = ClientTrustState.Ready(it)
            }
            // Set even when nothing was restored, so initialization and its lookups run at most
            // once per instance.
            initialized = true
        }
    }

    /**
     * Memory is cleared first. A failure to clear the store is ignored, so the in-memory state is
     * dropped regardless.
     */
    private suspend fun clearSession() {
        session = null
        currentUserId = null
        runCatchingCancellable { store.clearSession() }
    }

    /**
     * Internal result of one establishment attempt. Success carries the client details that are
     * saved alongside the token.
     */
    private sealed interface EstablishOutcome {
        data class Success(
            val session: ClientTrustRemoteSession,
            val appId: String,
            val versionCode: Int,
            val channel: String,
            val keyId: String,
        ) : EstablishOutcome
        data object AuthIdentityChanged : EstablishOutcome
        data object LocalVerificationUnavailable : EstablishOutcome
        data class Failure(val reason: ClientTrustFailureReason) : EstablishOutcome
    }

    /**
     * A single pass: build request metadata, request a challenge, prove it locally, exchange the
     * proof, then confirm the auth user did not change. The first failing step decides the
     * outcome.
     */
    private suspend fun establishOnce(): EstablishOutcome {
        val info = runCatching { clientInfoProvider.get() }.getOrNull()
            ?: return EstablishOutcome.Failure(ClientTrustFailureReason.InvalidRequestReason)
        // The installation id comes from the store. If it cannot be read, the result is
        // ServiceUnavailable rather than InvalidRequest.
        val installationId = runCatchingCancellable { store.loadClientTrust() }.getOrNull()
            ?: return EstablishOutcome.Failure(ClientTrustFailureReason.ServiceUnavailableReason)
        val keyId = runCatching { proofClient.name }.getOrNull()
            ?: return EstablishOutcome.Failure(ClientTrustFailureReason.IntegrityRequiredReason)
        val metadata = runCatching {
            ClientTrustRequestMetadata(
                installationId = installationId,
                keyId = keyId,
                versionCode = info.versionCode,
                channel = info.channel,
                sdkInt = info.sdkInt,
            )
        }.getOrNull() ?: return EstablishOutcome.Failure(ClientTrustFailureReason.InvalidRequestReason)
        // Thrown exceptions are folded into ServiceUnavailable, the same reason used when the
        // exchange call throws.
        val submitted = runCatchingCancellable { remote.requestChallenge(metadata) }
            .getOrElse { ClientTrustResult.Failure(ClientTrustFailureReason.ServiceUnavailableReason) }
        val challenge = when (submitted) {
            is ClientTrustResult.Failure -> return EstablishOutcome.Failure(submitted.reason)
            is ClientTrustResult.Success -> submitted.value
        }
        val now = clock.currentEpochSeconds()
        // Example: a challenge expiring at 1000 checked at now = 1000 is rejected, because
        // equality already counts as expired.
        if (challenge.expiresAtEpochSeconds <= now) return EstablishOutcome.Failure(ClientTrustFailureReason.ServiceUnavailableReason)
        // If verify throws, the result is LocalVerificationUnavailable rather than an integrity
        // failure.
        val verification = runCatchingCancellable {
            proofClient.verify(
                ClientTrustProofRequest(challenge.value, metadata.installationId, info.packageName, info.versionCode, info.channel, now),
            )
        }.getOrNull() ?: return EstablishOutcome.LocalVerificationUnavailable
        val evidence = when (verification) {
            is ClientTrustProofResult.ProofFailed -> return when (verification.reason) {
                // These two proof failures mean local verification could not run. Every other
                // proof failure is treated as integrity required.
                ClientTrustProofFailure.SourceUnavailable,
                ClientTrustProofFailure.CertificateUnavailable,
                -> EstablishOutcome.LocalVerificationUnavailable
                else -> EstablishOutcome.Failure(ClientTrustFailureReason.IntegrityRequiredReason)
            }
            is ClientTrustProofResult.ProofSucceeded -> verification.value
        }
        // The evidence must be signed with the same key id that was sent in the metadata.
        if (evidence.keyId != metadata.keyId) return EstablishOutcome.Failure(ClientTrustFailureReason.IntegrityRequiredReason)
        // Content-based corroboration is not rejected; it only leaves a breadcrumb.
        if (evidence.sourceCorroboration == ClientTrustSourceCorroboration.Content) {
            problemReporter.addBreadcrumb(
                ProblemBreadcrumb(
                    ProblemFeature.ClientTrust,
                    ProblemOperation.CreateSession,
                    "source_corroborated_by_content",
                    ProblemContext.of(ProblemContextKey.SourceMode to "content"),
                )
            )
        }
        val updated = runCatchingCancellable {
            remote.exchange(
                ClientTrustExchangeRequest(metadata, challenge.value, evidence.proof.value, evidence.timestampEpochSeconds),
            )
        }.getOrElse { ClientTrustResult.Failure(ClientTrustFailureReason.ServiceUnavailableReason) }
        val exchanged = when (updated) {
            is ClientTrustResult.Failure -> return EstablishOutcome.Failure(updated.reason)
            is ClientTrustResult.Success -> updated.value
        }
        // The auth user is read again after the exchange, because it can change during the remote
        // calls.
        val userId = runCatchingCancellable { remote.currentAuthUserId() }
            .getOrElse { return EstablishOutcome.Failure(ClientTrustFailureReason.ServiceUnavailableReason) }
        // The held session is dropped right away, so a retry starts without it.
        if (exchanged.userId != userId) {
            clearSession()
            return EstablishOutcome.AuthIdentityChanged
        }
        return EstablishOutcome.Success(exchanged, info.packageName, info.versionCode, info.channel, metadata.keyId)
    }

    /**
     * Allows at most 3 attempts, with one retry after an auth identity change and one retry after
     * Unauthorized. Example: Unauthorized refreshes auth and retries, then AuthIdentityChanged
     * retries again. A third AuthIdentityChanged becomes ServiceUnavailable, and a second
     * Unauthorized is returned as is.
     */
    private suspend fun establishWithBoundedRetries(): EstablishOutcome {
        var authIdentityRetries = 0
        var unauthorizedRetries = 0
        repeat(CLIENT_TRUST_MAX_ATTEMPTS) {
            val outcome = establishOnce()
            when (outcome) {
                is EstablishOutcome.AuthIdentityChanged -> {
                    if (authIdentityRetries >= 1) return EstablishOutcome.Failure(ClientTrustFailureReason.ServiceUnavailableReason)
                    authIdentityRetries += 1
                }
                is EstablishOutcome.Failure -> {
                    if (outcome.reason is ClientTrustFailureReason.UnauthorizedReason && unauthorizedRetries < 1) {
                        unauthorizedRetries += 1
                        // The result of the refresh is ignored; the next attempt shows whether it
                        // worked.
                        runCatchingCancellable { remote.refreshAuthentication() }
                    } else {
                        return outcome
                    }
                }
                is EstablishOutcome.Success,
                EstablishOutcome.LocalVerificationUnavailable,
                -> return outcome
            }
        }
        // Returned if the loop ends without an earlier return.
        return EstablishOutcome.Failure(ClientTrustFailureReason.ServiceUnavailableReason)
    }

    /**
     * Turns the outcome into a state, publishes it, and updates the held and saved session on
     * success.
     */
    private suspend fun applyResult(outcome: EstablishOutcome): ClientTrustState {
        val state = when (outcome) {
            is EstablishOutcome.Success -> {
                // A converted remote session is kept only if isRefreshDue(now) with its default
                // margin returns true. Otherwise the result is Unavailable and the previous
                // session stays.
                val established = remoteToSession(outcome.session)
                    ?.takeIf { it.isRefreshDue(clock.currentEpochSeconds()) }
                if (established == null) {
                    ClientTrustState.Unavailable()
                } else {
                    session = established
                    // A failed save is ignored. The session is still held and reported as Ready
                    // for this process.
                    runCatchingCancellable {
                        store.saveClientTrust(
                            StoredClientTrustSession(
                                established.token.token,
                                established.expiresAtEpochSeconds,
                                outcome.appId,
                                outcome.versionCode,
                                outcome.channel,
                                outcome.keyId,
                                outcome.session.userId,
                            ),
                        )
                    }
                    currentUserId = outcome.session.userId
                    ClientTrustState.Ready(established)
                }
            }
            EstablishOutcome.AuthIdentityChanged -> ClientTrustState.Unavailable()
            EstablishOutcome.LocalVerificationUnavailable -> ClientTrustState.VerificationUnavailable
            is EstablishOutcome.Failure -> when (val reason = outcome.reason) {
                is ClientTrustFailureReason.RateLimitedReason -> ClientTrustState.Unavailable(reason.retryAfterSeconds ?: 0)
                // Integrity and update failures drop the held session. Rate limiting keeps it and
                // reports retryAfterSeconds, with null becoming 0. The remaining reasons give
                // Unavailable and also keep it.
                ClientTrustFailureReason.IntegrityRequiredReason -> { clearSession(); ClientTrustState.IntegrityRequired }
                is ClientTrustFailureReason.UpdateRequiredReason -> { clearSession(); ClientTrustState.UpdateRequired(reason.minimumVersionCode) }
                is ClientTrustFailureReason.InvalidRequestReason,
                ClientTrustFailureReason.UnauthorizedReason,
                ClientTrustFailureReason.ServiceUnavailableReason,
                -> ClientTrustState.Unavailable()
            }
        }
        // The status is always published, even when the outcome leaves the session unchanged.
        _status.value = state
        return state
    }

    /**
     * Reports or records outcomes that merit attention. Success, local verification
     * unavailability, rate limiting, update required and integrity required produce nothing here.
     */
    private fun logFailure(outcome: EstablishOutcome) {
        when (outcome) {
            EstablishOutcome.AuthIdentityChanged -> {
                problemReporter.report(
                    AppProblem(
                        ProblemFeature.ClientTrust,
                        ProblemOperation.RefreshSession,
                        ProblemCode.StateInconsistent,
                        ProblemSeverity.Error,
                        ProblemRecovery.TerminalFailure,
                        ProblemContext.of(ProblemContextKey.Attempt to 3),
                    )
                )
            }
            EstablishOutcome.LocalVerificationUnavailable,
            is EstablishOutcome.Success,
            -> Unit
            is EstablishOutcome.Failure -> when (val reason = outcome.reason) {
                is ClientTrustFailureReason.ServiceUnavailableReason ->
                    problemReporter.addBreadcrumb(
                        ProblemBreadcrumb(
                            ProblemFeature.ClientTrust,
                            ProblemOperation.RefreshSession,
                            "expected_network",
                            ProblemContext.of(
                                ProblemContextKey.Attempt to 3,
                                ProblemContextKey.ErrorCode to reason.javaClass.simpleName,
                            ),
                        )
                    )
                // An invalid request is reported as a contract problem under CreateSession, not
                // RefreshSession.
                ClientTrustFailureReason.InvalidRequestReason ->
                    problemReporter.report(
                        AppProblem(
                            ProblemFeature.ClientTrust,
                            ProblemOperation.CreateSession,
                            ProblemCode.InvalidContract,
                            ProblemSeverity.Error,
                            ProblemRecovery.TerminalFailure,
                            ProblemContext.of(ProblemContextKey.ErrorCode to "invalid_request"),
                        )
                    )
                // Reached when Unauthorized comes back after its single auth refresh was already
                // used.
                ClientTrustFailureReason.UnauthorizedReason ->
                    problemReporter.report(
                        AppProblem(
                            ProblemFeature.ClientTrust,
                            ProblemOperation.RefreshSession,
                            ProblemCode.RetryExhausted,
                            ProblemSeverity.Error,
                            ProblemRecovery.TerminalFailure,
                            ProblemContext.of(
                                ProblemContextKey.Attempt to 3,
                                ProblemContextKey.ErrorCode to reason.javaClass.simpleName,
                            ),
                        )
                    )
                is ClientTrustFailureReason.RateLimitedReason,
                is ClientTrustFailureReason.UpdateRequiredReason,
                ClientTrustFailureReason.IntegrityRequiredReason,
                -> Unit
            }
        }
    }

    /**
     * Adds a user id check to the client checks. This is the condition under which a stored
     * session may be restored.
     */
    private fun matchesStoredSession(
        stored: StoredClientTrustSession,
        info: ClientTrustClientInfo,
        keyId: String,
        userId: String?,
    ): Boolean = matchesClientInfo(stored, info, keyId) && stored.userId == userId

    /**
     * Compares the four client fields saved with the session against the current client info and
     * proof key name; the user id is not part of this check.
     */
    private fun matchesClientInfo(stored: StoredClientTrustSession, info: ClientTrustClientInfo, keyId: String): Boolean =
        stored.appId == info.packageName && stored.versionCode == info.versionCode && stored.channel == info.channel && stored.keyId == keyId

    /**
     * Any exception while building the token or session yields null, so an unusable stored token
     * is not restored.
     */
    private fun storedToSession(stored: StoredClientTrustSession): ClientTrustSession? =
        runCatching { ClientTrustSession(SessionToken.of(stored.token), stored.expiresAtEpochSeconds) }.getOrNull()

    /**
     * Same conversion for a server session. Null here makes applyResult report Unavailable.
     */
    private fun remoteToSession(remoteSession: ClientTrustRemoteSession): ClientTrustSession? =
        runCatching { ClientTrustSession(SessionToken.of(remoteSession.token), remoteSession.expiresAtEpochSeconds) }.getOrNull()

    companion object {
        // The margin, in seconds, passed to isRefreshDue on the fast path.
        private const val CLIENT_TRUST_REFRESH_BEFORE_SECONDS = 300L
        // The upper bound on establishOnce calls per establishment.
        private const val CLIENT_TRUST_MAX_ATTEMPTS = 3
    }
}

/** Like [runCatching], but lets coroutine cancellation propagate. */
private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        // The block's return value, including null, is wrapped as a success.
        Result.success(block())
    } catch (e: CancellationException) {
        // On the JVM, coroutine cancellation is thrown as this exception type. Rethrowing it keeps
        // a cancelled caller from continuing as if the call had merely failed.
        throw e
    } catch (e: Throwable) {
        // Every other Throwable, Errors included, becomes a failed Result.
        Result.failure(e)
    }

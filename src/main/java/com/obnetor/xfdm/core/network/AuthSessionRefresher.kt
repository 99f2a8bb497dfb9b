/*
 * Keeps an authenticated session's tokens fresh, shares one refresh per refresh token among
 * concurrent callers, and backs off after failures. A background loop wakes on status changes, on
 * explicit requests and on a one-second tick, and refreshes only while `suspended` is true and the
 * backoff deadline has passed. `refresh` takes a snapshot of the session, then under
 * `refreshMutex` joins the running job or starts a new one that calls `performRefresh`. The new
 * session is installed only if the snapshot's refresh token is still current. `changeSession`
 * takes the same mutex to cancel in-flight work before sign-out.
 */
package com.obnetor.xfdm.core.network

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.user.UserSession
import io.ktor.client.HttpClient
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AuthSessionRefresher internal constructor(
    private val sessionDriver: SessionManager,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val reporter: (String) -> Unit = {},
    private val jitter: (Long) -> Long = { it }
) {
    // The jitter adds a random amount up to a quarter of the delay: a 4000 ms backoff becomes 4000
    // to 5000 ms.
    @Inject
    constructor(client: SupabaseClient, httpClient: HttpClient) : this(
        SupabaseAuthSessionDriver(client, httpClient),
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
        reporter = { Log.i("AuthRefresh", it) },
        jitter = { it + Random.nextLong(0L, it / 4 + 1L) }
    )
    private val refreshMutex = Mutex()
    private val refreshing = MutableStateFlow(false)
    private val suspended = MutableStateFlow(true)
    private val refreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Together with `refreshTokenInFlight`, this records which refresh token the running job uses,
    // so only callers holding that same token join it.
    private var refreshJob: Deferred<Result<Unit>>? = null
    private var refreshTokenInFlight: String? = null
    @Volatile private var failureCount = 0
    @Volatile private var nextRefreshAt = 0L
    @Volatile private var rateLimitedUntil = 0L
    // Holds the old and new access tokens from the last successful refresh, so a caller still
    // holding the old token accepts the new one.
    @Volatile private var lastTokenPair: Pair<String, String>? = null

    init {
        scope.launch {
            sessionDriver.status.collect {
                // Any new status, including the same user after a refresh, clears the backoff
                // state and wakes the loop at once.
                failureCount = 0
                nextRefreshAt = 0L
                rateLimitedUntil = 0L
                refreshing.value = false
                refreshRequests.tryEmit(Unit)
            }
        }
        scope.launch {
            merge(
                refreshRequests,
                flow { while (currentCoroutineContext().isActive) { emit(Unit); delay(1_000) } }
            ).collect {
                if (suspended.value && clock() >= nextRefreshAt) {
                    // Failures are swallowed here, because `scheduleBackoff` has already set when
                    // the next tick may try again.
                    try { refresh(false) } catch (e: CancellationException) { throw e } catch (_: Exception) { }
                }
            }
        }
    }

    val status: StateFlow<SessionStatus> =
        sessionDriver.status
            .transformLatest { status ->
                emit(status)
                if (status is SessionStatus.Authenticated) {
                    // Re-emits at expiry so the combine below re-evaluates once the token lapses; a newer
                    // status (sign-out, another account) cancels the wait.
                    delay((status.session.expiresAt.toEpochMilliseconds() - clock()).coerceAtLeast(0))
                    emit(status)
                }
            }
            .combine(refreshing) { status, busy ->
                if (status is SessionStatus.Authenticated && status.session.expiresAt.toEpochMilliseconds() <= clock()) {
                    // An expired token shows as NetworkError while a failed refresh is backing off
                    // (`refreshing` is set by `scheduleBackoff`), and otherwise as
                    // LoadingFromStorage.
                    if (busy) SessionStatus.NetworkError else SessionStatus.LoadingFromStorage
                } else status
            }
            .stateIn(scope, SharingStarted.Eagerly, SessionStatus.LoadingFromStorage)
    // Turning refresh on clears the local backoff but keeps any server rate limit.
    fun setSuspended(value: Boolean) { suspended.value = value; if (value) resetBackoff() }
    suspend fun signOut(block: suspend () -> Unit) {
        changeSession {
            try { block() }
            finally { withContext(NonCancellable) { sessionDriver.clear(); refreshing.value = false } }
        }
    }

    suspend fun clearForSignOut() = changeSession { }

    // Accepts `previousToken` if it is the current token or the old half of `lastTokenPair`. A
    // forced refresh happens only when the caller's token is still current, because a newer token
    // means someone else already refreshed.
    suspend fun validAccessToken(previousToken: String, force: Boolean = false): String {
        sessionDriver.awaitInitialization(); val before = (sessionDriver.status.value as? SessionStatus.Authenticated)?.session ?: throw IOException("Session unavailable")
        if (before.accessToken != previousToken && lastTokenPair != previousToken to before.accessToken) throw IOException("Session changed")
        try { refresh(force && before.accessToken == previousToken) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { if (force || before.expiresAt.toEpochMilliseconds() <= clock()) throw e }
        val after = (sessionDriver.status.value as? SessionStatus.Authenticated)?.session ?: throw IOException("Session unavailable")
        if (after.accessToken != before.accessToken && lastTokenPair != before.accessToken to after.accessToken) throw IOException("Session unavailable")
        // `&&` binds tighter than `||`: the call fails on a user change or on an expired token.
        if (before.user != null && after.user?.id != before.user?.id || after.expiresAt.toEpochMilliseconds() <= clock()) throw IOException("Session unavailable")
        return after.accessToken
    }

    suspend fun refresh(force: Boolean = true) {
        sessionDriver.awaitInitialization(); val snapshot = (sessionDriver.status.value as? SessionStatus.Authenticated)?.session ?: return
        // The server rate limit blocks only forced refreshes. Non-forced ones are gated by
        // `nextRefreshAt`, which `scheduleBackoff` always sets at or after `rateLimitedUntil`.
        if (force && clock() < rateLimitedUntil) throw SessionRefreshRateLimitedException()
        // A non-forced call proceeds only near expiry or while a failed refresh is waiting to
        // retry.
        if (!force && (clock() < nextRefreshAt || (!isNearExpiry(snapshot) && !refreshing.value))) return
        val job = refreshMutex.withLock {
            // If the refresh token changed since the snapshot, another refresh or a sign-out
            // already replaced the session.
            if ((sessionDriver.status.value as? SessionStatus.Authenticated)?.session?.refreshToken != snapshot.refreshToken) return
            refreshJob?.takeIf { it.isActive && refreshTokenInFlight == snapshot.refreshToken }
                ?: scope.async(start = CoroutineStart.LAZY) {
                    try { performRefresh(snapshot); Result.success(Unit) }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { Result.failure(e) }
                }.also {
                    // The job starts lazily, so the job and its token are recorded before
                    // `performRefresh` runs.
                    refreshJob = it; refreshTokenInFlight = snapshot.refreshToken; it.start()
                }
        }
        // A cancelled shared refresh is ignored as long as the caller itself is still active.
        try { job.await().getOrThrow() } catch (_: CancellationException) { currentCoroutineContext().ensureActive() }
    }

    private suspend fun performRefresh(snapshot: UserSession) {
        val started = clock()
        try {
            // `validate` rejects blank tokens, an expiry already in the past, or a different user
            // before anything is stored.
            val refreshed = withTimeout(RefreshTimeoutMs) { sessionDriver.requestNewTokens(snapshot.refreshToken) }.also { it.validate(snapshot) }
            refreshMutex.withLock {
                // The session changed during the network call, so this result is dropped and the
                // newer session stays.
                if (!isCurrentSession(snapshot)) return
                lastTokenPair = snapshot.accessToken to refreshed.accessToken
                sessionDriver.replaceSession(refreshed, snapshot)
            }
            refreshing.value = false; failureCount = 0; nextRefreshAt = 0L
            // The duration is reported in whole seconds: 2700 ms reports as 2s.
            reporter("result=success duration_bucket=${(clock() - started) / 1_000}s")
        } catch (_: TimeoutCancellationException) {
            // A timeout is rethrown as IOException, so awaiting callers do not read it as their
            // own cancellation.
            if (isCurrentSession(snapshot)) scheduleBackoff(started, "timeout")
            throw IOException("Session refresh timed out")
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A failure for a session that was already replaced is dropped without any backoff.
            if (!isCurrentSession(snapshot)) return
            if (!e.isInvalidRefreshError()) {
                scheduleBackoff(started, "temporary", (e as? RefreshHttpException)?.retryAfterMillis ?: 0L); throw e
            }
            // Only errors that isInvalidRefreshError accepts clear the session. Others keep it and back
            // off.
            refreshMutex.withLock {
                // The check is repeated under the lock, because a sign-out or a newer session may
                // have arrived since the failure.
                if (isCurrentSession(snapshot)) sessionDriver.clear()
            }
            refreshing.value = false; reporter("result=revoked"); throw e
        }
    }
    private fun isCurrentSession(session: UserSession) = (sessionDriver.status.value as? SessionStatus.Authenticated)?.session?.refreshToken == session.refreshToken
    // expiresIn is in seconds: the session counts as near expiry during the last 20% of its lifetime.
    private fun isNearExpiry(session: UserSession) = clock() >= session.expiresAt.toEpochMilliseconds() - session.expiresIn * 200L
    private fun UserSession.validate(previous: UserSession) { if (accessToken.isBlank() || refreshToken.isBlank() || expiresAt.toEpochMilliseconds() <= clock() || previous.user != null && user?.id != previous.user?.id) throw IOException("Invalid refreshed session") }
    // The delay doubles with each failure up to five: 2000, 4000, 8000, 16000, then 32000 capped
    // at 30000 ms. Jitter is added, and the result is raised to at least the server's retry-after.
    private fun scheduleBackoff(started: Long, reason: String, retryAfter: Long = 0) { refreshing.value = true; failureCount = (failureCount + 1).coerceAtMost(5); rateLimitedUntil = clock() + retryAfter; nextRefreshAt = clock() + maxOf(jitter((1_000L shl failureCount).coerceAtMost(30_000L)), retryAfter); reporter("result=$reason attempt=$failureCount duration_bucket=${(clock() - started) / 1_000}s") }
    // Setting `nextRefreshAt` to `rateLimitedUntil` drops the local backoff but still honours a
    // server retry-after.
    fun resetBackoff() { nextRefreshAt = rateLimitedUntil; refreshRequests.tryEmit(Unit) }
    // Holding `refreshMutex` means no refresh can install a session while `block` runs. Clearing
    // `lastTokenPair` stops old tokens from being accepted afterward.
    suspend fun <T> changeSession(block: suspend () -> T): T { sessionDriver.awaitInitialization(); return refreshMutex.withLock {
        refreshJob?.cancel()
        lastTokenPair = null
        block()
    } }
    // Bounds each token request at 15 seconds. Hitting it counts as a "timeout" backoff.
    private companion object { const val RefreshTimeoutMs = 15_000L }
}

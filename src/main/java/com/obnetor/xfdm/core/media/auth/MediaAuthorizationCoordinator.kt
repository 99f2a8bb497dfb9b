/*
 * Tracks signed media URLs by their signature-stripped key, with each entry holding the current
 * URL, its expiry and its owning context, alongside one RefreshState per registered context.
 * register and replaceEntries fill the map. urlForOpen hands out the newest URL and may refresh it
 * shortly before it expires. onRejected refreshes after a server rejection and maps the result to
 * a MediaAuthState. Each refresh holds that context's mutex and blocks the caller under a timeout,
 * and none starts when canBlock is false. A context must be registered before any refresh can run
 * for it.
 */
package com.obnetor.xfdm.core.media.auth

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Owns Media Authorization: state, reauthorization, proactive refresh, and rebinding
 * of signed media URLs.
 */
@Singleton
class MediaAuthorizationCoordinator internal constructor(
    private val clock: ServerClock,
    private val proactiveMarginSeconds: Long,
    private val proactiveCooldownMillis: Long,
    private val refreshTimeoutMillis: Long,
    private val canBlock: () -> Boolean,
    private val elapsedRealtimeMillis: () -> Long,
    private val traceSink: (String) -> Unit,
) {
    /**
     * Defaults: a 900 s margin, a 60 s cooldown and an 8 s timeout, with blocking allowed only off
     * the main looper.
     */
    @Inject
    constructor(clock: ServerClock) : this(
        clock = clock,
        proactiveMarginSeconds = 15 * 60,
        proactiveCooldownMillis = 60_000,
        refreshTimeoutMillis = 8_000,
        canBlock = { Looper.myLooper() != Looper.getMainLooper() },
        elapsedRealtimeMillis = SystemClock::elapsedRealtime,
        traceSink = { Log.i("XfdmMediaAuth", it) },
    )

    companion object

    /**
     * Keys have the signature stripped, so every re-signed form of one resource maps to a single
     * entry, and that entry belongs to whichever context wrote it last.
     */
    private val entries = ConcurrentHashMap<SignedMediaUrlKey, CoordinatorEntry>()
    private val states = ConcurrentHashMap<String, RefreshState>()

    /**
     * expiresAt is in epoch seconds and is compared against clock.nowSeconds(). A null expiry
     * means the entry is never refreshed proactively.
     */
    class CoordinatorEntry(val url: String, val expiresAt: Long?, val contextId: String)

    private class RefreshState(val context: MediaAuthTokenProvider) {
        // Serializes refreshes for one context, so waiting callers see the entries written by the
        // refresh ahead of them.
        val mutex = Mutex()

        // Set after a rebind triggered by a rejection; cleared once the transfer resumes.
        @Volatile var running: Boolean = false

        // Measured on elapsedRealtime in milliseconds. It is set after every fetch, including
        // failed ones, so the cooldown also follows failures.
        @Volatile var lastRefreshAt: Long? = null
    }

    /**
     * URLs whose key cannot be stripped are skipped. When a key appears twice, toMap keeps the
     * last one. A key already owned by another context moves to this one.
     */
    fun replaceEntries(contextId: String, urls: Collection<SignedMediaUrl>) {
        val next =
                urls.mapNotNull { item ->
                            val key = SignedMediaUrlKey.stripSignature(item.url) ?: return@mapNotNull null
                            val expiresAt = item.expiresAtEpochSeconds ?: SignedUrlUtils.parseExpiry(item.url)
                            key to CoordinatorEntry(item.url, expiresAt, contextId)
                        }
                        .toMap()
        // Only this context's keys that are missing from the new set are removed, so keys that are
        // still present never briefly vanish for concurrent readers.
        entries.entries.removeIf { it.value.contextId == contextId && it.key !in next }
        entries.putAll(next)
    }

    fun register(context: MediaAuthTokenProvider, urls: Collection<SignedMediaUrl>) {
        // Replacing the state resets running and the cooldown. It also stops an in-flight refresh
        // on the old state from binding its result, because of the identity check in
        // refreshLocked.
        states[context.id] = RefreshState(context)
        replaceEntries(context.id, urls)
        logEvent("register", context.id,
            "urls" to urls.size,
            "remaining_s" to remainingSeconds(context.id))
    }

    fun unregisterContext(contextId: String) {
        states.remove(contextId)
        entries.values.removeIf { it.contextId == contextId }
        logEvent("unregister", contextId)
    }

    fun resumeTransfer(url: String) {
        val key = SignedMediaUrlKey.stripSignature(url) ?: return
        val contextId = entries[key]?.contextId ?: return
        states[contextId]?.takeIf { it.running }?.let {
            it.running = false
            logEvent("transfer_resumed", contextId)
        }
    }

    /**
     * Returns AuthUnmanaged when the URL is untracked, its context is gone, or the thread cannot
     * block. If the refresh times out, the preset AuthFailed(Unavailable) is returned.
     */
    fun onRejected(url: String): MediaAuthState {
        val strippedIncoming = SignedMediaUrlKey.stripSignature(url) ?: return MediaAuthState.AuthUnmanaged
        val existing = entries[strippedIncoming] ?: return MediaAuthState.AuthUnmanaged
        val state = states[existing.contextId] ?: return MediaAuthState.AuthUnmanaged
        if (!canBlock()) {
            logEvent("rejected", state.context.id, "outcome" to "main_thread")
            return MediaAuthState.AuthUnmanaged
        }

        val start = elapsedRealtimeMillis()
        var outcome: MediaAuthState = MediaAuthState.AuthFailed(MediaAuthorizationFailure.Unavailable, null)
        refreshBlocking(state) {
            // If a caller ahead of this one already rebound this key, the rejected URL is stale,
            // so the newer URL is returned without fetching.
            val current = entries[strippedIncoming]
            if (current != null && current.url != url) {
                outcome = MediaAuthState.AuthFresh(current.url)
                return@refreshBlocking
            }

            // Example: a rejection refreshes and sets running. The transfer fails again on the new
            // URL before resumeTransfer runs, and that rejection gets BudgetSpent instead of a
            // second fetch.
            if (state.running) {
                outcome = MediaAuthState.BudgetSpent
                return@refreshBlocking
            }

            outcome = when (val result = refreshLocked(state, bindNow = true)) {
                is ReauthResult.ReauthRefreshed -> {
                    // The fresh token may no longer list this resource.
                    val fresh = entries[strippedIncoming]
                    if (fresh != null) MediaAuthState.AuthFresh(fresh.url)
                    else MediaAuthState.AuthFailed(MediaAuthorizationFailure.SourceGone, null)
                }

                is ReauthResult.Failed -> MediaAuthState.AuthFailed(result.reason, result.retryAfterSeconds)
            }
        }
        logEvent("rejected", state.context.id,
            "outcome" to describeOutcome(outcome),
            "elapsed_ms" to (elapsedRealtimeMillis() - start),
            "remaining_s" to remainingSeconds(state.context.id))
        return outcome
    }

    fun urlForOpen(url: String): String {
        val strippedIncoming = SignedMediaUrlKey.stripSignature(url) ?: return url
        val entry = entries[strippedIncoming] ?: return url
        // Falls back to the stored URL without refreshing when no state exists for its context.
        val state = states[entry.contextId] ?: return entry.url
        if (shouldRefreshProactively(entry) && isRefreshCooldownElapsed(state) && canBlock()) {
            val start = elapsedRealtimeMillis()
            var outcome = "timeout"
            refreshBlocking(state) {
                val current = entries[strippedIncoming]
                // The entry is checked again under the mutex, because a concurrent refresh may
                // already have renewed it.
                if (current != null && !shouldRefreshProactively(current)) {
                    outcome = "already_fresh"
                    return@refreshBlocking
                }
                outcome = describeRefreshResult(refreshLocked(state, bindNow = false))
            }
            logEvent("proactive_refresh", state.context.id,
                "outcome" to outcome,
                "elapsed_ms" to (elapsedRealtimeMillis() - start),
                "remaining_s" to remainingSeconds(state.context.id))
        }
        // The map is read again after the refresh. If the refresh dropped this key, the incoming
        // URL is returned unchanged.
        return entries[strippedIncoming]?.url ?: url
    }

    fun getExpiryFor(url: String): Long? {
        val strippedIncoming = SignedMediaUrlKey.stripSignature(url) ?: return null
        return entries[strippedIncoming]?.expiresAt
    }

    private fun shouldRefreshProactively(entry: CoordinatorEntry): Boolean {
        val expiresAt = entry.expiresAt ?: return false
        // Example: with expiresAt = now + 1200, a trusted clock gives 1200 > 900, so there is no
        // refresh. An untrusted clock gives 1200 ≤ 1800, so a refresh runs. Already-expired
        // entries give a negative value and always qualify.
        val margin = if (clock.isServerTimeTrusted()) proactiveMarginSeconds else proactiveMarginSeconds * 2
        return expiresAt - clock.nowSeconds() <= margin
    }

    private fun isRefreshCooldownElapsed(state: RefreshState): Boolean {
        val lastRefreshAt = state.lastRefreshAt ?: return true
        // Example: lastRefreshAt = 10_000 and now = 65_000 give 55_000 < 60_000, so the cooldown
        // has not elapsed.
        return elapsedRealtimeMillis() - lastRefreshAt >= proactiveCooldownMillis
    }

    /**
     * Blocks the calling thread. The timeout covers both the wait for the mutex and the block
     * itself, and expiry cancels whatever is suspended inside.
     */
    private fun refreshBlocking(state: RefreshState, block: suspend () -> Unit) {
        try {
            runBlocking {
                withTimeout(refreshTimeoutMillis) {
                    state.mutex.withLock {
                        block()
                    }
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            // A timed-out refresh leaves the caller's default outcome in place.
        }
    }

    private suspend fun refreshLocked(state: RefreshState, bindNow: Boolean): ReauthResult {
        val result = try {
            state.context.fetchAuthToken()
        } catch (cancelled: CancellationException) {
            // Rethrown so that a timeout, which is a CancellationException, reaches
            // refreshBlocking. All other exceptions become Unavailable.
            throw cancelled
        } catch (failure: Exception) {
            ReauthResult.Failed(MediaAuthorizationFailure.Unavailable)
        }
        state.lastRefreshAt = elapsedRealtimeMillis()
        // Binds the result only if this state is still the registered one. After an unregister or
        // a re-register, the result is returned but not stored.
        if (result is ReauthResult.ReauthRefreshed && states[state.context.id] === state) {
            replaceEntries(state.context.id, result.urls)
            // A rejection-driven refresh sets running, and a proactive refresh clears it.
            state.running = bindNow
        }
        return result
    }

    /**
     * Returns the earliest expiry among the context's entries minus now. It is negative once that
     * entry has expired, and null when no entry has an expiry.
     */
    fun remainingSeconds(contextId: String): Long? {
        val now = clock.nowSeconds()
        return entries.values.filter { it.contextId == contextId }.mapNotNull { it.expiresAt }.minOrNull()?.let { it - now }
    }

    /**
     * Produces lines such as "event=register context=c clock=server urls=3 remaining_s=none", with
     * a null extra written as "none".
     */
    private fun logEvent(event: String, contextId: String, vararg extras: Pair<String, Any?>) {
        traceSink(buildString {
            append("event=").append(event)
            append(" context=").append(contextId)
            append(" clock=").append(if (clock.isServerTimeTrusted()) "server" else "device")
            extras.forEach { (key, value) -> append(' ').append(key).append('=').append(value ?: "none") }
        })
    }

    /**
     * The failure reason's enum name is lowercased into the tag, for example failed_unavailable.
     */
    private fun describeOutcome(state: MediaAuthState) = when (state) {
        is MediaAuthState.AuthFresh -> "fresh"
        MediaAuthState.BudgetSpent -> "budget_spent"
        MediaAuthState.AuthUnmanaged -> "unmanaged"
        is MediaAuthState.AuthFailed -> "failed_${state.reason.name.lowercase()}"
    }

    /**
     * Uses the same failed_ tags as describeOutcome, so proactive and rejection logs can be
     * matched up.
     */
    private fun describeRefreshResult(result: ReauthResult) = when (result) {
        is ReauthResult.ReauthRefreshed -> "refreshed"
        is ReauthResult.Failed -> "failed_${result.reason.name.lowercase()}"
    }

}

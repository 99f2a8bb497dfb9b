/*
 * Keeps the current account's ad-free permit in step across the remote service, a local store and
 * an in-memory cache, and publishes the result as a flow. A background collector reacts to each
 * distinct session identity by reading and verifying the stored permit into credentialState. The
 * public state flow combines that cache with the identity. requestSync and acceptPermit both end
 * in submit, which verifies a raw permit, reconciles it with the cached one, derives a trusted
 * time anchor and writes the store before the cache. Every operation that changes the cache, the
 * throttle counters or signOutEpoch runs under the one mutex, so these never interleave.
 */
package com.obnetor.xfdm.data.repository.adfree

import adfree.AccountIdentity
import adfree.AdFreeEntitlement
import adfree.AdFreeEntitlementState
import adfree.AdFreePermit
import adfree.AdFreePermitDecision
import adfree.Resolution
import adfree.TrustedTimeAnchor
import dravovex.AdSessionState
import app.clienttrust.ClientTrustState
import app.clienttrust.SessionToken
import com.obnetor.xfdm.core.datastore.clienttrust.ClientTrustStore
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.supabase.adfree.AdFreePermitResponse
import com.obnetor.xfdm.data.supabase.adfree.AdFreePermitSyncRequest
import com.obnetor.xfdm.data.supabase.adfree.AdFreeRemoteSource
import com.obnetor.xfdm.domain.model.adfree.AdFreePermitRejection
import com.obnetor.xfdm.domain.model.adfree.AdFreeReconciliation
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncOutcome
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.ItemListRepository
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import com.obnetor.xfdm.domain.repository.ServiceUrlResolver
import com.obnetor.xfdm.domain.repository.SessionStateRepository
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeReconciler
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeSyncThrottle
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.permit.AdFreeLocalStore
import app.permit.LocalPermitResult
import app.permit.StoredAdFreePermitRecord

/**
 * Synchronizes, verifies and stores the ad-free permit of the signed-in account.
 */
@Singleton
internal class AdFreePermitRepositoryImpl(
    private val remote: AdFreeRemoteSource,
    private val verifier: ServiceUrlResolver,
    private val installedKids: ItemListRepository,
    private val local: AdFreeLocalStore,
    private val clientSessions: StatusSource,
    private val clientTrustSessionStore: ClientTrustStore,
    private val userRepository: LibrarySearchRepository,
    private val clock: SessionStateRepository,
    private val syncPolicy: AdFreeSyncThrottle,
    private val timePolicy: ClockResolver,
    private val reconciliationPolicy: AdFreeReconciler,
    private val mutex: Mutex,
    scope: CoroutineScope,
) : AdFreeSyncRepository {

    /**
     * Supplies a fresh Mutex and a scope backed by SupervisorJob on Dispatchers.Default, so one
     * failed launched child does not cancel the scope; the primary constructor lets both be passed
     * in instead.
     */
    @Inject
    constructor(
        remote: AdFreeRemoteSource,
        verifier: ServiceUrlResolver,
        installedKids: ItemListRepository,
        local: AdFreeLocalStore,
        clientSessions: StatusSource,
        clientTrustSessionStore: ClientTrustStore,
        userRepository: LibrarySearchRepository,
        clock: SessionStateRepository,
        syncPolicy: AdFreeSyncThrottle,
        timePolicy: ClockResolver,
        reconciliationPolicy: AdFreeReconciler,
    ) : this(
        remote,
        verifier,
        installedKids,
        local,
        clientSessions,
        clientTrustSessionStore,
        userRepository,
        clock,
        syncPolicy,
        timePolicy,
        reconciliationPolicy,
        Mutex(),
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
    )

    /**
     * In-memory view of one account's permit; accountId ties it to that account so readers can
     * ignore a cache left from another. The first-sync fields are set only when nothing is stored,
     * and a successful submit clears both.
     */
    data class CachedCredential(
        val accountId: String,
        val entitlement: AdFreeEntitlement?,
        val credentialUnavailable: Boolean,
        val awaitingFirstSync: Boolean,
        val firstSyncStartedElapsedMillis: Long?,
    )

    /**
     * Result of reading and verifying the stored permit. refreshCredential turns Absent into a
     * wait for the first sync, and turns Unavailable into a flag that the credential cannot be
     * read.
     */
    sealed interface CredentialLookup {
        data class Present(val entitlement: AdFreeEntitlement) : CredentialLookup
        /** No usable credential is stored for this account. */
        data object Absent : CredentialLookup
        /** The stored credential cannot currently be read or verified. */
        data object Unavailable : CredentialLookup
    }

    companion object {
        /**
         * Longest sync round trip, in elapsed milliseconds, for which the permit's issue time is
         * still used as a trusted time anchor.
         */
        private const val MAX_TRUSTED_TIME_CALL_MILLIS = 60_000L
        /**
         * Smallest rise of the watermark that setSyncTimestamp persists, unless the permit has
         * already expired at the new value.
         */
        private const val MIN_WATERMARK_ADVANCE_SECONDS = 300L
    }

    /**
     * Raised by clearSyncState. submit compares it with the value captured before the sync and
     * drops the permit when the two differ.
     */
    private var signOutEpoch: Long = 0L
    /**
     * These four feed shouldSkipSync. recordSuccess and recordFailure maintain them, and
     * clearSyncState resets them.
     */
    private var lastSuccessAt: Long? = null
    private var lastFailureAt: Long? = null
    private var failureCount: Int = 0
    /**
     * Holds the retry-after seconds of the last failure, not an error code; it is null when the
     * failure gave no such value.
     */
    private var lastFailureCode: Int? = null
    /**
     * Last signed-in identity seen. Only another signed-in identity replaces it, so it outlives
     * sign-out and serves as the fallback in resolveAccount and clearSyncState.
     */
    private val usernameState = MutableStateFlow<AccountIdentity>(AccountIdentity.NoAccount)
    /**
     * Null when no account is signed in or nothing has been loaded yet.
     */
    private val credentialState = MutableStateFlow<CachedCredential?>(null)
    /**
     * distinctUntilChanged keeps repeated equal session emissions from re-running
     * refreshCredential.
     */
    private val sessionSource: Flow<AccountIdentity> =
        userRepository.observeResults().map { it.toAccountState() }.distinctUntilChanged()

    /**
     * Emits on a change of either the identity or the cache; toPermitState matches the two by
     * accountId.
     */
    override val state: Flow<AdFreeEntitlementState> =
        combine(sessionSource, credentialState) { identity, credential ->
            identity.toPermitState(credential)
        }.distinctUntilChanged()

    init {
        scope.launch {
            // Each identity is handled under the mutex, so loading never interleaves with a sync
            // or a clear.
            sessionSource.collect { identity ->
                mutex.withLock {
                    // Remembers the last signed-in identity so a later sign-out can still name it.
                    if (identity is AccountIdentity.SignedInAccount) usernameState.value = identity
                    refreshCredential(identity)
                }
            }
        }
    }

    override suspend fun setSyncTimestamp(elapsedMillis: Long) {
        // A zero or negative value never advances the watermark.
        if (elapsedMillis <= 0) return
        mutex.withLock {
            val accountId = resolveAccountId() ?: return
            // Only a cache that belongs to the resolved account is updated.
            val credential = credentialState.value?.takeIf { it.accountId == accountId } ?: return
            val entitlement = credential.entitlement ?: return
            val watermarkChanged =
                elapsedMillis > (entitlement.highestTrustedEpochSeconds ?: 0L)
            // A null watermark counts as 0. For a granted subscription with validUntilEpochSeconds
            // 5000 and watermark 1000: a value of 1200 rises by only 200 and is ignored, 1300
            // rises by 300 and is written, and 5000 is written because the permit counts as
            // expired there.
            val meaningfulAdvance =
                isEntitlementExpired(entitlement, elapsedMillis) ||
                    elapsedMillis - (entitlement.highestTrustedEpochSeconds ?: 0L) >=
                    MIN_WATERMARK_ADVANCE_SECONDS
            if (!watermarkChanged || !meaningfulAdvance) return
            // Only an existing stored record is rewritten; a missing or unreadable record leaves
            // everything unchanged.
            val record = (local.readPermit(accountId) as? LocalPermitResult.Found)?.record ?: return
            // The store is written first and the cache follows only on success, so a throwing
            // write leaves both on the old watermark.
            runCatching {
                local.writePermit(
                    accountId,
                    record.copy(highestTrustedEpochSeconds = elapsedMillis),
                )
            }.onSuccess {
                credentialState.value = credential.copy(
                    entitlement = entitlement.copy(highestTrustedEpochSeconds = elapsedMillis),
                )
            }
        }
    }

    /**
     * The lock is held for the whole sync, network call included, so concurrent callers run one
     * after another and the session collector waits for them.
     */
    override suspend fun requestSync(trigger: AdFreeSyncTrigger): AdFreeSyncOutcome =
        mutex.withLock { performSync(trigger) }

    override suspend fun clearSyncState() {
        mutex.withLock {
            // Makes any submit that carries the old epoch treat its permit as stale.
            signOutEpoch += 1
            // Falls back to the last remembered signed-in identity, since the session may already
            // report signed out.
            val accountId = resolveAccountId() ?: usernameState.value.accountId()
            credentialState.value = null
            // Deletion errors are swallowed, so the counters below are still reset.
            if (accountId != null) runCatching { local.deletePermit(accountId) }
            lastSuccessAt = null; lastFailureAt = null; failureCount = 0; lastFailureCode = null
        }
    }

    /**
     * Verifies and stores a permit obtained outside performSync, with no throttle check. An
     * elapsed duration of 0 is always within MAX_TRUSTED_TIME_CALL_MILLIS, so a verified, accepted
     * permit always receives a time anchor.
     */
    suspend fun acceptPermit(token: String): AdFreeSyncOutcome = mutex.withLock {
        val accountId = resolveAccountId() ?: return AdFreeSyncOutcome.NoAccount
        submit(token, accountId, signOutEpoch, 0L)
    }

    /**
     * Only a granted subscription can expire, once nowMillis reaches validUntilEpochSeconds. Other
     * grant kinds and permits that were not granted never count as expired.
     */
    private fun isEntitlementExpired(entitlement: AdFreeEntitlement, nowMillis: Long): Boolean {
        val granted = entitlement.permit as? AdFreePermit.Granted ?: return false
        return when (val kind = granted.kind) {
            is AdFreePermit.Granted.Kind.Subscription -> nowMillis >= kind.validUntilEpochSeconds
            else -> false
        }
    }

    /**
     * A failing load and a blank value both give null, which callers treat as being unable to
     * verify.
     */
    private suspend fun installationIdOrNull(): String? = runCatching { clientTrustSessionStore.loadClientTrust() }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }

    /**
     * Reads the stored permit and verifies it again against the account and the installation. A
     * read failure, a missing installation ID or a rejection with reason Unavailable give
     * Unavailable. A missing record or any other rejection gives Absent. On success the stored
     * anchor and watermark are kept next to the verified permit.
     */
    private suspend fun decodeStoredCredential(accountId: String): CredentialLookup {
        val record = when (val result = local.readPermit(accountId)) {
            is LocalPermitResult.Found -> result.record
            LocalPermitResult.Missing -> return CredentialLookup.Absent
            LocalPermitResult.ReadFailed -> return CredentialLookup.Unavailable
        }
        val installationId = installationIdOrNull() ?: return CredentialLookup.Unavailable
        return when (val decision = verifier.resolveUrl(record.permit, accountId, installationId)) {
            is AdFreePermitDecision.Verified ->
                CredentialLookup.Present(
                    AdFreeEntitlement(decision.permit, record.anchor, record.highestTrustedEpochSeconds),
                )
            is AdFreePermitDecision.Rejected ->
                if (decision.reason == AdFreePermitRejection.Unavailable) CredentialLookup.Unavailable
                else CredentialLookup.Absent
        }
    }

    /**
     * Marks a failed attempt for the throttle; failureCount keeps growing until recordSuccess or
     * clearSyncState resets it.
     */
    private fun recordFailure(retryAfterSeconds: Int?) {
        lastFailureAt = clock.observeState().elapsedRealtimeMillis
        failureCount++
        lastFailureCode = retryAfterSeconds
    }

    private fun recordSuccess() {
        lastSuccessAt = clock.observeState().elapsedRealtimeMillis
        lastFailureAt = null
        failureCount = 0
        lastFailureCode = null
    }

    /**
     * An identity that is not signed in clears the cache.
     */
    private suspend fun refreshCredential(identity: AccountIdentity) {
        val accountId = (identity as? AccountIdentity.SignedInAccount)?.accountId
        if (accountId == null) {
            credentialState.value = null
            return
        }
        val current = credentialState.value
        // A cache that already belongs to this account is kept, so repeated identity emissions do
        // not read storage again.
        if (current?.accountId == accountId) return
        val previous = credentialState.value?.takeIf { it.accountId == accountId }
        val next = when (val lookup = decodeStoredCredential(accountId)) {
            is CredentialLookup.Present -> CachedCredential(
                accountId = accountId,
                entitlement = lookup.entitlement,
                credentialUnavailable = false,
                awaitingFirstSync = false,
                firstSyncStartedElapsedMillis = null,
            )
            // Nothing is stored, so the account waits for its first sync. The recorded start time
            // lets consumers measure how long that wait lasts.
            CredentialLookup.Absent -> CachedCredential(
                accountId = accountId,
                entitlement = null,
                credentialUnavailable = false,
                awaitingFirstSync = true,
                firstSyncStartedElapsedMillis = previous?.firstSyncStartedElapsedMillis
                    ?: clock.observeState().elapsedRealtimeMillis,
            )
            // Unreadable storage is flagged instead of being treated as having no permit.
            CredentialLookup.Unavailable -> CachedCredential(
                accountId = accountId,
                entitlement = previous?.entitlement,
                credentialUnavailable = true,
                awaitingFirstSync = previous?.awaitingFirstSync ?: false,
                firstSyncStartedElapsedMillis = previous?.firstSyncStartedElapsedMillis,
            )
        }
        credentialState.value = next
    }

    private suspend fun resolveAccountId(): String? =
        (resolveAccount() as? AccountIdentity.SignedInAccount)?.accountId

    /**
     * Takes the session's current value. If reading it throws, it uses the last remembered
     * signed-in identity, or NoAccount when none was ever seen.
     */
    private suspend fun resolveAccount(): AccountIdentity = runCatching {
        userRepository.observeResults().first().toAccountState()
    }.getOrDefault(usernameState.value)

    /**
     * Applies the throttle, then gathers the installed items, the installation ID and an optional
     * client token, and times the remote call. Missing items or a missing installation ID count as
     * failures and no network call is made.
     */
    private suspend fun performSync(trigger: AdFreeSyncTrigger): AdFreeSyncOutcome {
        val accountId = resolveAccountId() ?: return AdFreeSyncOutcome.NoAccount
        val initialEpoch = signOutEpoch
        val now = clock.observeState().elapsedRealtimeMillis
        if (syncPolicy.shouldSkipSync(trigger, now, lastSuccessAt, lastFailureAt, failureCount, lastFailureCode)) return AdFreeSyncOutcome.SkippedByThrottle
        // An exception while reading the items is treated the same as an empty list.
        val installedItems = runCatching { installedKids.items }.getOrDefault(emptyList())
        if (installedItems.isEmpty()) {
            recordFailure(null); return AdFreeSyncOutcome.RetainedAfterFailure
        }
        val installationId = installationIdOrNull()
        if (installationId == null) {
            recordFailure(null)
            return AdFreeSyncOutcome.RetainedAfterFailure
        }
        val request = AdFreePermitSyncRequest(
            installationBinding = installationId,
            supportedKids = installedItems,
            knownAccountVersion = credentialState.value?.entitlement?.permit?.accountVersion,
            trigger = trigger,
        )
        // The token is sent only when the client trust status is Ready; otherwise the call goes
        // out with null.
        val clientToken = (runCatching { clientSessions.fetchStatus() }.getOrNull() as? ClientTrustState.Ready)
            ?.session?.token?.token
        // The elapsed time around the call becomes elapsedDuration in submit, which decides
        // whether the issue time can anchor the clock.
        val elapsedBefore = clock.observeState().elapsedRealtimeMillis
        val response = remote.sync(request, clientToken)
        val elapsedAfter = clock.observeState().elapsedRealtimeMillis
        return when (response) {
            is AdFreePermitResponse.Issued ->
                submit(response.permit, accountId, initialEpoch, elapsedAfter - elapsedBefore)
            is AdFreePermitResponse.Failure -> {
                // The server's retry-after value is kept for the throttle.
                recordFailure(response.retryAfterSeconds)
                AdFreeSyncOutcome.RetainedAfterFailure
            }
        }
    }

    /**
     * A session with a blank accountId and a restoring session both map to NoAccount, so only
     * SignedOut is reported as signed out.
     */
    private fun AdSessionState.toAccountState(): AccountIdentity = when (this) {
        is AdSessionState.Session -> accountId.takeIf(String::isNotBlank)?.let(AccountIdentity::SignedInAccount)
            ?: AccountIdentity.NoAccount
        AdSessionState.Restoring -> AccountIdentity.NoAccount
        AdSessionState.SignedOut -> AccountIdentity.SignedOut
    }

    private fun AccountIdentity.toPermitState(credential: CachedCredential?): AdFreeEntitlementState =
        when (this) {
            is AccountIdentity.SignedInAccount -> {
                // A cache from another account is ignored, and the state reports the credential as
                // unavailable until refreshCredential loads this account's.
                val accountCredential = credential?.takeIf { it.accountId == accountId }
                if (accountCredential == null) {
                    AdFreeEntitlementState(
                        account = this,
                        entitlement = null,
                        credentialUnavailable = true,
                    )
                } else {
                    // awaitingFirstSync is reported only while no entitlement is present.
                    AdFreeEntitlementState(
                        account = this,
                        entitlement = accountCredential.entitlement,
                        credentialUnavailable = accountCredential.credentialUnavailable,
                        awaitingFirstSync = accountCredential.awaitingFirstSync && accountCredential.entitlement == null,
                        firstSyncStartedElapsedMillis = accountCredential.firstSyncStartedElapsedMillis,
                    )
                }
            }
            else -> AdFreeEntitlementState(
                account = this,
                entitlement = credential?.entitlement,
                credentialUnavailable = credential?.credentialUnavailable ?: false,
            )
        }

    private fun AccountIdentity.accountId(): String? = (this as? AccountIdentity.SignedInAccount)?.accountId

    /**
     * Verifies raw for the account, reconciles it with the cached permit, builds an optional time
     * anchor and the new watermark, then persists and caches the result. baseline is the
     * signOutEpoch captured before the sync.
     */
    private suspend fun submit(
        raw: String,
        accountId: String,
        baseline: Long,
        elapsedDuration: Long,
    ): AdFreeSyncOutcome {
        val installationId = installationIdOrNull()
        // No failure is recorded here, so the throttle counters stay untouched.
        if (installationId == null) return AdFreeSyncOutcome.RetainedAfterFailure

        val verifiedDecision = when (val decision = verifier.resolveUrl(raw, accountId, installationId)) {
            is AdFreePermitDecision.Rejected -> return if (decision.reason == AdFreePermitRejection.Unavailable) {
                recordFailure(null); AdFreeSyncOutcome.RetainedAfterFailure
            } else {
                AdFreeSyncOutcome.Unchanged
            }
            is AdFreePermitDecision.Verified -> decision
        }
        // A sign-out or account switch while verifying discards the permit.
        if (signOutEpoch != baseline || resolveAccountId() != accountId) return AdFreeSyncOutcome.Unchanged
        val existing = credentialState.value
            ?.takeIf { it.accountId == accountId }
            ?.entitlement
        // A permit that the reconciler does not accept over the existing one is dropped without
        // touching the store or the counters.
        val accountReconciliation = reconciliationPolicy.reconcile(existing?.permit, verifiedDecision.permit)
        if (accountReconciliation !is AdFreeReconciliation.Accepted) return AdFreeSyncOutcome.Unchanged

        val timeReadings = clock.observeState()
        // Only a quick round trip lets the permit's issue time anchor the local clock.
        val anchor = if (elapsedDuration <= MAX_TRUSTED_TIME_CALL_MILLIS) {
            // A 1,500 ms call yields an anchor that pairs issuedAtEpochSeconds with the current
            // elapsed, wall-clock and boot readings. A 75,000 ms call yields no anchor.
            TrustedTimeAnchor(
                verifiedDecision.permit.issuedAtEpochSeconds,
                timeReadings.elapsedRealtimeMillis,
                timeReadings.wallClockEpochSeconds,
                timeReadings.bootMarker,
            )
        } else {
            null
        }
        // Without an anchor NoCooldown is passed, so the issue time is not offered to
        // clampToAnchor alongside the existing watermark.
        val emissionTime: Resolution = if (anchor != null) Resolution.Cooldown(verifiedDecision.permit.issuedAtEpochSeconds) else Resolution.NoCooldown

        val highestTrusted = timePolicy.clampToAnchor(
            epochSeconds = existing?.highestTrustedEpochSeconds,
            resolved = emissionTime,
        )

        return try {
            // The record keeps the raw permit string, so a later decodeStoredCredential verifies
            // it again.
            local.writePermit(
                accountId = accountId,
                record = StoredAdFreePermitRecord(
                    permit = raw,
                    anchor = anchor,
                    highestTrustedEpochSeconds = highestTrusted,
                ),
            )
            // The cache is replaced only after the write returns, and this also ends any wait for
            // the first sync.
            credentialState.value = CachedCredential(
                accountId = accountId,
                entitlement = AdFreeEntitlement(
                    permit = verifiedDecision.permit,
                    anchor = anchor,
                    highestTrustedEpochSeconds = highestTrusted,
                ),
                credentialUnavailable = false,
                awaitingFirstSync = false,
                firstSyncStartedElapsedMillis = null,
            )
            recordSuccess()
            AdFreeSyncOutcome.Updated
        } catch (e: IOException) {
            recordFailure(null)
            return AdFreeSyncOutcome.RetainedAfterFailure
        }
    }
}

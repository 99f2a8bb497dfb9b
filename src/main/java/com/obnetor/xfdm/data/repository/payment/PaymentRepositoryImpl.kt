/*
 * Keeps one pending payment trade number and the wall-clock time it was stored in DataStore
 * preferences, and refreshes the membership session through the remote source. A successful
 * createOrder stores the trade number. recentPendingTradeNo reads it back only while it is under
 * fifteen minutes old. The pendingTradeNo flow streams it. clearPendingTradeNo removes both keys.
 * refreshVipSession calls forceRefreshOnce up to three times and reports success only when the
 * refreshed membership extends the expiry of the snapshot taken before the first attempt.
 */
package com.obnetor.xfdm.data.repository.payment

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import app.payment.CreateOrderResult
import app.payment.MembershipExpiryChecker
import app.payment.MembershipSnapshot
import app.payment.MembershipSyncResult

import com.obnetor.xfdm.data.supabase.payment.PaymentRemoteSource
import com.obnetor.xfdm.domain.model.payment.MembershipRefreshOutcome
import com.obnetor.xfdm.domain.model.payment.MembershipSyncFailureReason
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.repository.PaymentRepository

import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class PaymentRepositoryImpl @Inject constructor(
    private val remote: PaymentRemoteSource,
    private val dataStore: DataStore<Preferences>
) : PaymentRepository {

    override suspend fun clearPendingTradeNo() {
        // Both keys are removed in a single edit, so the trade number and its timestamp are
        // cleared together.
        dataStore.edit { prefs ->
            prefs.remove(PENDING_TRADE_NO_KEY)
            prefs.remove(PENDING_OPENED_AT_KEY)
        }
    }

    override suspend fun clearCache() = remote.currentMembershipSnapshot()

    override suspend fun setAutoRenew(methodId: String, autoRenew: Boolean) = remote.queryOrder(methodId.trim(), autoRenew)

    override suspend fun removePaymentMethod(methodId: String) = remote.cancelOrder(methodId.trim())

    override suspend fun createOrder(methodId: String, method: PayMethod): CreateOrderResult {
        // Only a Success result is persisted, and that replaces any earlier pending trade number;
        // a failed order leaves the stored one untouched.
        val res = remote.createOrder(methodId, method, "xfdm://payment", "mobile")
        if (res is CreateOrderResult.Success) {
            persistPendingTradeNo(res.tradeNo)
        }
        return res
    }

    override suspend fun refreshVipSession(): MembershipSyncResult {
        // The baseline is read once before any refresh, so every attempt is compared against the
        // same pre-refresh membership.
        val previous = remote.currentMembershipSnapshot()
        // Every attempt that does not return overwrites this value, so after three attempts it
        // holds the reason from the last attempt.
        var lastFailure = MembershipSyncFailureReason.Unknown

        repeat(3) { attempt ->
            if (attempt > 0) delay(RETRY_DELAYS_MS[attempt - 1])
            val refreshed = forceRefreshOnce(previous)
            when (refreshed) {
                is MembershipSyncResult.Synced -> {
                    val extended = MembershipExpiryChecker.isExpiryExtension(
                        previous,
                        refreshed.membership
                    )
                    if (extended) return refreshed
                    // A sync that does not extend the expiry counts as a failure and retries. For
                    // example: unextended, then network failure, then unextended gives
                    // RetryableFailure(ClaimsNotUpdated).
                    lastFailure = MembershipSyncFailureReason.ClaimsNotUpdated
                }
                is MembershipSyncResult.RetryableFailure -> {
                    if (refreshed.reason == MembershipSyncFailureReason.RateLimited) {
                        return refreshed
                    }
                    lastFailure = refreshed.reason
                }
                MembershipSyncResult.SessionUnavailable -> return refreshed
            }
        }

        return MembershipSyncResult.RetryableFailure(lastFailure)
    }

    override suspend fun recentPendingTradeNo(now: Long): String? {
        val prefs = dataStore.data.first()
        val tradeNo = prefs[PENDING_TRADE_NO_KEY]?.trim().orEmpty()
        if (tradeNo.isEmpty()) return null

        // A trade number stored without a timestamp is returned with no age check.
        val openedAt = prefs[PENDING_OPENED_AT_KEY] ?: return tradeNo
        val elapsed = now - openedAt
        // Only trade numbers opened within the last 15 minutes count as recent
        return tradeNo.takeIf { elapsed in 0L until 15 * 60_000L }
    }

    /**
     * This is one attempt with no baseline, so the account-change check is skipped and the result
     * is not checked for an expiry extension.
     */
    override suspend fun restorePurchases() = forceRefreshOnce(previous = null)

    override suspend fun persistPendingTradeNo(tradeNo: String) {
        val normalized = tradeNo.trim()
        // Blank input is ignored, so it cannot overwrite a stored trade number.
        if (normalized.isEmpty()) return

        dataStore.edit { prefs ->
            prefs[PENDING_TRADE_NO_KEY] = normalized
            prefs[PENDING_OPENED_AT_KEY] = System.currentTimeMillis()
        }
    }

    val pendingTradeNo: Flow<String?> = dataStore.data
        .catch { error ->
            if (error is IOException) {
                emit(androidx.datastore.preferences.core.emptyPreferences())
            } else {
                throw error
            }
        }
        .map { prefs ->
            prefs[PENDING_TRADE_NO_KEY]
                ?.trim()
                ?.takeIf(String::isNotEmpty)
        }

    private suspend fun forceRefreshOnce(previous: MembershipSnapshot?): MembershipSyncResult {
        return when (remote.refreshSession()) {
            MembershipRefreshOutcome.Success -> {
                val fresh = remote.currentMembershipSnapshot() ?: return MembershipSyncResult.SessionUnavailable
                // A snapshot for a different account, or no snapshot at all, is reported as
                // SessionUnavailable rather than Synced.
                val accountChanged = previous != null && fresh.accountId != previous.accountId
                if (accountChanged) {
                    MembershipSyncResult.SessionUnavailable
                } else {
                    MembershipSyncResult.Synced(fresh)
                }
            }
            MembershipRefreshOutcome.RateLimited -> MembershipSyncResult.RetryableFailure(
                MembershipSyncFailureReason.RateLimited
            )
            MembershipRefreshOutcome.NetworkFailure -> MembershipSyncResult.RetryableFailure(
                MembershipSyncFailureReason.NetworkFailure
            )
            MembershipRefreshOutcome.Unknown -> MembershipSyncResult.RetryableFailure(
                MembershipSyncFailureReason.Unknown
            )
        }
    }

    companion object {
        /**
         * The delays are in milliseconds and are applied before the second and third refresh
         * attempts.
         */
        private val RETRY_DELAYS_MS = longArrayOf(2_000L, 4_000L)
        private val PENDING_TRADE_NO_KEY = stringPreferencesKey("pending_payment_trade_no")
        private val PENDING_OPENED_AT_KEY = longPreferencesKey("pending_payment_opened_at_epoch_ms")
    }
}

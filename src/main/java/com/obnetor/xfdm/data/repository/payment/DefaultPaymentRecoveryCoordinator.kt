/*
 * Tracks one pending checkout record per account in PaymentRecoveryStorage and drives it through
 * to a membership sync. trackCheckout stores an AwaitingPayment record. onLifecycleEntry later
 * re-queries that trade through setAutoRenew and, once the order is Paid, hands it to
 * syncPaidOrder. syncPaidOrder moves the record to AwaitingMembershipSync, refreshes the VIP
 * session and clears the record on success. refreshMembership restores purchases and drops a
 * record still waiting for that sync. syncPaidOrder and refreshMembership share one mutex and the
 * debounce timestamps, while trackCheckout and onLifecycleEntry run without the lock.
 */
package com.obnetor.xfdm.data.repository.payment

import app.payment.CheckoutOrder
import app.payment.LifecycleOutcome
import app.payment.MembershipExpiryChecker
import app.payment.MembershipSyncResult
import app.payment.PaymentRecoveryRecord
import app.payment.QueryOrderResult
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryStage
import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository
import com.obnetor.xfdm.domain.repository.PaymentRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates payment recovery records around [PaymentRepository].
 */
@Singleton
internal class DefaultPaymentRecoveryCoordinator @Inject constructor(
    private val paymentRepository: PaymentRepository,
    private val storage: PaymentRecoveryStorage,
) : PaymentRecoveryRepository {
    /**
     * Serialises syncPaidOrder and refreshMembership. onLifecycleEntry does not hold it, so its
     * nested call into syncPaidOrder acquires it without re-entering.
     */
    private val mutex = Mutex()
    /**
     * The last trade number that synced and the time it finished are kept only in memory, unlike
     * the per-account sync time in storage.
     */
    private var lastOrderId: String? = null
    private var lastSyncMillis: Long = 0L
    /**
     * Every timestamp is read through now(), so this is the one source of time.
     */
    private var clock: () -> Long = System::currentTimeMillis

    override suspend fun syncPaidOrder(
        tradeNo: String,
        orderId: String?,
        expectPermanent: Boolean?,
    ): MembershipSyncResult = mutex.withLock {
        val key = tradeNo.trim()
        if (key.isEmpty()) return MembershipSyncResult.SessionUnavailable

        val now = now()

        // Fast path for a repeated call with the same trade. For example, a sync that finished at
        // t=100000 followed by a call at t=105000 gives 5000 < 10000. The call then returns Synced
        // with the cached membership if the expiry checker accepts it; otherwise it falls through
        // to a full refresh.
        if (key == lastOrderId && now - lastSyncMillis < DEBOUNCE_MS) {
            val membership = paymentRepository.clearCache()
            if (membership != null &&
                MembershipExpiryChecker.isExpiryExtension(null, membership)
            ) {
                return MembershipSyncResult.Synced(membership)
            }
        }

        val current = paymentRepository.clearCache()
            ?: return MembershipSyncResult.SessionUnavailable
        val accountId = current.accountId ?: return MembershipSyncResult.SessionUnavailable
        // Only a record for this same trade that is still AwaitingPayment is advanced. A non-empty
        // orderId or a non-null expectPermanent overrides the stored value; otherwise the stored
        // value is kept.
        storage.get(accountId)
            ?.takeIf { record ->
                record.tradeNo == key &&
                    record.stage == PaymentRecoveryStage.AwaitingPayment
            }
            ?.let { record ->
                storage.upsert(
                    record.copy(
                        orderId = orderId?.takeIf { it.isNotEmpty() } ?: record.orderId,
                        stage = PaymentRecoveryStage.AwaitingMembershipSync,
                        expectPermanent = expectPermanent ?: record.expectPermanent,
                        lastAttemptEpochMs = now,
                    ),
                )
            }

        val refreshed = paymentRepository.refreshVipSession()
        when (refreshed) {
            is MembershipSyncResult.Synced -> {
                // This uses a fresh now() rather than the start time, so the debounce window
                // counts from when the refresh completed.
                lastOrderId = key; lastSyncMillis = now()
                storage.setLastMembershipSyncAt(accountId, now())
                // Clears the stored record only if it still holds this trade, so a checkout
                // tracked in the meantime survives.
                clearRecordIfMatches(accountId, key)
            }
            is MembershipSyncResult.RetryableFailure ->
                storage.get(accountId)
                    ?.takeIf { record -> record.tradeNo == key }
                    ?.let { record ->
                        storage.upsert(record.copy(lastAttemptEpochMs = now()))
                    }
            MembershipSyncResult.SessionUnavailable -> Unit
        }
        return refreshed
    }

    override suspend fun refreshMembership(
        entry: PaymentRecoveryEntry,
    ): MembershipSyncResult = mutex.withLock {
        val currentMembership = paymentRepository.clearCache()
            ?: return MembershipSyncResult.SessionUnavailable
        val accountId = currentMembership.accountId
        val currentTimeMillis = now()

        // Automatic triggers are debounced; explicit user requests always run.
        if (entry != PaymentRecoveryEntry.UserRequest) {
            // Skipped for UserRequest. For an automatic entry 20000 ms after the last stored sync,
            // 20000 < 60000, so the cached membership is returned as Synced without calling
            // restorePurchases.
            val lastSync = storage.getLastMembershipSyncAt(accountId)
            if (currentTimeMillis - lastSync < SYNC_DEBOUNCE_MS) {
                return MembershipSyncResult.Synced(currentMembership)
            }
        }

        val restored = paymentRepository.restorePurchases()
        if (restored is MembershipSyncResult.Synced) {
            storage.setLastMembershipSyncAt(accountId, now())
            // Drop a record that was only waiting for the membership sync.
            val record = storage.get(accountId)
            if (record?.stage == PaymentRecoveryStage.AwaitingMembershipSync) {
                storage.clear(accountId)
            }
        }
        return restored
    }

    override suspend fun trackCheckout(
        tradeNo: String,
        orderId: String?,
    ) {
        val key = tradeNo.trim()
        // An empty key, no cached membership or no account id makes the call return without
        // storing anything.
        if (key.isEmpty()) return
        val currentMembership = paymentRepository.clearCache() ?: return
        val accountId = currentMembership.accountId ?: return
        // Replaces the account's record with a fresh one. Setting lastAttemptEpochMs to 0 lets the
        // first onLifecycleEntry pass both the future-stamp guard and the cooldown.
        storage.upsert(
            PaymentRecoveryRecord(
                accountId = accountId,
                tradeNo = key,
                orderId = orderId?.trim()?.takeIf { it.isNotEmpty() },
                stage = PaymentRecoveryStage.AwaitingPayment,
                expectPermanent = null,
                createdAtEpochMs = now(),
                lastAttemptEpochMs = 0L,
            ),
        )
    }

    override suspend fun onLifecycleEntry(
        entry: PaymentRecoveryEntry,
    ): LifecycleOutcome {
        val currentMembership = paymentRepository.clearCache() ?: return LifecycleOutcome.Ignored
        val accountId = currentMembership.accountId ?: return LifecycleOutcome.Ignored

        val record =
            storage.get(accountId) ?: return LifecycleOutcome.Ignored

        // Guard: pending order must belong to the current account
        if (record.accountId != accountId) return LifecycleOutcome.Ignored

        // Guard: ignore records stamped too far in the future
        val currentTimeMillis = now()
        // A record stamped more than five minutes ahead of the current clock is ignored. For
        // example, lastAttempt = now + 360000 gives now < now + 60000, so the call returns
        // Ignored.
        if (currentTimeMillis < record.lastAttemptEpochMs - 5 * 60_000L) return LifecycleOutcome.Ignored

        // Skip if the last attempt was too recent
        if (currentTimeMillis - record.lastAttemptEpochMs < COOLDOWN_MS) {
            return LifecycleOutcome.Ignored
        }

        // The attempt is stamped before the network call, so another entry within 30 s is cooled
        // down even if this attempt fails.
        storage.upsert(record.copy(lastAttemptEpochMs = currentTimeMillis))

        val autoRenewResult = paymentRepository.setAutoRenew(
            methodId = record.tradeNo,
            autoRenew = true,
        )
        return when (autoRenewResult) {
            is QueryOrderResult.Failure ->
                return LifecycleOutcome.Errored(autoRenewResult.message)
            is QueryOrderResult.Success -> {
                val order = autoRenewResult.order
                // A Pending order keeps the record, so a later entry retries after the cooldown.
                if (order.status == CheckoutOrderStatus.Pending) {
                    return LifecycleOutcome.Pending(order)
                }
                // Any status other than Pending or Paid clears the matching record and reports it
                // as Stale.
                if (order.status != CheckoutOrderStatus.Paid) {
                    clearRecordIfMatches(accountId, record.tradeNo)
                    return LifecycleOutcome.Stale(order)
                }
                val syncOutcome =
                    paidSyncOutcome(accountId, order) ?: return LifecycleOutcome.Ignored
                return syncOutcome.toLifecycleOutcome()
            }
        }
    }

    /**
     * This is a no-op when the account has no record or the record belongs to a different trade.
     */
    private suspend fun clearRecordIfMatches(accountId: String, tradeNo: String) {
        val record = storage.get(accountId)
        if (record?.tradeNo != tradeNo) return
        storage.clear(accountId)
    }

    private fun now(): Long = clock()

    private suspend fun paidSyncOutcome(
        accountId: String,
        order: CheckoutOrder,
    ): MembershipSyncResult? {
        // The record is re-read because it may have been cleared or replaced while setAutoRenew
        // ran. A null result here becomes Ignored in onLifecycleEntry.
        val record = storage.get(accountId)
        if (record == null || record.tradeNo != order.tradeNo) return null
        return syncPaidOrder(order.tradeNo, order.id, order.isPermanent)
    }

    /**
     * SessionUnavailable maps to Unchanged rather than to an error.
     */
    private fun MembershipSyncResult.toLifecycleOutcome(): LifecycleOutcome =
        when (this) {
            is MembershipSyncResult.Synced -> LifecycleOutcome.Synced(membership)
            is MembershipSyncResult.RetryableFailure -> LifecycleOutcome.Failed(reason)
            MembershipSyncResult.SessionUnavailable -> LifecycleOutcome.Unchanged
        }

    private companion object {
        /**
         * COOLDOWN_MS is the minimum gap between lifecycle attempts on one record. DEBOUNCE_MS is
         * the in-memory window for repeating the same trade in syncPaidOrder. SYNC_DEBOUNCE_MS is
         * the stored per-account window for automatic refreshMembership calls.
         */
        const val COOLDOWN_MS = 30_000L
        const val DEBOUNCE_MS = 10_000L
        const val SYNC_DEBOUNCE_MS = 60_000L
    }
}

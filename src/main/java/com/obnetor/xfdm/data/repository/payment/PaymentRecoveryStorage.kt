/*
 * Stores at most one payment recovery record per account in a shared Preferences DataStore,
 * splitting its fields across keys that share an account-specific prefix. get rebuilds the record
 * from those keys, and upsert writes them all in one edit transaction. clear removes them together
 * with the separate last-membership-sync timestamp. That timestamp has its own getter and setter
 * and survives upsert, but not clear. Reads go through readPreferences, so an I/O failure looks
 * the same as nothing stored.
 */
package com.obnetor.xfdm.data.repository.payment

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import app.payment.PaymentRecoveryRecord
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryStage
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * Persists one payment recovery record per account.
 */
@Singleton
class PaymentRecoveryStorage @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    companion object

    /**
     * Builds each key by appending a field name to the prefix, for example account "a1" gives
     * "payment_recovery_a1_trade_no".
     */
    private fun keyPrefix(accountId: String): String = "payment_recovery_${accountId}_"

    /** Reads the current preferences, falling back to empty ones on I/O errors. */
    private suspend fun readPreferences(): Preferences =
        dataStore.data.catch { e ->
            if (e !is IOException) throw e
            // Only IOException is swallowed; any other exception is rethrown to the caller.
            emit(emptyPreferences())
        }.first()

    suspend fun get(accountId: String): PaymentRecoveryRecord? {
        val prefs = readPreferences()
        val p = keyPrefix(accountId)
        val tradeNo = prefs[stringKey("${p}trade_no")]?.trim().orEmpty()
        // A missing or blank trade number means no record, even if other keys remain; because the
        // value is trimmed, a stored "  " also returns null.
        if (tradeNo.isEmpty()) return null
        val stageRaw = prefs[stringKey("${p}stage")]
        // Any other stage string, whether absent or unrecognised, decodes as AwaitingPayment.
        val stage = if (stageRaw == "awaiting_membership_sync") {
            PaymentRecoveryStage.AwaitingMembershipSync
        } else {
            PaymentRecoveryStage.AwaitingPayment
        }
        // This stays null when the key is absent, so the three states of expectPermanent survive a
        // round trip through upsert.
        val expectStored = prefs[booleanKey("${p}expect_permanent")]
        val orderId = prefs[stringKey("${p}order_id")]?.trim()?.takeIf { it.isNotEmpty() }
        // Missing timestamps default to 0 rather than failing.
        val created = prefs[longKey("${p}created_at")] ?: 0L
        val attempt = prefs[longKey("${p}last_attempt")] ?: 0L
        return PaymentRecoveryRecord(
            accountId = accountId,
            tradeNo = tradeNo,
            orderId = orderId,
            stage = stage,
            expectPermanent = expectStored,
            createdAtEpochMs = created,
            lastAttemptEpochMs = attempt,
        )
    }

    suspend fun upsert(record: PaymentRecoveryRecord) {
        val p = keyPrefix(record.accountId)
        val expectKey = booleanKey("${p}expect_permanent")
        dataStore.edit { slot ->
            slot[stringKey("${p}trade_no")] = record.tradeNo
            // A null orderId is stored as an empty string, which get turns back into null through
            // trim and takeIf.
            slot[stringKey("${p}order_id")] = record.orderId ?: ""
            slot[stringKey("${p}stage")] = when (record.stage) {
                PaymentRecoveryStage.AwaitingPayment -> "awaiting_payment"
                PaymentRecoveryStage.AwaitingMembershipSync -> "awaiting_membership_sync"
            }
            val expect = record.expectPermanent
            // Removing the key rather than writing false keeps null distinct from false on the
            // next get.
            if (expect != null) {
                slot[expectKey] = expect
            } else {
                slot.remove(expectKey)
            }
            slot[longKey("${p}created_at")] = record.createdAtEpochMs
            slot[longKey("${p}last_attempt")] = record.lastAttemptEpochMs
        }
    }

    suspend fun clear(accountId: String) {
        val p = keyPrefix(accountId)
        dataStore.edit { slot ->
            slot.remove(stringKey("${p}trade_no"))
            slot.remove(stringKey("${p}order_id"))
            slot.remove(stringKey("${p}stage"))
            slot.remove(booleanKey("${p}expect_permanent"))
            slot.remove(longKey("${p}created_at"))
            slot.remove(longKey("${p}last_attempt"))
            // This key is dropped too, although upsert never writes it.
            slot.remove(longKey("${p}last_membership_sync"))
        }
    }

    /** Epoch ms of the last membership sync stored for this account, or 0 if none. */
    suspend fun getLastMembershipSyncAt(accountId: String): Long {
        val prefs = readPreferences()
        val p = keyPrefix(accountId)
        return prefs[longKey("${p}last_membership_sync")] ?: 0L
    }

    /**
     * The timestamp is written apart from the record keys, so it can exist without a record and is
     * left unchanged by upsert.
     */
    suspend fun setLastMembershipSyncAt(accountId: String, epochMs: Long) {
        val p = keyPrefix(accountId)
        dataStore.edit { slot ->
            slot[longKey("${p}last_membership_sync")] = epochMs
        }
    }
}

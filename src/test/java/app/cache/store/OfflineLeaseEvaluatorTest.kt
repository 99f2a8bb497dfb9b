/*
 * Checks OfflineLeaseEvaluator.evaluate, where null lets playback go on and a LicenseState names
 * the check that failed. One base lease is varied one field or argument at a time through eval.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfflineLeaseEvaluatorTest {
    private val evaluator = OfflineLeaseEvaluator()
    /**
     * Owned by u1, with validUntil at 2,000,000 and no server decision.
     */
    private val lease = OfflineLeaseSnapshot(MediaDownloadAccessScope.SageAccount, "u1", "lease-1", 1_000_000L, 2_000_000L, null)

    /**
     * The defaults pass: owner signed in, both clocks at 1,500,000 (mid-lease), no last known
     * time.
     */
    private fun eval(s: OfflineLeaseSnapshot = lease, user: String? = "u1", wall: Long = 1_500_000L, lastKnown: Long? = null, now: Long = 1_500_000L) =
        evaluator.evaluate(s, user, wall, lastKnown, now)

    @Test
    fun validLeaseOfItsOwnerPlays() = assertNull(eval())

    @Test
    fun checksRunInPriorityOrder() {
        // a server revoke wins even over a missing lease
        assertEquals(LicenseState.Revoked, eval(lease.copy(leaseId = null, lastServerDecision = "must_revoke")))
        // A lease id that is only a space counts as no lease.
        assertEquals(LicenseState.AwaitingAuthorization, eval(lease.copy(leaseId = " ")))
        // validUntil cut to 1,000,000, the snapshot's fourth value, gives AwaitingAuthorization
        // rather than LeaseExpired, although now is 1,500,000.
        assertEquals(LicenseState.AwaitingAuthorization, eval(lease.copy(validUntilEpochMillis = 1_000_000L)))
        // a clock set back more than the tolerance below the last known time
        assertEquals(LicenseState.ClockRollback, eval(wall = 1_100_000L, lastKnown = 1_500_000L))
        // A 200,000 step back passes where the 400,000 step above fails, so the tolerance lies
        // between them.
        assertNull(eval(wall = 1_300_000L, lastKnown = 1_500_000L))
        // expiry holds at validUntil itself
        assertEquals(LicenseState.LeaseExpired, eval(now = 2_000_000L))
        assertEquals(LicenseState.OwnerMismatch, eval(user = "u2"))
        assertEquals(LicenseState.AwaitingAuthorization, eval(lease.copy(accessScope = MediaDownloadAccessScope.PublicInstallation)))
        // With no owner on a PublicInstallation lease, playback needs no signed-in user.
        assertNull(eval(lease.copy(accessScope = MediaDownloadAccessScope.PublicInstallation, ownerUserId = null), user = null))
    }
}

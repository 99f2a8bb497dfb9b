/*
 * Checks MembershipExpiryChecker.isExpiryExtension(old, new), which tells whether a new snapshot
 * moves the membership's expiry on.
 */
package app.payment

import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MembershipExpiryCheckerTest {
    private val t0 = Instant.parse("2026-01-01T00:00:00Z")
    /**
     * Builds a snapshot for account a from its expiry, reliability and permanence.
     */
    private fun snap(expiry: Instant?, reliable: Boolean = true, permanent: Boolean = false) = MembershipSnapshot("a", permanent, expiry, reliable)

    @Test
    fun aPaymentCountsOnlyWhenTheExpiryMoves() {
        // One day later (86,400 seconds) counts.
        assertTrue(MembershipExpiryChecker.isExpiryExtension(snap(t0), snap(t0.plusSeconds(86_400))))
        assertFalse(MembershipExpiryChecker.isExpiryExtension(snap(t0), snap(t0)))
        // A later expiry that is not reliable does not count.
        assertFalse(MembershipExpiryChecker.isExpiryExtension(snap(t0), snap(t0.plusSeconds(86_400), reliable = false)))
        // Losing the expiry counts only when the new snapshot is permanent, as the next line
        // shows.
        assertFalse(MembershipExpiryChecker.isExpiryExtension(snap(t0), snap(null)))
        assertTrue(MembershipExpiryChecker.isExpiryExtension(snap(t0), snap(null, permanent = true)))
        // no reliable earlier expiry: any known new expiry counts
        assertTrue(MembershipExpiryChecker.isExpiryExtension(snap(t0.plusSeconds(999_999), reliable = false), snap(t0)))
    }
}

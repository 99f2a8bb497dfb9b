/*
 * Turns a lifetime flag and an optional expiry into a membership state and a count of whole days
 * left, measured against a now value passed in by the caller.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import java.time.Duration
import java.time.Instant

data class ProfileMembership(
    val state: ProfileMembershipState,
    val expiresAt: Instant?,
    val remainingDays: Int?
) {
    companion object {
        fun resolve(
            expiresAt: Instant?,
            now: Instant,
            lifetime: Boolean
        ): ProfileMembership {
            // Lifetime takes precedence even when an expiry is also given.
            if (lifetime) {
                return ProfileMembership(
                    state = ProfileMembershipState.Lifetime,
                    expiresAt = null,
                    remainingDays = null
                )
            }

            // An expiry equal to now already counts as lapsed, and a lapsed membership carries no
            // date.
            if (expiresAt == null || !expiresAt.isAfter(now)) {
                return ProfileMembership(
                    state = ProfileMembershipState.None,
                    expiresAt = null,
                    remainingDays = null
                )
            }

            // Rounded up, 1.5 days left is 129,600,000 ms, plus 86,399,999, divided by 86,400,000,
            // which gives 2.
            val remainingMillis = Duration.between(now, expiresAt).toMillis().coerceAtLeast(0L)
            // Partial days count as a full day.
            val remainingDays = ((remainingMillis + DAY_MILLIS - 1) / DAY_MILLIS).toInt()

            return ProfileMembership(
                state = ProfileMembershipState.Active,
                expiresAt = expiresAt,
                remainingDays = remainingDays
            )
        }

        private const val DAY_MILLIS = 24L * 60L * 60L * 1000L
    }
}

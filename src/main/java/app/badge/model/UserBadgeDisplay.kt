/*
 * Display data for one badge. isActiveAt treats a null expiry as never expiring and an expiry
 * equal to now as already inactive.
 */
package app.badge.model

import java.time.Instant
import java.util.UUID

data class UserBadgeDisplay(
    val id: UUID,
    val code: String,
    val name: String,
    val description: String,
    val iconPath: String?,
    val iconUrl: String?,
    val expiresAt: Instant?,
) {
    fun isActiveAt(now: Instant): Boolean = expiresAt == null || expiresAt.isAfter(now)
}

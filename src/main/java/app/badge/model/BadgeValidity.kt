/*
 * Keeps the badge only when it is active at the given instant; otherwise returns null.
 */
package app.badge.model

import java.time.Instant

fun filterActive(badge: UserBadgeDisplay?, now: Instant): UserBadgeDisplay? =
    badge?.takeIf { it.isActiveAt(now) }

package badge

import app.badge.model.UserBadgeDisplay
import java.time.Instant

/** The worn badge as shown at [now]: null when none is worn or it has lapsed. */
fun resolveActiveBadge(badge: UserBadgeDisplay?, now: Instant): UserBadgeDisplay? =
    badge?.takeIf { it.isActiveAt(now) }

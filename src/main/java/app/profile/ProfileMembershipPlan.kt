/*
 * Describes one purchasable membership plan with pricing, badge and an optional promotion window;
 * durationDays may be null.
 */
package app.profile

import java.time.Instant

data class ProfileMembershipPlan(
    val id: String,
    val name: String,
    val description: String?,
    val durationDays: Int?,
    val price: Double,
    val originalPrice: Double?,
    val badge: String?,
    val isRecommended: Boolean,
    val isPermanent: Boolean,
    val promotionStartAt: Instant?,
    val promotionEndAt: Instant?
)

package app.profile

import java.time.Instant

/**
 * Both window ends are required. The range is inclusive, so now equal to start or end counts as
 * active.
 */
fun ProfileMembershipPlan.isActive(now: Instant): Boolean {
    val start = promotionStartAt ?: return false
    val end = promotionEndAt ?: return false
    return !now.isBefore(start) && !now.isAfter(end)
}

/**
 * Applies only inside the window and when originalPrice is strictly greater than price; equal
 * prices give false.
 */
fun ProfileMembershipPlan.isDiscountApplicable(now: Instant): Boolean {
    val original = originalPrice ?: return false
    return isActive(now) && original > price
}

/**
 * Splits a tier list into 3 sections.
 *
 * - `promotions`: has a live promotion window ([isActive])
 * - `permanents`: `isPermanent` and not already in `promotions`
 * - `subscriptions`: anything else
 *
 * Inactive plans (past or future promotions) fall through to whichever remaining section matches.
 */
fun List<ProfileMembershipPlan>.toMembershipCatalog(now: Instant): MembershipCatalog {
    if (isEmpty()) return MembershipCatalog.EMPTY
    val promotions = ArrayList<ProfileMembershipPlan>()
    val permanents = ArrayList<ProfileMembershipPlan>()
    val subscriptions = ArrayList<ProfileMembershipPlan>()
    for (plan in this) {
        when {
            // Order matters: an active permanent plan lands in promotions, never in permanents.
            plan.isActive(now) -> promotions.add(plan)
            plan.isPermanent -> permanents.add(plan)
            else -> subscriptions.add(plan)
        }
    }
    return MembershipCatalog(promotions, permanents, subscriptions)
}

/*
 * Holds membership plans split into promotion, permanent and subscription groups.
 */
package app.profile

data class MembershipCatalog(
    val promotions: List<ProfileMembershipPlan>,
    val permanents: List<ProfileMembershipPlan>,
    val subscriptions: List<ProfileMembershipPlan>
) {
    /**
     * Concatenates in a fixed order: promotions first, then permanents, then subscriptions.
     */
    fun all(): List<ProfileMembershipPlan> = promotions + permanents + subscriptions

    fun isEmpty(): Boolean = promotions.isEmpty() && permanents.isEmpty() && subscriptions.isEmpty()

    companion object {
        // Shared instance with all three lists empty, so isEmpty() returns true for it.
        val EMPTY = MembershipCatalog(
            promotions = emptyList(),
            permanents = emptyList(),
            subscriptions = emptyList()
        )
    }
}

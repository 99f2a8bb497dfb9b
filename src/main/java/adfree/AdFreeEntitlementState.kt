/*
 * Holds an account's entitlement snapshot, with flags for an unavailable credential and a pending
 * first sync, plus an optional elapsed time at which that sync started.
 */
package adfree

data class AdFreeEntitlementState(
  val account: AccountIdentity,
  val entitlement: AdFreeEntitlement?,
  val credentialUnavailable: Boolean = false,
  val awaitingFirstSync: Boolean = false,
  val firstSyncStartedElapsedMillis: Long? = null,
) {
  companion object {
    /**
     * Built from defaults only: no account, no entitlement, both flags false and no sync start
     * time.
     */
    val empty: AdFreeEntitlementState = AdFreeEntitlementState(
      account = AccountIdentity.NoAccount,
      entitlement = null,
    )
  }
}

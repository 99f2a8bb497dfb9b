/*
 * Pairs a permit with an optional time anchor and an optional highest trusted time, and checks
 * them when constructed.
 */
package adfree

data class AdFreeEntitlement(
  val permit: AdFreePermit,
  val anchor: TrustedTimeAnchor?,
  val highestTrustedEpochSeconds: Long?,
) {
  init {
    // Null is accepted, but zero or a negative value throws IllegalArgumentException.
    require(highestTrustedEpochSeconds == null || highestTrustedEpochSeconds > 0L) {
      "Highest trusted time must be positive when present"
    }
  }
}

/*
 * Ties a server-issued time to local elapsed-realtime and wall-clock readings and an optional boot
 * marker.
 */
package adfree

data class TrustedTimeAnchor(
  val serverIssuedAtEpochSeconds: Long,
  val elapsedRealtimeMillis: Long,
  val wallClockEpochSeconds: Long,
  val bootMarker: String?,
) {
  init {
    // Both epoch-second values must be positive, while elapsed realtime may be zero; any violation
    // throws IllegalArgumentException.
    require(serverIssuedAtEpochSeconds > 0L) { "Anchor server time must be positive" }
    require(elapsedRealtimeMillis >= 0L) { "Anchor elapsed realtime must not be negative" }
    require(wallClockEpochSeconds > 0L) { "Anchor wall clock must be positive" }
  }
}

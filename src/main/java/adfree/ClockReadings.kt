/*
 * Captures elapsed-realtime and wall-clock readings plus an optional boot marker, and checks them
 * when constructed.
 */
package adfree

data class ClockReadings(
  val elapsedRealtimeMillis: Long,
  val wallClockEpochSeconds: Long,
  val bootMarker: String?,
) {
  init {
    // Zero elapsed time is allowed, but the wall clock must be positive.
    require(elapsedRealtimeMillis >= 0L) { "Elapsed realtime must not be negative" }
    require(wallClockEpochSeconds > 0L) { "Wall clock must be positive" }
  }
}

/*
 * Holds a server clock reading, the host lease end and the control epoch.
 */
package app.valralia

import java.time.Instant

data class ValraLiaLiveness(
    val serverNow: Instant,
    val hostLeaseUntil: Instant,
    val controlEpoch: Long
)

/*
 * Permit string plus optional time anchor and highest trusted epoch seconds.
 */
package app.permit

import adfree.TrustedTimeAnchor

data class StoredAdFreePermitRecord(
    val permit: String,
    val anchor: TrustedTimeAnchor?,
    val highestTrustedEpochSeconds: Long?
)

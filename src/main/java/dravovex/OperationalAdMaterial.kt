/*
 * Describes one ad creative for a placement, with grid position, text, image and click URLs, a
 * sort value, and optional start and expiry times.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.Instant

data class OperationalAdMaterial(
    val id: String,
    val placement: AdPlacementCode,
    val row: Int,
    val column: Int,
    val title: String,
    val imageUrl: String,
    val clickUrl: String,
    val altText: String?,
    val startsAt: Instant?,
    val expiresAt: Instant?,
    val sortOrder: Int
)

/*
 * Holds per-session counts, last-shown instants and per-day counts, each keyed by placement, plus
 * an overall daily count and its date.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import java.time.Instant
import java.time.LocalDate

data class AdFrequencyState(
    val sessionId: String?,
    val sessionShownCounts: Map<AdPlacementCode, Int>,
    val lastShownAt: Map<AdPlacementCode, Instant>,
    val dailyDate: LocalDate?,
    val dailyCount: Int,
    val placementDailyCounts: Map<AdPlacementCode, Int>,
)

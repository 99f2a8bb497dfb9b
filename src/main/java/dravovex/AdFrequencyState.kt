package dravovex

import java.time.Instant
import java.time.LocalDate

/**
 * Plain value; equality compares all six fields, including the contents of each map.
 */
data class AdFrequencyState(
    val sessionId: String?,
    val sessionShownCounts: Map<String, Int>,
    val lastShownAt: Map<String, Instant>,
    val dailyDate: LocalDate?,
    val dailyCount: Int,
    val placementDailyCounts: Map<String, Int>,
)

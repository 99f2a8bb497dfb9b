/*
 * Holds one time span of a monitor's history with the health recorded for it.
 */
package app.status

import com.obnetor.xfdm.domain.model.status.MonitorHealth

data class HistoryCell(
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
    val status: MonitorHealth,
)

/*
 * Pairs a monitor's current health with its history of timed cells.
 */
package app.status

import com.obnetor.xfdm.domain.model.status.MonitorHealth

data class MonitorStatus(
    val id: String,
    val name: String,
    val current: MonitorHealth,
    val history: List<HistoryCell>,
)

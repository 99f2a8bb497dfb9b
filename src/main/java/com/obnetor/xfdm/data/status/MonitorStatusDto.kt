/*
 * Holds a serialized monitor status, with its id read from the monitor_id key, and converts it to
 * the domain type.
 */
package com.obnetor.xfdm.data.status

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.status.MonitorStatus

@Serializable
data class MonitorStatusDto(
    @SerialName("monitor_id") val monitorId: String,
    val name: String = "",
    val status: String = "",
    val history: List<HistoryCellDto> = emptyList(),
) {
    /**
     * Omitted fields default to empty values; history cells map one-to-one and keep their list
     * order.
     */
    fun toDomain() = MonitorStatus(
        monitorId,
        name,
        status.monitorHealthOf(),
        history.map { it.toDomain() },
    )
}

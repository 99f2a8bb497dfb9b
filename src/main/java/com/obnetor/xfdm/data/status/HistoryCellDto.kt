package com.obnetor.xfdm.data.status

import app.status.HistoryCell
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of a single history cell of a monitor.
 */
@Serializable
data class HistoryCellDto(
    @SerialName("start_ts") val startTs: Long = 0,
    @SerialName("end_ts") val endTs: Long = 0,
    val status: String = "",
) {
    /**
     * Timestamps pass through unchanged and default to 0 when absent; status text is converted by
     * monitorHealthOf.
     */
    fun toDomain(): HistoryCell = HistoryCell(
        startEpochSeconds = startTs,
        endEpochSeconds = endTs,
        status = status.monitorHealthOf(),
    )
}

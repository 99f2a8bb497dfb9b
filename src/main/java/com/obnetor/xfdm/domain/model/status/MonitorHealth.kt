package com.obnetor.xfdm.domain.model.status

/** Monitor health as reported by the status API. */
enum class MonitorHealth {
    /**
     * UNKNOWN stays apart from DOWN, so a monitor with no report is not counted as down.
     */
    UP,
    DOWN,
    DEGRADED,
    MAINTENANCE,
    UNKNOWN
}

/*
 * Three stages a maintenance can be in: ongoing, scheduled or completed.
 */
package com.obnetor.xfdm.domain.model.status

enum class MaintenanceStatus {
    ONGOING,
    SCHEDULED,
    COMPLETED
}

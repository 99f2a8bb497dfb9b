/*
 * Holds one report's outcome label plus optional id, target and reason label.
 */
package com.obnetor.xfdm.feature.notification

data class ReportDetail(
    val outcomeLabel: String,
    val reportId: String?,
    val target: String?,
    val reasonLabel: String?,
)

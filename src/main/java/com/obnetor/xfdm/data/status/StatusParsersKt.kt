/*
 * String extensions turn raw status text into domain enum values, each delegating to a private
 * parser that matches without regard to case and falls back to a default instead of throwing.
 */
package com.obnetor.xfdm.data.status

import com.obnetor.xfdm.domain.model.status.DataFreshness
import com.obnetor.xfdm.domain.model.status.MaintenanceStatus
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import com.obnetor.xfdm.domain.model.status.ServiceId

internal fun String.dataFreshnessOf(): DataFreshness = parseDataFreshness(this)

internal fun String.maintenanceStatusOf(): MaintenanceStatus = parseMaintenanceStatus(this)

internal fun String.monitorHealthOf(): MonitorHealth = parseMonitorHealth(this)

internal fun String.serviceIdBySlugOrDefault(default: ServiceId): ServiceId =
    findServiceIdBySlug(this, default)

private fun parseDataFreshness(value: String): DataFreshness =
    when (value.lowercase()) {
        "live" -> DataFreshness.LIVE
        "stale" -> DataFreshness.STALE
        else -> DataFreshness.UNKNOWN
    }

/**
 * Any unrecognised text, empty included, becomes SCHEDULED rather than an unknown value.
 */
private fun parseMaintenanceStatus(value: String): MaintenanceStatus =
    when (value.lowercase()) {
        "ongoing" -> MaintenanceStatus.ONGOING
        "completed" -> MaintenanceStatus.COMPLETED
        else -> MaintenanceStatus.SCHEDULED
    }

/**
 * Matches against the enum constant names themselves, so renaming a MonitorHealth constant changes
 * which inputs parse; "unknown" and "UNKNOWN" both give UNKNOWN.
 */
private fun parseMonitorHealth(value: String): MonitorHealth =
    MonitorHealth.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: MonitorHealth.UNKNOWN

/**
 * The first declared entry wins if two slugs match; the caller chooses the fallback.
 */
private fun findServiceIdBySlug(slug: String, default: ServiceId): ServiceId =
    ServiceId.entries.firstOrNull { it.slug.equals(slug, ignoreCase = true) } ?: default

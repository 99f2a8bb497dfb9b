/*
 * Bundles the animeListJson and recentlyUpdatedJson strings into one kotlinx-serializable value.
 */
package com.obnetor.xfdm.data.supabase.schedule

import kotlinx.serialization.Serializable

/**
 * Encoding writes both fields as plain string values, whatever text they contain.
 */
@Serializable
internal data class ScheduleSnapshot(
    val animeListJson: String,
    val recentlyUpdatedJson: String,
)

/*
 * Deserializes an incident row into the domain incident, dropping rows with no usable id after
 * trimming and giving a blank title or state a fixed default.
 */
package com.obnetor.xfdm.data.supabase.play

import app.brasanex.BrasaNexIncident
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrasaNexIncidentDto(
    val id: String? = null,
    val title: String? = null,
    val state: String? = null,
    @SerialName("status_url") val statusUrl: String? = null,
) {
    fun toDomainOrNull(): BrasaNexIncident? {
        val key = id?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return BrasaNexIncident(
            id = key,
            title = title?.trim()?.takeIf { it.isNotEmpty() } ?: "已知故障",
            state = state?.trim()?.takeIf { it.isNotEmpty() } ?: "active",
            statusUrl = statusUrl?.trim()?.takeIf { it.startsWith("https://") },
        )
    }
}

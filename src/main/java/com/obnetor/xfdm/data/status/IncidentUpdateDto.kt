/*
 * Holds one incident update from serialized data, with defaults for every field, and copies it
 * unchanged into the domain IncidentUpdate.
 */
package com.obnetor.xfdm.data.status

import app.status.IncidentUpdate
import kotlinx.serialization.Serializable

@Serializable
data class IncidentUpdateDto(
    val at: Long = 0,
    val state: String = "",
    val body: String = "",
) {
    fun toDomain(): IncidentUpdate = IncidentUpdate(atEpochSeconds = at, state = state, body = body)
}

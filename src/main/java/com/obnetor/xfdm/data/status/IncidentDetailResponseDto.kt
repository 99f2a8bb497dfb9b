package com.obnetor.xfdm.data.status

import kotlinx.serialization.Serializable

/** Wire form of an incident detail response. */
@Serializable
internal data class IncidentDetailResponseDto(
    val incident: IncidentDto,
)

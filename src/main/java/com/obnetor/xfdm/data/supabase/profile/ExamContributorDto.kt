/*
 * Serializable contributor record: display_name maps to displayName, defaulting to an empty
 * string, and avatar may be absent.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExamContributorDto(
    @SerialName("display_name")
    val displayName: String = "",
    val avatar: ExamContributorAvatarDto? = null,
)

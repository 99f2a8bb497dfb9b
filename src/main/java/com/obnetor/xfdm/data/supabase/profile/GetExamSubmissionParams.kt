/*
 * Serializable argument holding one id, encoded under key p_id.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetExamSubmissionParams(
    @SerialName("p_id")
    val id: String
)

/*
 * Serializes an attempt id and a JSON answers object under the p_attempt_id and p_answers keys.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class SubmitExamParams(
    @SerialName("p_attempt_id")
    val attemptId: String,
    @SerialName("p_answers")
    val answers: JsonObject
)

/*
 * Bundles the arguments for submitting an exam question, encoded under each SerialName's
 * p_-prefixed key, with the options passed as a raw JSON array.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Only submitterNote may be null, and a null is encoded as JSON null unless the Json instance
 * turns explicitNulls off.
 */
@Serializable
internal data class SubmitExamQuestionParams(
    @SerialName("p_submission_key") val submissionKey: String,
    @SerialName("p_body") val body: String,
    @SerialName("p_options") val options: JsonArray,
    @SerialName("p_correct_option") val correctOption: String,
    @SerialName("p_explanation") val explanation: String,
    @SerialName("p_submitter_note") val submitterNote: String?,
    @SerialName("p_show_contributor") val showContributor: Boolean,
)

/*
 * Fields serialize to one JSON object under the p_-prefixed SerialName keys, not the Kotlin
 * property names.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * The options property is a raw JsonArray, so its elements serialize exactly as given.
 */
@Serializable
internal data class ReviseExamSubmissionParams(
    @SerialName("p_id") val id: String,
    @SerialName("p_expected_version") val expectedVersion: Int,
    @SerialName("p_body") val body: String,
    @SerialName("p_options") val options: JsonArray,
    @SerialName("p_correct_option") val correctOption: String,
    @SerialName("p_explanation") val explanation: String,
    @SerialName("p_submitter_note") val submitterNote: String?,
)

package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded keys are the p_ serial names; renaming these properties doesn't alter the JSON.
 */
@Serializable
internal data class WithdrawExamSubmissionParams(
    @SerialName("p_id") val id: String,
    @SerialName("p_expected_version") val expectedVersion: Int,
)

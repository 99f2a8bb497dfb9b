/*
 * Request body for a challenge action, with installation, key, version, channel and SDK fields.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys come from SerialName; other fields keep their property names as keys.
 */
@Serializable
internal data class ChallengeRequestDto(
    val action: String = "challenge",
    @SerialName("installation_id") val installationId: String,
    @SerialName("key_id") val keyId: String,
    @SerialName("version_code") val versionCode: Int,
    val channel: String,
    @SerialName("sdk_int") val sdkInt: Int,
)

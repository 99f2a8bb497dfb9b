package com.obnetor.xfdm.data.supabase.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The release the server picked. release_id may come as a string or a number, so it stays a JSON
 * element until the parser checks it.
 */
@Serializable
internal data class AppUpdateReleaseDto(
    @SerialName("release_id") val releaseId: JsonElement,
    val channel: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    @SerialName("minimum_sdk") val minimumSdk: Int? = null,
    @SerialName("apk_url") val apkUrl: String,
    @SerialName("apk_sha256") val apkSha256: String,
    @SerialName("apk_size_bytes") val apkSizeBytes: Long,
    @SerialName("release_notes") val releaseNotes: String? = null,
    @SerialName("update_message") val updateMessage: String? = null,
    val patch: AppUpdatePatchDto? = null,
)

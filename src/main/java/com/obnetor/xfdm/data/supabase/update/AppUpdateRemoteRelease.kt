/*
 * Holds one release the server offers: version, channel, full APK with checksum and size, optional
 * texts, and an optional patch.
 */
package com.obnetor.xfdm.data.supabase.update

data class AppUpdateRemoteRelease(
    val releaseId: String,
    val channel: String,
    val versionCode: Int,
    val versionName: String,
    val minimumSdk: Int?,
    val apkUrl: String,
    val apkSha256: String,
    val apkSizeBytes: Long,
    val releaseNotes: String?,
    val updateMessage: String?,
    val patch: AppUpdateRemotePatch?,
)

/*
 * Holds version, SDK level, build channel and application id together.
 */
package com.obnetor.appupdate

data class AppUpdatePlatformInfo(
    val versionName: String,
    val versionCode: Int,
    val sdkInt: Int,
    val buildChannel: String,
    val applicationId: String,
)

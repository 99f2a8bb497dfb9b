/*
 * Gathers device and app build details from the Android build constants and the package manager,
 * and packages them as a JSON payload and a user-agent string. The device and version values are
 * read lazily on first access and then reused by every payload this instance builds.
 */
package com.obnetor.xfdm.data.supabase.feedback

import android.content.Context
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import app.feedback.ProductFeedbackEpisodeRefs
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class ProductFeedbackEnvProvider @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    val deviceModel: String by lazy { readDeviceName() }
    val appVersion: String by lazy { readVersionName() }
    val appBuild: Long by lazy { readVersionCode() }
    /**
     * Rebuilt on each read, e.g. "Android 14 · Google Pixel 7 · v1.2.0", and its first read
     * triggers the lazy device and version lookups.
     */
    val userAgent: String get() = "Android ${Build.VERSION.RELEASE} · $deviceModel · v$appVersion"

    fun buildPayload(refs: ProductFeedbackEpisodeRefs? = null): JsonObject {
        val payload = buildJsonObject {
            put("os", "android")
            put("os_version", Build.VERSION.RELEASE)
            put("sdk_int", Build.VERSION.SDK_INT)
            put("device", deviceModel)
            put("app_version", appVersion)
            put("app_build", appBuild)
        }
        return withReferenceIds(payload, refs)
    }

    /**
     * Any failure while reading the package info yields 0 rather than an exception.
     */
    private fun readVersionCode(): Long = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }.getOrDefault(0L)

    /**
     * A failed lookup, a null name or a blank name all become "unknown".
     */
    private fun readVersionName(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty().ifBlank { "unknown" }

    /**
     * Trims and drops empty parts and a repeated value, so "Google" and "Pixel 7" give "Google
     * Pixel 7", equal parts appear once, and two blanks give "Unknown device".
     */
    private fun readDeviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString(" ")
        .ifBlank { "Unknown device" }
}

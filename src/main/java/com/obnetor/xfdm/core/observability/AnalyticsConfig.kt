package com.obnetor.xfdm.core.observability

/** Process-level options for crash reporting (Bugly). */
data class AnalyticsConfig(
    val appId: String,
    val version: String,
    val versionCode: Int,
    val channel: String,
    val debugLogging: Boolean,
    val isMainProcess: Boolean = true,
    val anrReportingEnabled: Boolean = true,
    val nativeCrashReportingEnabled: Boolean = true,
) {
    /** A trimmed copy, or null when the app id or version is missing or the channel is no slug. */
    fun normalize(): AnalyticsConfig? {
        val cleanAppId = appId.trim()
        val cleanVersion = version.trim()
        val cleanChannel = channel.trim().lowercase()
        val valid = cleanAppId.isNotEmpty() && cleanVersion.isNotEmpty() && versionCode >= 1 &&
            ValidationPatterns.SLUG_PATTERN.matches(cleanChannel)
        return if (valid) copy(appId = cleanAppId, version = cleanVersion, channel = cleanChannel) else null
    }
}

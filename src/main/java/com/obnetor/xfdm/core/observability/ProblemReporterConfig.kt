package com.obnetor.xfdm.core.observability

import com.obnetor.xfdm.core.update.ConfiguredUpdateOrigin
import java.net.URI
import java.util.Locale

/** Process-level options for problem reporting. */
data class ProblemReporterConfig(
    val dsn: String,
    val release: String,
    val versionCode: Int,
    val channel: String,
    val environment: String,
    val debugLogging: Boolean,
    val isMainProcess: Boolean,
) {
    /**
     * Returns a trimmed copy, or null when any check fails. versionCode and both flags pass
     * through unchanged.
     */
    fun sanitized(): ProblemReporterConfig? {
        val cleanDsn = dsn.trim()
        val cleanRelease = release.trim()
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val cleanChannel = channel.trim().lowercase(Locale.ROOT)
        val cleanEnvironment = environment.trim().lowercase(Locale.ROOT)
        val uri = runCatching { URI(cleanDsn) }.getOrNull() ?: return null
        // The DSN needs https (or the origin of the backend setting), a host, user info and a path,
        // with no query or fragment. Release must be 1–96 characters.
        val valid = (uri.scheme == "https" || ConfiguredUpdateOrigin.matches(cleanDsn)) &&
            !uri.host.isNullOrBlank() &&
            !uri.userInfo.isNullOrBlank() &&
            !uri.path.isNullOrBlank() &&
            uri.query == null &&
            uri.fragment == null &&
            cleanRelease.isNotEmpty() && cleanRelease.length <= 96 &&
            versionCode >= 1 &&
            ValidationPatterns.SLUG_PATTERN.matches(cleanChannel) &&
            ValidationPatterns.SLUG_PATTERN.matches(cleanEnvironment)
        return if (valid) copy(dsn = cleanDsn, release = cleanRelease, channel = cleanChannel, environment = cleanEnvironment) else null
    }
}

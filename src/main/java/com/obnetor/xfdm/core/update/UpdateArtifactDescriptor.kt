/*
 * Checks release metadata at construction and throws IllegalArgumentException on the first rule
 * that fails. releaseId, versionCode and minSdk must be positive, and the APK must be 1 byte to
 * 512 MiB. The SHA-256 must be 64 hex digits, and the package name must be dotted.
 * normalizedSha256 holds the lowercase digest.
 */
package com.obnetor.xfdm.core.update

import java.util.Locale

/**
 * Immutable remote artifact contract.
 */
data class UpdateArtifactDescriptor(
    val releaseId: Long,
    val downloadUrl: String,
    val apkSizeBytes: Long,
    val apkSha256: String,
    val packageName: String,
    val versionCode: Long,
    val minSdk: Int,
) {
    init {
        require(releaseId > 0L) { "releaseId must be positive" }
        require(apkSizeBytes in 1L..MAX_APK_SIZE_BYTES) { "APK size is outside the accepted range" }
        require(SHA256_PATTERN.matches(apkSha256)) { "APK SHA-256 is invalid" }
        require(PACKAGE_NAME_PATTERN.matches(packageName)) { "Expected update package is invalid" }
        require(versionCode > 0L) { "versionCode must be positive" }
        require(minSdk > 0) { "minSdk must be positive" }
    }

    val normalizedSha256: String = apkSha256.lowercase(Locale.US)

    private companion object {
        const val MAX_APK_SIZE_BYTES = 512L * 1024L * 1024L
        val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
        // Needs two or more dot-separated segments, each starting with a letter: "a.b" passes,
        // while "app" and "a.1b" fail.
        val PACKAGE_NAME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    }
}

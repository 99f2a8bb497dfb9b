/*
 * Holds one app release, and its constructor throws IllegalArgumentException at the first failed
 * check. The checks cover a blank ID or name, a non-positive version code or size, an out-of-range
 * minimum SDK, a malformed digest and an unaccepted APK URL. Channel, notes, message and patch go
 * unchecked.
 */
package app.update

import com.obnetor.xfdm.core.update.ConfiguredUpdateOrigin

data class AppUpdateRelease(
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
    val patch: AppUpdatePatch?
) {
    companion object {
        /**
         * This needs exactly 64 lowercase hex characters, so an uppercase digest fails.
         */
        private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    }

    init {
        require(releaseId.isNotBlank()) { "Release ID must not be blank" }
        require(versionCode > 0) { "Release version code must be positive" }
        require(versionName.isNotBlank()) { "Release version name must not be blank" }
        // Null means no minimum; otherwise the range is 1 to 100 inclusive, so 0 fails.
        require(minimumSdk == null || minimumSdk in 1..100) { "Release minimum SDK is invalid" }
        require(apkUrl.startsWith("https://") || ConfiguredUpdateOrigin.matches(apkUrl)) { "Release APK URL must use HTTPS" }
        require(sha256Pattern.matches(apkSha256)) { "Release APK SHA-256 is invalid" }
        require(apkSizeBytes > 0L) { "Release APK size must be positive" }
    }
}

/*
 * Describes a downloadable binary patch and refuses construction unless the URL is HTTPS or
 * matches the configured origin, the hash is 64 lowercase hex digits, the size is positive, and
 * the algorithm is hdiffpatch.
 */
package app.update

import com.obnetor.xfdm.core.update.ConfiguredUpdateOrigin

data class AppUpdatePatch(
    val patchUrl: String,
    val patchSha256: String,
    val patchSizeBytes: Long,
    val algorithm: String,
) {
    init {
        require(patchUrl.startsWith("https://") || ConfiguredUpdateOrigin.matches(patchUrl)) { "Patch URL must use HTTPS" }
        require(sha256Pattern.matches(patchSha256)) { "Patch SHA-256 is invalid" }
        require(patchSizeBytes > 0) { "Patch size must be positive" }
        require(algorithm == "hdiffpatch") { "Unsupported patch algorithm: $algorithm" }
    }

    companion object {
        private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    }
}

package app.update

data class AppUpdatePatch(
    val patchUrl: String,
    val patchSha256: String,
    val patchSizeBytes: Long,
    val algorithm: String,
) {
    init {
        require(patchUrl.startsWith("https://")) { "Patch URL must use HTTPS" }
        require(sha256Pattern.matches(patchSha256)) { "Patch SHA-256 is invalid" }
        require(patchSizeBytes > 0) { "Patch size must be positive" }
        require(algorithm == "hdiffpatch") { "Unsupported patch algorithm: $algorithm" }
    }

    companion object {
        /**
         * Exactly 64 lowercase hex characters; uppercase digests fail.
         */
        private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    }
}

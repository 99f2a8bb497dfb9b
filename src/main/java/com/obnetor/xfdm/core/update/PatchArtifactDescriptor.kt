/*
 * Describes a downloadable delta patch and rejects bad metadata at construction. The size must be
 * 1 byte to 256 MiB (268,435,456 bytes), the SHA-256 must be 64 hex digits in either case, and the
 * algorithm must be hdiffpatch. normalizedSha256 holds the lowercase digest.
 */
package com.obnetor.xfdm.core.update

import java.util.Locale

data class PatchArtifactDescriptor(
    val patchUrl: String,
    val patchSizeBytes: Long,
    val patchSha256: String,
    val algorithm: String,
) {
    init {
        require(patchSizeBytes in 1L..MAX_PATCH_SIZE_BYTES) { "Patch size is outside the accepted range" }
        require(SHA256_PATTERN.matches(patchSha256)) { "Patch SHA-256 is invalid" }
        require(algorithm == "hdiffpatch") { "Unsupported delta algorithm: $algorithm" }
    }

    val normalizedSha256: String = patchSha256.lowercase(Locale.US)

    private companion object {
        const val MAX_PATCH_SIZE_BYTES = 256L * 1024L * 1024L
        val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    }
}

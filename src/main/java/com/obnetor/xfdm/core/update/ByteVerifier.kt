/*
 * Checks a downloaded file against an expected byte length and SHA-256 hex digest, throwing
 * UpdateSecurityException on the first mismatch.
 */
package com.obnetor.xfdm.core.update

import java.io.File
import java.security.MessageDigest

class ByteVerifier {

    fun verify(file: File, sizeBytes: Long, expectedSha256: String) {
        // A missing path or a directory fails as SIZE_MISMATCH, and the length check runs before
        // hashing, so a file of the wrong size is never read.
        if (!file.isFile || file.length() != sizeBytes) {
            throw UpdateSecurityException(
                UpdateFailureCode.SIZE_MISMATCH,
                "Downloaded APK size does not match the release contract",
            )
        }
        // An odd-length or non-hex expected digest fails as HASH_MISMATCH before the file is
        // opened.
        val expected = expectedSha256.hexToBytes()
            ?: throw UpdateSecurityException(
                UpdateFailureCode.HASH_MISMATCH,
                "Expected APK SHA-256 is invalid",
            )
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // A decoded expected value that is not 32 bytes long never matches the digest, so it also
        // ends as HASH_MISMATCH.
        if (!MessageDigest.isEqual(expected, digest.digest())) {
            throw UpdateSecurityException(
                UpdateFailureCode.HASH_MISMATCH,
                "Downloaded APK SHA-256 does not match the release contract",
            )
        }
    }
}

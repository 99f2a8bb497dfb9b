/*
 * Decides whether a downloaded update APK may be installed. verify first checks the file's bytes
 * against the descriptor's size and SHA-256 through ByteVerifier, then reads the package identity
 * through the ChecksumCalculator and compares it with the descriptor and the request. Each failed
 * check throws UpdateSecurityException with its own UpdateFailureCode, so the first check that
 * fails in the order below decides the reported code. Signer pins are normalized once at
 * construction and shared by every call, and create wires in the PackageManager-backed identifier
 * and the built-in pin list.
 */
package com.obnetor.xfdm.core.update

import android.content.Context
import java.util.Locale

class ArchiveVerifier(
    private val inspector: ChecksumCalculator,
    trustedSignerSha256s: Set<String>,
    private val byteVerifier: ByteVerifier = ByteVerifier(),
) {

    /**
     * Pins are lowercased and deduplicated in insertion order. A non-empty set must be all
     * 64-character lowercase hex or construction throws, while an empty set is accepted here and
     * rejected at verify time with SIGNER_PIN_MISSING.
     */
    private val trustedSigners = trustedSignerSha256s
        .mapTo(LinkedHashSet<String>()) { pin -> pin.lowercase(Locale.US) }
        .also { pins -> require(pins.isEmpty() || pins.all(sha256Pattern::matches)) { "Trusted signer pin is invalid" } }

    fun verify(
        downloaded: DownloadedUpdateArtifact,
        request: ApkArchiveVerificationRequest,
    ): VerifiedUpdateArtifact {
        val descriptor = request.descriptor
        // Rejects a file paired with a different descriptor than the one the request was built
        // from.
        require(downloaded.descriptor == descriptor) { "Artifact descriptor changed before install" }

        byteVerifier.verify(downloaded.file, descriptor.apkSizeBytes, descriptor.normalizedSha256)
        if (trustedSigners.isEmpty()) {
            throw UpdateSecurityException(
                UpdateFailureCode.SIGNER_PIN_MISSING,
                "No official update signer is configured",
            )
        }

        val identity = inspector.computeChecksum(downloaded.file)
            ?: throw UpdateSecurityException(
                UpdateFailureCode.ARCHIVE_UNREADABLE,
                "PackageManager could not parse the downloaded APK",
            )
        if (identity.packageName != descriptor.packageName) {
            throw UpdateSecurityException(UpdateFailureCode.PACKAGE_MISMATCH, "APK package is invalid")
        }
        if (identity.versionCode != descriptor.versionCode) {
            throw UpdateSecurityException(UpdateFailureCode.VERSION_MISMATCH, "APK version is invalid")
        }
        // Example: with currentVersionCode 42, an APK at versionCode 42 passes the descriptor
        // check above but fails here with VERSION_NOT_NEWER, while 43 passes.
        if (identity.versionCode <= request.currentVersionCode) {
            throw UpdateSecurityException(
                UpdateFailureCode.VERSION_NOT_NEWER,
                "Normal update installation requires a strictly newer version",
            )
        }
        if (identity.minSdk != descriptor.minSdk) {
            throw UpdateSecurityException(UpdateFailureCode.SDK_MISMATCH, "APK minSdk is invalid")
        }
        if (identity.minSdk > request.deviceSdk) {
            throw UpdateSecurityException(UpdateFailureCode.SDK_INCOMPATIBLE, "APK requires a newer SDK")
        }
        // Any APK with more than one signer is rejected outright. Otherwise at least one lineage
        // digest must equal a pin as an exact string, so lineage digests only match when they are
        // lowercase hex.
        if (identity.hasMultipleSigners || identity.signingLineageSha256s.none(trustedSigners::contains)) {
            throw UpdateSecurityException(
                UpdateFailureCode.SIGNER_MISMATCH,
                "APK signer is outside the official signing lineage",
            )
        }
        return VerifiedUpdateArtifact(downloaded = downloaded, archive = identity)
    }

    companion object {
        val sha256Pattern = Regex("^[0-9a-f]{64}$")

        /**
         * The pin text is split on commas, trimmed and cleared of blank entries; the constructor
         * then lowercases and validates it.
         */
        fun create(context: Context): ArchiveVerifier {
            val packageManager = context.packageManager
            return ArchiveVerifier(
                inspector = ApkArchiveIdentifier(packageManager),
                trustedSignerSha256s = "1ed0e22ecda333db7733e819d92661712a394f090c85354dec9a0c5733a56e21"
                    .split(',')
                    .map { it.trim() }
                    .filterTo(LinkedHashSet<String>()) { it.isNotEmpty() },
            )
        }
    }
}

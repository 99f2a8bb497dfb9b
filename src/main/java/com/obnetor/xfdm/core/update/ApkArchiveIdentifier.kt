/*
 * Reads an APK file on disk into an ApkArchiveIdentity with its package name, version code,
 * minimum SDK and SHA-256 fingerprints of its signing certificates. On SDK 36 and above a
 * reflective signing check runs first, and any failure there ends the call. Otherwise the archive
 * is parsed through the injected PackageManager, and identityOf turns its signing data into sets
 * of hex digests. Every failure path returns null rather than throwing.
 */
package com.obnetor.xfdm.core.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

internal class ApkArchiveIdentifier(
    private val packageManager: PackageManager,
) : ChecksumCalculator {
    override fun computeChecksum(apkFile: File): ApkArchiveIdentity? {
        // Below SDK 36 this gate is skipped, and only the archive parse below decides.
        if (Build.VERSION.SDK_INT >= 36) {
            // Second argument is the minimum accepted signing scheme version. The call is made by
            // name because the API 36 member is not in the SDK this is compiled against.
            runCatching {
                // A thrown exception and a null result both return null from computeChecksum, so
                // the archive is then never parsed.
                PackageManager::class.java
                    .getMethod("getVerifiedSigningInfo", String::class.java, Int::class.javaPrimitiveType)
                    .invoke(null, apkFile.absolutePath, 2)
            }.getOrNull() ?: return null
        }

        val packageInfo = packageManager.getPackageArchiveInfo(
            apkFile.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: return null
        return identityOf(packageInfo)
    }

    private fun identityOf(packageInfo: PackageInfo): ApkArchiveIdentity? {
        val signing = packageInfo.signingInfo ?: return null
        val currentSigners = (signing.apkContentsSigners ?: emptyArray<Signature>())
            .map(::sha256Hex)
            .toSet()
        // With several current signers, the lineage is reported as those same signers; the
        // certificate history is used only for a single signer.
        val lineageSigners = if (signing.hasMultipleSigners()) {
            currentSigners
        } else {
            (signing.signingCertificateHistory ?: emptyArray<Signature>())
                .map(::sha256Hex)
                .toSet()
        }
        if (currentSigners.isEmpty() || lineageSigners.isEmpty()) return null

        val applicationInfo = packageInfo.applicationInfo ?: return null
        return ApkArchiveIdentity(
            packageName = packageInfo.packageName,
            versionCode = packageInfo.longVersionCode,
            minSdk = applicationInfo.minSdkVersion,
            currentSignerSha256s = currentSigners,
            signingLineageSha256s = lineageSigners,
            hasMultipleSigners = signing.hasMultipleSigners(),
        )
    }

    private fun sha256Hex(signature: Signature): String {
        // Masking with 0xff keeps negative bytes positive, so -1 prints as ff; a 32-byte digest
        // gives 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}

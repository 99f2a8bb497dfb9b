/*
 * Downloads a binary delta patch, applies it to the base APK and checks the result against the
 * release's declared size and SHA-256. downloadAndApply first reuses an already verified APK for
 * the same release. Otherwise it validates the patch URL, streams the patch through downloadPatch,
 * checks it with verify and hands base and patch to the patch applier. Security and IO failures
 * become FallbackRequired outcomes after the temporary files are removed.
 */
package com.obnetor.xfdm.core.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DeltaUpdateDownloader(
    context: Context,
    private val deltaPatcher: PatchGenerator = HPatchApplier(),
    private val urlPolicy: PatchUrlValidator = PatchUrlValidator(),
    private val byteVerifier: ByteVerifier = ByteVerifier(),
    private val connectionFactory: (String) -> HttpURLConnection = { rawUrl ->
        (URL(rawUrl).openConnection() as HttpURLConnection)
    },
) {
    // Work files live in the no-backup directory, which is created on construction.
    private val workDir = File(context.noBackupFilesDir, "updates").apply { mkdirs() }

    suspend fun downloadAndApply(
        descriptor: UpdateArtifactDescriptor,
        patch: PatchArtifactDescriptor,
        baseApkFile: File,
        onProgress: (DownloadProgress) -> Unit,
    ): InstallOutcome = withContext(Dispatchers.IO) {
        // For example, releaseId 7 and versionCode 42 give release-7-42, so the files are
        // release-7-42.hpatch, release-7-42.patched.apk and release-7-42.apk. A repeated call for
        // that release finds the same files.
        val releaseKey = "release-${descriptor.releaseId}-${descriptor.versionCode}"
        val patchFile = File(workDir, "$releaseKey.hpatch")
        val patchedApkTmp = File(workDir, "$releaseKey.patched.apk")
        val targetApkFile = File(workDir, "$releaseKey.apk")

        if (targetApkFile.isFile) {
            try {
                byteVerifier.verify(targetApkFile, descriptor.apkSizeBytes, descriptor.normalizedSha256)
                return@withContext InstallOutcome.Applied(
                    DownloadedUpdateArtifact(descriptor = descriptor, file = targetApkFile),
                )
            } catch (_: UpdateSecurityException) {
                // A cached APK that fails verification is discarded, and the patch path runs
                // again.
                targetApkFile.delete()
            }
        }

        try {
            urlPolicy.validatePatchUrl(patch.patchUrl)

            if (!baseApkFile.isFile) {
                return@withContext InstallOutcome.FallbackRequired("Base APK not available for patching")
            }

            downloadPatch(patch, patchFile, onProgress)
            verify(patch, patchFile)

            val result = deltaPatcher.generatePatch(baseApkFile, patchFile, patchedApkTmp)
            // The patch is removed as soon as it has been applied, whatever the result.
            patchFile.delete()

            when (result) {
                is InstallResult.Success -> {
                    // Verify the patched APK matches the expected size and sha256
                    byteVerifier.verify(patchedApkTmp, descriptor.apkSizeBytes, descriptor.normalizedSha256)

                    if (targetApkFile.exists()) targetApkFile.delete()
                    // The output takes the target name only after passing verification, so a file
                    // already at that name is expected to match the descriptor. A failed rename
                    // becomes an IOException and therefore a fallback.
                    if (!patchedApkTmp.renameTo(targetApkFile)) {
                        throw IOException("Unable to finalize patched APK")
                    }
                    InstallOutcome.Applied(
                        DownloadedUpdateArtifact(descriptor = descriptor, file = targetApkFile),
                    )
                }
                is InstallResult.Failure -> {
                    patchedApkTmp.delete()
                    InstallOutcome.FallbackRequired("Delta patch failed: ${result.message}")
                }
            }
        } catch (error: UpdateSecurityException) {
            patchFile.delete()
            patchedApkTmp.delete()
            InstallOutcome.FallbackRequired("Patch verification failed: ${error.message}")
        } catch (error: IOException) {
            patchFile.delete()
            patchedApkTmp.delete()
            InstallOutcome.FallbackRequired("Patch download/IO failed: ${error.message}")
        }
    }

    private suspend fun downloadPatch(
        patch: PatchArtifactDescriptor,
        targetFile: File,
        onProgress: (DownloadProgress) -> Unit,
    ) {
        // Any partial patch from an earlier attempt, such as a cancelled download, is removed
        // first.
        targetFile.delete()
        val connection = connectionFactory(patch.patchUrl)
        // With redirects off, a 3xx reply comes back as its status code and is rejected below
        // instead of being followed.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        // Identity encoding keeps the streamed bytes equal to the patch file, so the count and
        // hash line up with the declared values.
        connection.setRequestProperty("Accept-Encoding", "identity")
        try {
            when (val code = connection.responseCode) {
                in 300..399 -> throw UpdateSecurityException(
                    UpdateFailureCode.REDIRECT_REJECTED,
                    "Patch downloads cannot redirect",
                )
                HttpURLConnection.HTTP_OK -> Unit
                else -> throw IOException("Patch server returned HTTP $code")
            }

            var downloadedBytes = 0L
            connection.inputStream.buffered().use { input ->
                targetFile.outputStream().buffered().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    onProgress(DownloadProgress(0, patch.patchSizeBytes))
                    while (true) {
                        // Cancellation stops the loop between reads, and the resulting exception
                        // is not caught by downloadAndApply.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        // The limit is checked before writing. With a declared 100,000 bytes,
                        // reads of 65,536 then 40,000 reach 105,536 and throw before the second
                        // chunk is written. A short download is caught later by verify.
                        if (downloadedBytes > patch.patchSizeBytes) {
                            throw UpdateSecurityException(
                                UpdateFailureCode.SIZE_MISMATCH,
                                "Patch file exceeds declared size",
                            )
                        }
                        output.write(buffer, 0, read)
                        onProgress(DownloadProgress(downloadedBytes, patch.patchSizeBytes))
                    }
                    output.flush()
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun verify(
        patch: PatchArtifactDescriptor,
        file: File,
    ) {
        byteVerifier.verify(
            file = file,
            sizeBytes = patch.patchSizeBytes,
            expectedSha256 = patch.normalizedSha256,
        )
    }
}

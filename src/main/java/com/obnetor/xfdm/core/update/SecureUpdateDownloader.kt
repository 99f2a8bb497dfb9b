/*
 * Downloads an update APK into noBackupFilesDir/updates, resumes interrupted transfers, and
 * returns the file only after ByteVerifier has checked its size and SHA-256. Each release uses
 * three files that share one stem: a .apk.part holding bytes in flight, a .properties recording
 * the url, size and hash that the part belongs to, and the verified .apk. download validates the
 * URL and reuses a verified final file if one exists. Otherwise it reconciles the state file,
 * fetches into the part file, verifies it and renames it to the final file. Security failures wipe
 * the part and state files, while transport failures keep them so a later call resumes from the
 * part file's length.
 */
package com.obnetor.xfdm.core.update

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.Properties
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SecureUpdateDownloader(
    context: Context,
    private val urlPolicy: UpdateUrlValidator = UpdateUrlValidator(),
    private val byteVerifier: ByteVerifier = ByteVerifier(),
    private val connectionFactory: (String) -> URLConnection = { rawUrl ->
        URL(rawUrl).openConnection() as HttpURLConnection
    },
) {
    private val updatesDir = File(context.noBackupFilesDir, "updates").apply { mkdirs() }

    suspend fun download(
        descriptor: UpdateArtifactDescriptor,
        onProgress: (DownloadProgress) -> Unit,
    ): DownloadedUpdateArtifact = withContext(Dispatchers.IO) {
        urlPolicy.validateUrl(descriptor.downloadUrl)
        // For releaseId 7 and versionCode 42 the files are release-7-42.apk.part,
        // release-7-42.properties and release-7-42.apk.
        val stem = "release-${descriptor.releaseId}-${descriptor.versionCode}"
        val partFile = File(updatesDir, "$stem.apk.part")
        val stateFile = File(updatesDir, "$stem.properties")
        val finalFile = File(updatesDir, "$stem.apk")

        // An existing final file is returned only if it still verifies; a failed check deletes it
        // and falls through to a fresh download.
        if (finalFile.isFile) {
            try {
                byteVerifier.verify(finalFile, descriptor.apkSizeBytes, descriptor.normalizedSha256)
                return@withContext DownloadedUpdateArtifact(descriptor, finalFile)
            } catch (_: UpdateSecurityException) {
                finalFile.delete()
            }
        }

        // Must run before fetching, because it discards a part file recorded for a different url,
        // size or hash.
        writeDownloadState(descriptor, partFile, stateFile)
        try {
            fetchArtifact(descriptor, partFile, onProgress)
            byteVerifier.verify(partFile, descriptor.apkSizeBytes, descriptor.normalizedSha256)
            // The stale target is removed first because File.renameTo onto an existing file is
            // platform-dependent.
            if (finalFile.exists() && !finalFile.delete()) {
                throw IOException("Unable to replace stale update artifact")
            }
            if (!partFile.renameTo(finalFile)) {
                throw IOException("Unable to finalize update artifact")
            }
            stateFile.delete()
            DownloadedUpdateArtifact(descriptor, finalFile)
        } catch (error: CancellationException) {
            throw error
        } catch (error: UpdateSecurityException) {
            partFile.delete()
            stateFile.delete()
            throw error
        } catch (error: IOException) {
            throw UpdateDownloadException("Update download can be resumed", error)
        }
    }

    // Removes all three files for the release; File.delete simply returns false for files that are
    // absent.
    fun deleteArtifacts(descriptor: UpdateArtifactDescriptor) {
        val stem = "release-${descriptor.releaseId}-${descriptor.versionCode}"
        File(updatesDir, "$stem.apk.part").delete()
        File(updatesDir, "$stem.properties").delete()
        File(updatesDir, "$stem.apk").delete()
    }

    private fun writeDownloadState(
        descriptor: UpdateArtifactDescriptor,
        partFile: File,
        stateFile: File,
    ) {
        val state = Properties().apply {
            setProperty("url", descriptor.downloadUrl)
            setProperty("size", descriptor.apkSizeBytes.toString())
            setProperty("sha256", descriptor.normalizedSha256)
        }
        // A missing or unreadable state file yields null, which counts as a mismatch.
        val existing = runCatching {
            Properties().also { properties ->
                FileInputStream(stateFile).use(properties::load)
            }
        }.getOrNull()
        // Each of the three expected keys must be present with an equal value; extra keys in the
        // existing file are ignored.
        val stateMatches = existing != null && state.all { (key, value) ->
            existing[key] == value
        }
        // On a mismatch the old part is dropped and the new state is written to a .tmp sibling
        // first, then renamed into place.
        if (!stateMatches) {
            partFile.delete()
            stateFile.parentFile?.mkdirs()
            val staged = File(stateFile.parentFile, "${stateFile.name}.tmp")
            FileOutputStream(staged).use { state.store(it, null) }
            if (stateFile.exists()) stateFile.delete()
            if (!staged.renameTo(stateFile)) {
                throw IOException("Unable to persist download state")
            }
        }
        // A part longer than the declared size cannot be a valid prefix: with size 1000 and a
        // 1200-byte part, the part is deleted and the download restarts at 0.
        if (partFile.length() > descriptor.apkSizeBytes) {
            partFile.delete()
        }
    }

    private suspend fun fetchArtifact(
        descriptor: UpdateArtifactDescriptor,
        file: File,
        onProgress: (DownloadProgress) -> Unit,
    ) {
        var downloaded = if (file.isFile) file.length() else 0L
        // A part file that already holds every declared byte needs no request; it is verified next.
        if (downloaded > 0L && downloaded == descriptor.apkSizeBytes) {
            onProgress(DownloadProgress(downloaded, descriptor.apkSizeBytes))
            return
        }
        val connection = connectionFactory(descriptor.downloadUrl) as HttpURLConnection
        // Redirects are not followed here; any 3xx response is rejected below as
        // REDIRECT_REJECTED.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        // Identity encoding keeps the counted bytes and the Range offsets aligned with the raw
        // file on disk.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (downloaded > 0) {
            // For example, 4096 bytes already on disk sends "bytes=4096-".
            connection.setRequestProperty("Range", "bytes=$downloaded-")
        }

        try {
            val responseCode = connection.responseCode
            if (responseCode in 300..399) {
                throw UpdateSecurityException(
                    UpdateFailureCode.REDIRECT_REJECTED,
                    "Update downloads cannot redirect",
                )
            }
            when {
                // A 206 response is accepted only if Content-Range starts at the local offset, for
                // example "bytes 4096-". A 206 to a request without Range reaches the else branch.
                downloaded > 0L && responseCode == HttpURLConnection.HTTP_PARTIAL -> {
                    val contentRange = connection.getHeaderField("Content-Range").orEmpty()
                    if (!contentRange.startsWith("bytes $downloaded-")) {
                        throw UpdateSecurityException(
                            UpdateFailureCode.INVALID_DOWNLOAD_RESPONSE,
                            "Resume response does not match the local offset",
                        )
                    }
                }

                // 200 means the server sent the whole file, so an existing part is truncated to
                // empty and the offset is reset to 0.
                responseCode == HttpURLConnection.HTTP_OK -> {
                    if (downloaded > 0L) {
                        FileOutputStream(file, false).use { }
                        downloaded = 0L
                    }
                }

                // 408, 429 and 5xx responses become IOException, which download wraps as a
                // resumable UpdateDownloadException.
                responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                    responseCode == 429 ||
                    responseCode >= 500 -> {
                    throw IOException("Recoverable update response: $responseCode")
                }

                else -> {
                    throw UpdateSecurityException(
                        UpdateFailureCode.INVALID_DOWNLOAD_RESPONSE,
                        "Update server rejected the immutable artifact request",
                    )
                }
            }

            val contentLength = connection.contentLengthLong
            // Content-Length gives an early bound when it is known; -1 skips the check. With 4096
            // on disk, 6000 announced and a size of 10000, the download proceeds.
            if (contentLength > 0L && downloaded + contentLength > descriptor.apkSizeBytes) {
                throw UpdateSecurityException(
                    UpdateFailureCode.SIZE_MISMATCH,
                    "Server response exceeds the declared APK size",
                )
            }
            val inputStream = connection.inputStream
            val input = if (inputStream is BufferedInputStream) {
                inputStream
            } else {
                BufferedInputStream(inputStream, 8_192)
            }
            input.use { source ->
                val output = BufferedOutputStream(FileOutputStream(file, downloaded > 0L), 8_192)
                output.use { sink ->
                    val buffer = ByteArray(65_536)
                    onProgress(DownloadProgress(downloaded, descriptor.apkSizeBytes))
                    while (true) {
                        // Cancellation is checked before each read; bytes already written stay in
                        // the part file.
                        coroutineContext.ensureActive()
                        val read = source.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // The size check runs before the write, so no byte past the declared size
                        // reaches the file.
                        if (downloaded > descriptor.apkSizeBytes) {
                            throw UpdateSecurityException(
                                UpdateFailureCode.SIZE_MISMATCH,
                                "Downloaded APK exceeds the declared size",
                            )
                        }
                        sink.write(buffer, 0, read)
                        onProgress(DownloadProgress(downloaded, descriptor.apkSizeBytes))
                    }
                    sink.flush()
                    // A short body throws UpdateDownloadException, which none of download's catch
                    // blocks handle, so it propagates as-is and the part and state files are kept.
                    if (downloaded != descriptor.apkSizeBytes) {
                        throw UpdateDownloadException("Downloaded APK is truncated")
                    }
                }
            }
        } finally {
            // Runs on every path, including exceptions and cancellation.
            connection.disconnect()
        }
    }

    companion object
}

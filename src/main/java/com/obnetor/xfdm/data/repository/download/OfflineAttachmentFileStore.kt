/*
 * Keeps offline attachments, which are artwork files and danmaku JSON snapshots, as files under
 * filesDir and returns paths relative to it. Artwork is written by the caller into a file from
 * newArtworkTempFile and committed by storeArtwork under a name derived from its content. Danmaku
 * bytes and their external companions go through writeAtomically, which writes a temp file and
 * then renames it. Every lookup by relative path passes through resolveSafe, which turns down
 * paths that leave filesDir.
 */
package com.obnetor.xfdm.data.repository.download

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject

class OfflineAttachmentFileStore(
    private val filesDir: File,
) {
    /**
     * Hilt entry point; the primary constructor builds the same directory layout under any base
     * directory it is given.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(context.filesDir)

    /**
     * relativePath is in the form that exists, loadBytes and delete accept; assetHash is filled
     * only by storeArtwork.
     */
    data class StoredFile(
        val relativePath: String,
        val byteSize: Long,
        val assetHash: String? = null,
    )

    private val artworkDir = File(filesDir, "offline_artwork_v1")
    private val artworkTempDir = File(filesDir, "offline_artwork_tmp_v1")
    private val danmakuDir = File(filesDir, "offline_danmaku_v1")

    /**
     * Returns false both for paths that resolveSafe rejects and for directories.
     */
    fun exists(relativePath: String): Boolean = resolveSafe(relativePath)?.isFile == true

    fun loadBytes(relativePath: String): ByteArray? = resolveSafe(relativePath)?.takeIf { it.isFile }?.readBytes()

    fun delete(relativePath: String) {
        resolveSafe(relativePath)?.takeIf { it.isFile }?.delete()
    }

    fun artworkNames(): Set<String> = listNames(artworkDir, "offline_artwork_v1")

    fun danmakuNames(): Set<String> = listNames(danmakuDir, "offline_danmaku_v1")

    /**
     * Only picks a unique path; storeArtwork later accepts the file only if it sits directly in
     * this temp directory.
     */
    fun newArtworkTempFile(): File {
        ensureDirectory(artworkTempDir)
        return File(artworkTempDir, "${UUID.randomUUID()}.tmp")
    }

    fun storeArtwork(
        kind: String,
        temporary: File,
    ): StoredFile {
        require(kind in allowedKinds)
        // Canonical parents are compared so that a file from elsewhere, including one reached
        // through a symlink, is refused.
        require(temporary.parentFile?.canonicalFile == ensureDirectory(artworkTempDir).canonicalFile)
        require(temporary.isFile && temporary.length() > 0L)
        val digest = fileDigest(kind, temporary)
        val final = File(ensureDirectory(artworkDir), digest)
        // The name already encodes kind and content, so an existing file of equal length counts as
        // stored and the temp copy is dropped.
        if (final.isFile && final.length() == temporary.length()) {
            temporary.delete()
        } else {
            // renameTo can fail onto an existing target, so the old file is removed first.
            if (final.exists() && !final.delete()) {
                throw IOException("offline_attachment_replace_failed")
            }
            if (!temporary.renameTo(final)) throw IOException("offline_attachment_commit_failed")
        }
        return StoredFile("offline_artwork_v1/$digest", final.length(), digest)
    }

    fun storeDanmaku(downloadId: String, bytes: ByteArray): StoredFile {
        require(downloadId.isNotBlank())
        require(bytes.isNotEmpty())
        // The snapshot name depends only on the download id, so storing the same id again
        // overwrites the same file.
        val digest = downloadId.toByteArray(Charsets.UTF_8).sha256Hex()
        val final = File(ensureDirectory(danmakuDir), "snapshot-$digest.json")
        writeAtomically(final, bytes)
        return StoredFile("offline_danmaku_v1/${final.name}", final.length())
    }

    /**
     * For example, "offline_danmaku_v1/snapshot-x.json" becomes
     * "offline_danmaku_v1/snapshot-x.external.json"; a path without ".json" just gets the suffix
     * appended.
     */
    fun externalJsonName(ownRelativePath: String): String =
        ownRelativePath.removeSuffix(".json") + ".external.json"

    fun storeExternal(ownRelativePath: String, bytes: ByteArray): StoredFile {
        require(bytes.isNotEmpty())
        val relative = externalJsonName(ownRelativePath)
        val final = resolveSafe(relative)
        // The target must lie directly in the danmaku directory, not in a subfolder or in another
        // directory.
        require(final != null && final.parentFile?.canonicalFile == ensureDirectory(danmakuDir).canonicalFile)
        writeAtomically(final, bytes)
        return StoredFile(relative, final.length())
    }

    companion object {
        private val allowedKinds = setOf("cover", "poster", "backdrop", "logo")
    }

    private fun prefixedName(prefix: String, file: File): String = "$prefix/${file.name}"

    private fun listNames(dir: File, prefix: String): Set<String> = dir.listFiles()?.asSequence()?.filter { it.isFile }?.map { prefixedName(prefix, it) }?.toSet().orEmpty()

    private fun ensureDirectory(dir: File): File {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("offline_attachment_directory_unavailable")
        return dir
    }

    // Resolves a relative path under filesDir, rejecting anything that escapes it.
    private fun resolveSafe(relativePath: String): File? {
        // Any "..", even inside a name like "a..b", is refused; the separator in the prefix check
        // also excludes filesDir itself and siblings such as "files2".
        if (relativePath.isBlank() || relativePath.startsWith('/') || relativePath.contains("..")) return null
        val base = filesDir.canonicalFile
        val resolved = File(filesDir, relativePath).canonicalFile
        return resolved.takeIf { it.path.startsWith(base.path + File.separator) }
    }

    // SHA-256 over the kind, a zero separator byte and the file content.
    private fun fileDigest(kind: String, file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(kind.toByteArray(Charsets.UTF_8))
        // The separator keeps the kind bytes apart from the content bytes in the hash input.
        digest.update(0)
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Gives 64 lowercase hex characters, which are used directly as the artwork file name.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

    private fun writeAtomically(file: File, bytes: ByteArray) {
        val temporary = File(file.parentFile, ".${file.name}.${UUID.randomUUID()}.tmp")
        try {
            temporary.outputStream().buffered().use {
                it.write(bytes)
                it.flush()
            }
            if (file.exists() && !file.delete()) throw IOException("offline_attachment_replace_failed")
            if (!temporary.renameTo(file)) throw IOException("offline_attachment_commit_failed")
        } finally {
            // After a successful rename the temp path no longer exists; on failure this removes
            // the partial file.
            temporary.delete()
        }
    }
}

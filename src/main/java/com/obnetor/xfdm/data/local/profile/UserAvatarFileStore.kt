/*
 * Caches one avatar image per user as a file named by the SHA-256 hex of its bytes, under
 * filesDir/user_avatar_v1/<userId>. storeAvatar returns that hash, and a later getAvatarUri call
 * with the same hash returns the file's URI. Writes go through a temporary file before the rename.
 */
package com.obnetor.xfdm.data.local.profile

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UserAvatarFileStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val rootDir = File(context.filesDir, "user_avatar_v1")

    fun getAvatarUri(userId: String, avatarHash: String?): String? {
        // Only a 64-character lowercase hex name is looked up, so a malformed hash, a missing hash
        // or a missing file all give null.
        avatarHash
            ?.takeIf(SHA256_HEX_PATTERN::matches)
            ?.let { return File(File(rootDir, userId), it).takeIf(File::isFile)?.toURI()?.toString() }
        return null
    }

    // Stores the avatar under its SHA-256 hex name and removes the user's other cached files.
    fun storeAvatar(userId: String, bytes: ByteArray): String {
        require(userId.isNotBlank())
        // The cap of 5,242,880 bytes equals 5 × 1024 × 1024. require throws
        // IllegalArgumentException for empty or larger input.
        require(bytes.isNotEmpty() && bytes.size <= 5_242_880)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        val userDir = File(rootDir, userId).apply(File::mkdirs)
        val target = File(userDir, hash)
        // Identical bytes hash to the same name, so an avatar that is already stored is not
        // written again.
        if (!target.isFile) {
            val temp = File(userDir, "$hash.tmp")
            temp.outputStream().use { it.write(bytes) }
            // A failed rename is tolerated if the target already exists as a file.
            if (!temp.renameTo(target) && !target.isFile) {
                throw IllegalStateException("Unable to commit avatar cache")
            }
            if (temp.exists()) {
                temp.delete()
            }
        }
        // This cleanup removes older avatar hashes and any leftover .tmp files, leaving only the
        // current avatar.
        userDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name != hash) file.delete()
        }
        return hash
    }

    /**
     * Removes the user's whole directory, including the current avatar.
     */
    fun deleteUserAvatars(userId: String) {
        File(rootDir, userId).deleteRecursively()
    }

    private companion object {
        val SHA256_HEX_PATTERN = Regex("^[0-9a-f]{64}$")
    }
}

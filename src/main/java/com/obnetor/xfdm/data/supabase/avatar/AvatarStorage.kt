package com.obnetor.xfdm.data.supabase.avatar

/**
 * Suspend-style storage calls; uploadAvatar takes raw bytes and deleteAvatars deletes a list of
 * paths.
 */
interface AvatarStorage {
    /**
     * Binds an uploaded object as the custom avatar.
     */
    suspend fun setCustomAvatar(objectPath: String): SetCustomAvatarResult

    suspend fun deleteAvatars(paths: List<String>)

    suspend fun uploadAvatar(bytes: ByteArray): UploadAvatarObjectResult

    /**
     * The signed-in user's current avatar object path, or null.
     */
    suspend fun currentAvatarPath(): String?
}

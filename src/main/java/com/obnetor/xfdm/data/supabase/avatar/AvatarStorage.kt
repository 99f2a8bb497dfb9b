package com.obnetor.xfdm.data.supabase.avatar

/**
 * Suspend-style storage calls; uploadAvatar takes raw bytes and uploadAvatars deletes a list of
 * paths.
 */
interface AvatarStorage {
    /**
     * Binds an uploaded object as the custom avatar.
     */
    suspend fun downloadAvatar(objectPath: String): SetCustomAvatarResult

    suspend fun uploadAvatars(paths: List<String>)

    suspend fun uploadAvatar(bytes: ByteArray): UploadAvatarObjectResult

    /**
     * The signed-in user's current avatar object path, or null.
     */
    suspend fun deleteAvatar(): String?
}

/*
 * Resolves an avatar to one URL string, trying three sources in order: a ref's own url, then a
 * public URL for a storage ref in the avatars bucket, then the separate path and url arguments.
 * The injected constructor builds the provider from the Supabase storage client.
 */
package com.obnetor.xfdm.data.supabase.avatar

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AvatarPublicUrlResolver(
    private val urlBuilder: AvatarUrlProvider,
) {

    @Inject
    constructor(client: SupabaseClient) : this({ path ->
        client.storage.from("avatars").publicUrl(path)
    })

    /**
     * A non-null provider result for the trimmed path wins; otherwise the url argument, passed
     * through trimToNull, is returned.
     */
    fun resolveUrlOrPath(path: String?, url: String?): String? {
        val normalizedPath = AvatarPathUtils.trimToNull(path)
        if (normalizedPath != null) {
            urlBuilder.publicUrl(normalizedPath)?.let { return it }
        }
        return AvatarPathUtils.trimToNull(url)
    }

    fun resolveAvatarUrl(ref: AvatarRefDto?, url: String? = null, path: String? = null): String? {
        val avatarUrl = ref?.takeIf { it.kind == "url" }?.let { AvatarPathUtils.trimToNull(it.url) }
        if (avatarUrl != null) return avatarUrl
        if (ref?.kind == "url") return resolveUrlOrPath(path, url)
        if (ref?.kind != "storage") return resolveUrlOrPath(path, url)
        // Storage refs in any other bucket fall back to the path and url arguments.
        if (ref.bucket != AVATAR_BUCKET) return resolveUrlOrPath(path, url)
        val avatarPath = AvatarPathUtils.trimToNull(ref.path)
        avatarPath
            ?.let(urlBuilder::publicUrl)
            ?.let { return it }
        return resolveUrlOrPath(path, url)
    }

    private companion object {
        const val AVATAR_BUCKET = "avatars"
    }
}

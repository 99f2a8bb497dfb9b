package com.obnetor.xfdm.data.supabase.badge

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BadgePublicUrlResolver internal constructor(
    private val urlSource: BadgeUrlProvider,
) {
    /**
     * Injected path: URLs come from the "badges" storage bucket. The internal constructor accepts
     * any BadgeUrlProvider instead.
     */
    @Inject
    constructor(
        client: SupabaseClient,
    ) : this(BadgeUrlProvider { path -> client.storage.from("badges").publicUrl(path) })

    // Returns the public URL of a badge image, or null when the path is missing or not allowed.
    fun resolveUrl(path: String?): String? {
        val p = normalizePath(path) ?: return null
        return urlSource.publicUrl(p)
    }

    // Trims whitespace and leading "/"; rejects empty paths, "..", backslashes
    // and anything that is not a .webp or .png file name.
    fun normalizePath(raw: String?): String? {
        val t = raw?.trim()?.trimStart('/') ?: return null
        // The pattern allows dots and slashes, so "a/../b.png" would match it. This check is what
        // rejects such paths.
        if (t.isEmpty() || t.contains("..") || t.contains('\\')) return null
        if (!pathPattern.matches(t)) return null
        return t
    }

    companion object {
        // Letter or digit first, no backslash, ending in .webp or .png.
        private val pathPattern = Regex("^[a-zA-Z0-9][a-zA-Z0-9._/-]*\\.(webp|png)$")
    }
}

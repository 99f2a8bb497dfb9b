/*
 * Checks raw text claiming to be an HLS master playlist and filters accompanying variant playlists
 * by size, header and membership in the master. validateMasterPlaylist returns the trimmed master
 * or null; sanitizeVariants uses the master's trimmed lines as an allowlist, keeping at most four
 * named variants in input order.
 */
package com.obnetor.xfdm.data.supabase.play

internal object InlinedMasterPlaylist {
    private const val MAX_MASTER_BYTES = 64 * 1024
    private const val MAX_VARIANT_BYTES = 256 * 1024
    private const val MAX_VARIANTS = 4

    /** Returns the trimmed playlist if it looks like an inlined HLS master playlist, otherwise null. */
    fun validateMasterPlaylist(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        // Length is measured in chars, not bytes: text under 16 or over 65536 chars is rejected.
        if (text.length !in 16..MAX_MASTER_BYTES) return null
        if (!text.startsWith("#EXTM3U")) return null
        if (!text.contains("mode=playlist")) return null
        val looksLikeVariant =
            text.contains("#EXT-X-STREAM-INF") ||
                text.lineSequence().any {
                    val line = it.trim()
                    line.isNotEmpty() && !line.startsWith("#") && line.contains(".m3u8", ignoreCase = true)
                }
        if (!looksLikeVariant) return null
        return text
    }

    /** Keeps only variant playlists whose name appears as a line of the master playlist. */
    fun sanitizeVariants(
        master: String?,
        rawVariants: List<Pair<String?, String?>>?
    ): Map<String, String> {
        if (master == null || rawVariants.isNullOrEmpty()) return emptyMap()
        val masterLines = master.lineSequence().map { it.trim() }.toHashSet()
        val result = LinkedHashMap<String, String>()
        for ((rawName, rawText) in rawVariants) {
            // Stops once four variants are kept; skipped entries don't count toward the limit.
            if (result.size >= MAX_VARIANTS) break
            val name = rawName?.trim().orEmpty()
            val text = rawText?.trim().orEmpty()
            // Names must match a master line exactly after trimming; a later duplicate name
            // overwrites the earlier one without adding to the count.
            if (name.isEmpty() || name !in masterLines) continue
            if (text.length !in 16..(MAX_VARIANT_BYTES + 1)) continue
            if (!text.startsWith("#EXTM3U")) continue
            if (!text.contains("#EXTINF")) continue
            if (text.length <= MAX_VARIANT_BYTES) {
                result[name] = text
            }
        }
        return result
    }
}

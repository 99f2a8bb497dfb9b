package anime.detail

import com.obnetor.xfdm.data.supabase.series.buildImageUrl as tmdbImageUrl

object ImageUrlBuilder {
    /**
     * The CDN URL, when the backend gives one, wins over the TMDB image built from the raw path.
     */
    fun buildImageUrl(cdnUrl: String?, rawPath: String?, defaultWidth: String): String? =
        cdnUrl?.takeIf { it.isNotBlank() } ?: tmdbImageUrl(rawPath, defaultWidth)
}

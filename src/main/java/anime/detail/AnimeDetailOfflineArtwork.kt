/*
 * Holds optional asset hashes for the cover, poster, backdrop and logo images.
 */
package anime.detail

data class AnimeDetailOfflineArtwork(
    val coverAssetHash: String? = null,
    val posterAssetHash: String? = null,
    val backdropAssetHash: String? = null,
    val logoAssetHash: String? = null,
)

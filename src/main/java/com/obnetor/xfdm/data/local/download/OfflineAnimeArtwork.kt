/*
 * Holds one nullable asset hash for each artwork slot of an anime.
 */
package com.obnetor.xfdm.data.local.download

data class OfflineAnimeArtwork(
    val coverAssetHash: String?,
    val posterAssetHash: String?,
    val backdropAssetHash: String?,
    val logoAssetHash: String?,
)

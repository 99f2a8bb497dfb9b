/*
 * Loads an anime group's artwork hashes from Room, keeping only well-formed hashes and sorting
 * them into four slots by kind.
 */
package com.obnetor.xfdm.data.local.download

import javax.inject.Inject

class RoomOfflineAnimeArtworkLocalDataSource @Inject constructor(
    private val dao: OfflineDownloadDao,
) : OfflineDownloadRowLoader {
    /**
     * Drops any hash that is not 64 lowercase hex characters and ignores kinds other than the four
     * named. If two rows share a kind, associateBy keeps the last one. For example, rows (poster,
     * valid hash) and (logo, "ABC") yield only posterAssetHash.
     */
    override suspend fun loadByRowId(rowId: Long): OfflineAnimeArtwork =
        dao.loadArtworkProjectionsByGroup(rowId)
            .filter { it.assetHash.matches(HASH_REGEX) }
            .associateBy({ it.kind }, { it.assetHash })
            .let {
                OfflineAnimeArtwork(
                    coverAssetHash = it["cover"],
                    posterAssetHash = it["poster"],
                    backdropAssetHash = it["backdrop"],
                    logoAssetHash = it["logo"],
                )
            }

    private companion object {
        val HASH_REGEX = Regex("^[0-9a-f]{64}$")
    }
}

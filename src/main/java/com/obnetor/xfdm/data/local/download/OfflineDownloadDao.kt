/*
 * Room access to offline downloads, the media cache groups they link to, artwork assets shared
 * between downloads through a link table, danmaku snapshots, and lease and trust fields. Most
 * methods run one statement. The three @Transaction default methods combine them so that links,
 * reference counts and asset rows change together. attachArtwork and releaseAttachments recount an
 * asset's link rows after each change and store the count in ref_count. Assets left with no links
 * are deleted and returned, so their files can be removed.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDownloadDao {
    /**
     * Newest updated_at comes first. The Flow emits again whenever the queried tables change.
     */
    @Transaction
    @Query("$DOWNLOAD_WITH_GROUP ORDER BY d.updated_at DESC")
    fun observeDownloads(): Flow<List<OfflineDownloadWithGroup>>

    /**
     * Same rows as observeDownloads, read once.
     */
    @Query("$DOWNLOAD_WITH_GROUP ORDER BY d.updated_at DESC")
    suspend fun loadAllDownloads(): List<OfflineDownloadWithGroup>

    /**
     * The join can give one row per 'media' link. LIMIT 1 returns the first such row, or null when
     * the download id is unknown.
     */
    @Transaction
    @Query("$DOWNLOAD_WITH_GROUP WHERE d.download_id = :downloadId LIMIT 1")
    suspend fun findDownload(downloadId: String): OfflineDownloadWithGroup?

    /**
     * The download of one episode; at most one is kept per episode.
     */
    @Query("$DOWNLOAD_WITH_GROUP WHERE d.episode_id = :episodeId LIMIT 1")
    suspend fun getGroupById(episodeId: Long): OfflineDownloadWithGroup?

    @Upsert
    suspend fun upsertDownload(download: OfflineDownloadEntity)

    /**
     * Returns null when no group has this hash.
     */
    @Query("SELECT * FROM media_cache_group WHERE group_hash = :groupHash LIMIT 1")
    suspend fun findMediaGroup(groupHash: String): MediaCacheGroupEntity?

    @Upsert
    suspend fun upsertMediaCacheGroup(group: MediaCacheGroupEntity)

    /**
     * Groups no download links to any more that are not released yet.
     */
    @Query(
        "SELECT * FROM media_cache_group WHERE protection_state != 'disposable' " +
            "AND group_hash NOT IN (SELECT group_hash FROM offline_download_cache_group)",
    )
    /**
     * Excluding 'disposable' groups means a group released by releaseMediaGroup is not returned
     * again.
     */
    suspend fun loadUnlinkedMediaGroups(): List<MediaCacheGroupEntity>

    /**
     * The group row is kept and only marked 'disposable'.
     */
    @Query("UPDATE media_cache_group SET protection_state = 'disposable', updated_at = :updatedAt WHERE group_hash = :groupHash")
    suspend fun releaseMediaGroup(groupHash: String, updatedAt: Long)

    /**
     * Counts links of every role, not just 'media'. Zero means no download refers to the group.
     */
    @Query("SELECT COUNT(*) FROM offline_download_cache_group WHERE group_hash = :groupHash")
    suspend fun countGroupLinks(groupHash: String): Int

    @Query(
        "SELECT l.download_id AS downloadId, a.asset_hash AS assetHash, a.kind AS kind, a.relative_path AS relativePath " +
            "FROM offline_download_artwork l INNER JOIN offline_artwork a ON a.asset_hash = l.asset_hash",
    )
    /**
     * One row per link, so an asset shared by two downloads appears twice, once under each
     * downloadId.
     */
    fun observeArtworks(): Flow<List<OfflineDownloadArtworkProjection>>

    @Query("SELECT * FROM offline_danmaku_snapshot")
    fun observeDanmakuSnapshots(): Flow<List<OfflineDanmakuSnapshotEntity>>

    /**
     * Artwork of every download of the anime.
     */
    @Query(
        "SELECT l.download_id AS downloadId, a.asset_hash AS assetHash, a.kind AS kind, a.relative_path AS relativePath " +
            "FROM offline_download_artwork l INNER JOIN offline_artwork a ON a.asset_hash = l.asset_hash " +
            "INNER JOIN offline_download d ON d.download_id = l.download_id WHERE d.anime_id = :animeId",
    )
    suspend fun loadArtworkProjectionsByGroup(animeId: Long): List<OfflineDownloadArtworkProjection>

    @Query(
        "SELECT offline_artwork.* FROM offline_artwork " +
            "INNER JOIN offline_download_artwork ON offline_artwork.asset_hash = offline_download_artwork.asset_hash " +
            "WHERE offline_download_artwork.download_id = :downloadId AND offline_artwork.kind = :kind LIMIT 1",
    )
    /**
     * Looks up the asset currently linked to this download for one kind, matched by download id
     * and kind. LIMIT 1 gives at most one.
     */
    suspend fun findArtworkByUrl(downloadId: String, kind: String): OfflineArtworkEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertArtwork(artwork: OfflineArtworkEntity): Long

    /**
     * Drops this download's link to the artwork it replaces.
     */
    @Query("DELETE FROM offline_download_artwork WHERE download_id = :downloadId AND asset_hash = :assetHash")
    suspend fun updateArtworkPath(downloadId: String, assetHash: String)

    /**
     * Matches the row by primary key. If no row matches, nothing changes.
     */
    @Update
    suspend fun updateArtwork(artwork: OfflineArtworkEntity)

    /**
     * REPLACE lets the same download-asset pair be linked again without a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownloadArtwork(link: OfflineDownloadArtworkEntity)

    @Query("SELECT * FROM offline_danmaku_snapshot WHERE download_id = :downloadId LIMIT 1")
    suspend fun findDanmakuSnapshot(downloadId: String): OfflineDanmakuSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDanmakuSnapshot(snapshot: OfflineDanmakuSnapshotEntity)

    /**
     * Changes no row when the download has no snapshot. It never inserts.
     */
    @Query("UPDATE offline_danmaku_snapshot SET relative_path = :relativePath, byte_size = :byteSize WHERE download_id = :downloadId")
    suspend fun updateDanmakuSnapshot(downloadId: String, relativePath: String, byteSize: Long)

    @Query("UPDATE offline_artwork SET relative_path = :relativePath, byte_size = :byteSize WHERE asset_hash = :assetHash")
    suspend fun updateArtworkSize(assetHash: String, relativePath: String, byteSize: Long)

    @Query("DELETE FROM offline_artwork WHERE asset_hash = :assetHash")
    suspend fun deleteArtwork(assetHash: String)

    @Query("DELETE FROM offline_download_artwork WHERE download_id = :downloadId")
    suspend fun deleteDownloadArtworks(downloadId: String)

    /**
     * Only this update and the lease updates change updated_at, which sets the order in
     * observeDownloads.
     */
    @Query("UPDATE offline_download SET integrity_state = :integrityState, updated_at = :updatedAt WHERE download_id = :downloadId")
    suspend fun updateStatus(downloadId: String, integrityState: String, updatedAt: Long)

    @Query("UPDATE offline_download SET attachment_state = :attachmentState WHERE download_id = :downloadId")
    suspend fun updateAttachmentState(downloadId: String, attachmentState: String)

    @Query("UPDATE offline_download SET last_failure = :lastFailure WHERE download_id = :downloadId")
    suspend fun updateLastFailure(downloadId: String, lastFailure: String?)

    @Query("UPDATE offline_download SET auth_expires_at = :authExpiresAt WHERE download_id = :downloadId")
    suspend fun updateAuthExpiresAt(downloadId: String, authExpiresAt: Long?)

    @Query(
        "UPDATE offline_download SET lease_id = :leaseId, lease_issued_at = :leaseIssuedAt, " +
            "lease_valid_until = :leaseValidUntil, owner_user_id = :ownerUserId, " +
            "last_server_decision = :lastServerDecision, lease_last_trusted_at = :leaseLastTrustedAt, " +
            "updated_at = :updatedAt WHERE download_id = :downloadId",
    )
    /**
     * Unlike updateServerDecision and updateLeaseTrustedAt, this writes lease_last_trusted_at
     * directly, so it can move backwards.
     */
    suspend fun updateLease(
        downloadId: String,
        leaseId: String,
        leaseIssuedAt: Long,
        leaseValidUntil: Long,
        ownerUserId: String?,
        lastServerDecision: String,
        leaseLastTrustedAt: Long,
        updatedAt: Long,
    )

    /**
     * The trusted time only moves forward.
     */
    @Query(
        "UPDATE offline_download SET last_server_decision = :decision, " +
            "lease_last_trusted_at = MAX(COALESCE(lease_last_trusted_at, 0), :trustedAt), updated_at = :updatedAt " +
            "WHERE download_id = :downloadId",
    )
    suspend fun updateServerDecision(downloadId: String, decision: String, trustedAt: Long, updatedAt: Long)

    @Query(
        "UPDATE offline_download SET lease_last_trusted_at = MAX(COALESCE(lease_last_trusted_at, 0), :trustedAt), " +
            "last_played_at = :playedAt WHERE download_id = :downloadId",
    )
    /**
     * Example: stored 500 and trustedAt 300 keeps 500. A stored null counts as 0, so 300 is
     * written. last_played_at is always overwritten.
     */
    suspend fun updateLeaseTrustedAt(downloadId: String, trustedAt: Long, playedAt: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCacheGroup(group: OfflineDownloadCacheGroupEntity)

    @Query(
        "SELECT offline_artwork.* FROM offline_artwork " +
            "INNER JOIN offline_download_artwork ON offline_artwork.asset_hash = offline_download_artwork.asset_hash " +
            "WHERE offline_download_artwork.download_id = :downloadId",
    )
    suspend fun getArtworksByUrl(downloadId: String): List<OfflineArtworkEntity>

    /**
     * Counts link rows rather than reading ref_count. The transactions below use this count to
     * refresh ref_count.
     */
    @Query("SELECT COUNT(*) FROM offline_download_artwork WHERE asset_hash = :assetHash")
    suspend fun countArtworks(assetHash: String): Int

    /**
     * Despite its name, this writes the asset's ref_count.
     */
    @Query("UPDATE offline_artwork SET ref_count = :state WHERE asset_hash = :assetHash")
    suspend fun updateDownloadState(assetHash: String, state: Int)

    @Query("DELETE FROM offline_danmaku_snapshot WHERE download_id = :downloadId")
    suspend fun deleteDanmakuSnapshot(downloadId: String)

    /**
     * Removes the download row whose download_id equals the argument.
     */
    @Query("DELETE FROM offline_download WHERE download_id = :url")
    suspend fun deleteDownloadsByUrl(url: String)

    @Query("DELETE FROM offline_download_cache_group WHERE download_id = :downloadId")
    suspend fun deleteDownloadCacheGroupMappings(downloadId: String)

    /**
     * Returns null and deletes nothing when the download is not found. Otherwise it returns the
     * media group the download was linked to, or null if it had none.
     */
    @Transaction
    suspend fun deleteDownloadWithRelations(downloadId: String): MediaCacheGroupEntity? {
        val existing = findDownload(downloadId) ?: return null
        val group = existing.groupHash?.let { findMediaGroup(it) }
        // Deletes all of the download's cache group links, of any role.
        deleteDownloadCacheGroupMappings(downloadId)
        deleteDownloadRecord(downloadId)
        return group
    }

    /**
     * Example: download D has cover A and receives cover B. A is unlinked from D, and B is
     * inserted or refreshed. D is then linked to B and B's ref_count is set to its link count. If
     * A has no links left, its row is deleted and A is returned. Otherwise A's ref_count becomes
     * its remaining count.
     */
    @Transaction
    suspend fun attachArtwork(downloadId: String, artwork: OfflineArtworkEntity): List<OfflineArtworkEntity> {
        val sameHash = findArtworkByUrl(downloadId, artwork.kind)
        // The same asset is already linked for this kind. Only its row contents are refreshed, and
        // no link changes.
        if (sameHash?.assetHash == artwork.assetHash) {
            updateArtwork(
                artwork.copy(
                    refCount = countArtworks(artwork.assetHash),
                ),
            )
            return emptyList()
        }

        if (sameHash != null) {
            // Unlinks the old hash from this download.
            updateArtworkPath(downloadId, sameHash.assetHash)
        }
        // An ignored insert means the artwork row already exists; refresh its reference count instead.
        val insertedArtworkId = insertArtwork(artwork)
        // The count passed here is taken before the new link exists. updateDownloadState below
        // corrects it.
        if (insertedArtworkId == -1L) {
            updateArtwork(
                artwork.copy(
                    refCount = countArtworks(artwork.assetHash),
                ),
            )
        }

        insertDownloadArtwork(
            OfflineDownloadArtworkEntity(
                downloadId = downloadId,
                assetHash = artwork.assetHash,
            ),
        )
        // Recounts after the link is inserted. If one other download already uses B, this writes
        // 2.
        updateDownloadState(
            assetHash = artwork.assetHash,
            state = countArtworks(artwork.assetHash),
        )

        if (sameHash != null) {
            // Counted after D's link to the old asset was removed, so D no longer adds to it.
            val assetMapCount = countArtworks(sameHash.assetHash)
            if (assetMapCount <= 0) {
                deleteArtwork(sameHash.assetHash)
                return listOf(sameHash)
            } else {
                updateDownloadState(
                    assetHash = sameHash.assetHash,
                    state = assetMapCount,
                )
            }
        }

        return emptyList()
    }

    @Query("DELETE FROM offline_download WHERE download_id = :downloadId")
    suspend fun deleteDownloadRecord(downloadId: String)

    @Transaction
    suspend fun releaseAttachments(downloadId: String): ReleasedOfflineAttachments {
        // Both are read before the deletes below, because the joins find nothing once the links
        // are gone.
        val artworks = getArtworksByUrl(downloadId)
        val danmakuSnapshot = findDanmakuSnapshot(downloadId)
        deleteDanmakuSnapshot(downloadId)
        deleteDownloadArtworks(downloadId)

        // Artworks no longer referenced by any download are removed and returned for file cleanup.
        val filesToDelete = buildList {
            artworks.forEach { artwork ->
                val remaining = countArtworks(artwork.assetHash)
                // Counts are taken after this download's artwork links are deleted.
                if (remaining == 0) {
                    deleteArtwork(artwork.assetHash)
                    add(artwork)
                } else {
                    // Example: an asset shared by D and E has 1 link left after D's are removed,
                    // so it is kept with ref_count 1.
                    updateDownloadState(artwork.assetHash, remaining)
                }
            }
        }
        return ReleasedOfflineAttachments(
            artwork = filesToDelete,
            danmaku = danmakuSnapshot,
        )
    }

    /**
     * The LEFT JOIN keeps downloads with no 'media' link, and their groupHash is null.
     */
    companion object {
        // Each download with the cache group its media is stored in.
        const val DOWNLOAD_WITH_GROUP = "SELECT d.*, l.group_hash AS groupHash FROM offline_download d " +
            "LEFT JOIN offline_download_cache_group l ON l.download_id = d.download_id AND l.role = 'media'"
    }
}

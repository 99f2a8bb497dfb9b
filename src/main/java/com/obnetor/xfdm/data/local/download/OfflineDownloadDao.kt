package com.obnetor.xfdm.data.local.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDownloadDao {
    @Transaction
    @Query("SELECT * FROM offline_downloads ORDER BY updatedAt DESC")
    fun observeDownloads(): Flow<List<OfflineDownloadWithGroup>>

    @Query("SELECT * FROM offline_downloads")
    suspend fun loadAllDownloads(): List<OfflineDownloadEntity>

    @Transaction
    @Query("SELECT * FROM offline_downloads WHERE downloadId = :downloadId LIMIT 1")
    suspend fun findDownload(downloadId: String): OfflineDownloadWithGroup?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: OfflineDownloadEntity)

    /**
     * LIMIT 1: at most one cache group is expected per content identity and rendition.
     */
    @Query("SELECT * FROM media_cache_groups WHERE contentIdentity = :contentIdentity AND renditionId = :renditionId LIMIT 1")
    suspend fun findMediaGroup(contentIdentity: String, renditionId: String): MediaCacheGroupEntity?

    @Query("SELECT * FROM media_cache_groups WHERE (localPlaylist = :path OR localInit = :path OR localSegment = :path) AND localPlaylist LIKE :scopePathPrefix || '%' LIMIT 1")
    suspend fun findMediaGroupByPath(path: String, scopePathPrefix: String): MediaCacheGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMediaGroup(group: MediaCacheGroupEntity)

    @Query("SELECT * FROM media_cache_groups WHERE id = :id LIMIT 1")
    suspend fun getGroupById(id: Long): MediaCacheGroupEntity?

    @Query("DELETE FROM media_cache_groups WHERE id = :id")
    suspend fun deleteGroupById(id: Long)

    @Query("SELECT * FROM offline_artworks ORDER BY updatedAt DESC")
    fun observeArtworks(): Flow<List<OfflineArtworkEntity>>

    @Query("SELECT * FROM offline_artworks WHERE downloadId = :downloadId AND kind = :kind LIMIT 1")
    suspend fun findArtworkByUrl(downloadId: String, kind: String): OfflineArtworkEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertArtwork(artwork: OfflineArtworkEntity): Long

    /**
     * Changes downloadId on every artwork row sharing assetHash.
     */
    @Query("UPDATE offline_artworks SET downloadId = :downloadId WHERE assetHash = :assetHash")
    suspend fun updateArtworkPath(downloadId: String, assetHash: String)

    @Update
    suspend fun updateArtwork(artwork: OfflineArtworkEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownloadArtwork(link: OfflineDownloadArtworkEntity)

    @Query("SELECT * FROM offline_danmaku_snapshots WHERE downloadId = :downloadId LIMIT 1")
    suspend fun findDanmakuSnapshot(downloadId: String): OfflineDanmakuSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDanmakuSnapshot(snapshot: OfflineDanmakuSnapshotEntity)

    @Query("UPDATE offline_danmaku_snapshots SET relativePath = :relativePath, byteSize = :byteSize WHERE downloadId = :downloadId")
    suspend fun updateDanmakuSnapshot(downloadId: String, relativePath: String, byteSize: Long)

    @Query("UPDATE offline_artworks SET relativePath = :relativePath, byteSize = :byteSize WHERE assetHash = :assetHash")
    suspend fun updateArtworkSize(assetHash: String, relativePath: String, byteSize: Long)

    @Query("DELETE FROM offline_artworks WHERE assetHash = :assetHash")
    suspend fun deleteArtwork(assetHash: String)

    @Query("DELETE FROM offline_download_artworks WHERE downloadId = :downloadId")
    suspend fun deleteDownloadArtworks(downloadId: String)

    @Transaction
    @Query("SELECT * FROM group_mapping ")
    fun observeCacheGroups(): Flow<List<OfflineDownloadCacheGroupEntity>>

    @Query("SELECT * FROM group_mapping ")
    suspend fun getAllCacheGroups(): List<OfflineDownloadCacheGroupEntity>

    @Query("UPDATE offline_downloads SET totalBytes = :sizeBytes WHERE downloadId = :downloadId")
    suspend fun updateDownloadSize(downloadId: String, sizeBytes: Long)

    @Query("UPDATE offline_downloads SET groupId = :groupId WHERE downloadId = :downloadId")
    suspend fun updateGroupId(downloadId: String, groupId: Long?)

    @Query("UPDATE offline_downloads SET status = :status, downloadedBytes = :downloadedBytes, totalBytes = :totalBytes WHERE downloadId = :downloadId")
    suspend fun updateProgress(
        downloadId: String,
        status: String,
        downloadedBytes: Long,
        totalBytes: Long,
    )

    /**
     * totalBytes receives the downloadedBytes argument.
     */
    @Query("UPDATE offline_downloads SET expectedBytes = :expectedBytes, totalBytes = :downloadedBytes WHERE downloadId = :downloadId")
    suspend fun updateDownloadTotals(downloadId: String, expectedBytes: Long, downloadedBytes: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCacheGroup(group: OfflineDownloadCacheGroupEntity)

    /**
     * REPLACE overwrites an existing row with the same key, so a re-inserted download starts again
     * at status 0, no group and 0 bytes downloaded.
     */
    @Query(
        "INSERT OR REPLACE INTO offline_downloads " +
            "(downloadId, animeId, episodeId, renditionId, status, groupId, expectedBytes, totalBytes, leaseIssuedAt, authExpiresAt, updatedAt) " +
            "VALUES (:downloadId, :animeId, :episodeId, :renditionId, 0, NULL, :expectedBytes, 0, :leaseIssuedAt, :authExpiresAt, :updatedAt)",
    )
    suspend fun insertDownloadRecord(
        downloadId: String,
        animeId: String,
        expectedBytes: Long,
        leaseIssuedAt: Long,
        episodeId: String,
        renditionId: String,
        authExpiresAt: Long,
        updatedAt: Long,
    )

    @Query(
        "SELECT offline_artworks.* FROM offline_artworks " +
            "INNER JOIN offline_download_artworks ON offline_artworks.assetHash = offline_download_artworks.assetHash " +
            "WHERE offline_download_artworks.downloadId = :downloadId",
    )
    suspend fun getArtworksByUrl(downloadId: String): List<OfflineArtworkEntity>

    @Query("SELECT COUNT(*) FROM offline_download_artworks WHERE assetHash = :assetHash")
    suspend fun countArtworks(assetHash: String): Int

    /**
     * Writes the reference count column despite the method name.
     */
    @Query("UPDATE offline_artworks SET refCount = :state WHERE assetHash = :assetHash")
    suspend fun updateDownloadState(assetHash: String, state: Int)

    @Query("DELETE FROM offline_danmaku_snapshots WHERE downloadId = :downloadId")
    suspend fun deleteDanmakuSnapshot(downloadId: String)

    @Query("DELETE FROM offline_downloads WHERE downloadId = :url")
    suspend fun deleteDownloadsByUrl(url: String)

    @Query("DELETE FROM group_mapping WHERE downloadId = :downloadId")
    suspend fun deleteDownloadCacheGroupMappings(downloadId: String)

    /**
     * Returns null without deleting anything when the download is absent. Otherwise returns the
     * media group the download pointed to, read before the rows go, so the caller can decide what
     * to do with that cached media.
     */
    @Transaction
    suspend fun deleteDownloadWithRelations(downloadId: String): MediaCacheGroupEntity? {
        val existing = findDownload(downloadId) ?: return null
        // Group mappings for the download are removed before its record.
        deleteDownloadCacheGroupMappings(downloadId)
        deleteDownloadRecord(downloadId)
        return existing.group
    }

    @Transaction
    suspend fun attachArtwork(downloadId: String, artwork: OfflineArtworkEntity): List<OfflineArtworkEntity> {
        // One artwork per download and kind is looked up; a match holding a different hash is the
        // artwork being replaced.
        val sameHash = findArtworkByUrl(downloadId, artwork.kind)
        // Same asset already attached for this kind: only the stored fields and reference count
        // are refreshed, and nothing is handed back for file cleanup.
        if (sameHash?.assetHash == artwork.assetHash) {
            updateArtwork(
                artwork.copy(
                    refCount = countArtworks(artwork.assetHash),
                ),
            )
            return emptyList()
        }

        if (sameHash != null) {
            // Moves every artwork row with the old hash to this download id.
            updateArtworkPath(downloadId, sameHash.assetHash)
        }
        // An ignored insert means the artwork row already exists; refresh its reference count instead.
        val insertedArtworkId = insertArtwork(artwork)
        if (insertedArtworkId == -1L) {
            updateArtwork(
                artwork.copy(
                    refCount = countArtworks(artwork.assetHash),
                ),
            )
        }

        // REPLACE keeps a single link row per download and hash when the same pair is attached
        // again.
        insertDownloadArtwork(
            OfflineDownloadArtworkEntity(
                downloadId = downloadId,
                assetHash = artwork.assetHash,
            ),
        )
        // refCount is set to the number of link rows for the hash, so it is recounted here rather
        // than incremented.
        updateDownloadState(
            assetHash = artwork.assetHash,
            state = countArtworks(artwork.assetHash),
        )

        // The replaced asset is deleted and returned for file cleanup only when no link row still
        // points at it; otherwise its count is refreshed.
        if (sameHash != null) {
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

    @Transaction
    @Query("DELETE FROM offline_downloads")
    suspend fun clearAll()

    @Transaction
    @Query("DELETE FROM media_cache_groups")
    suspend fun clearCache()

    @Query("DELETE FROM offline_downloads WHERE downloadId = :downloadId")
    suspend fun deleteDownloadRecord(downloadId: String)

    @Transaction
    suspend fun releaseAttachments(downloadId: String): ReleasedOfflineAttachments {
        // Artworks and the danmaku snapshot are read before any delete, so the returned values
        // describe the attachments as they were.
        val artworks = getArtworksByUrl(downloadId)
        val danmakuSnapshot = findDanmakuSnapshot(downloadId)
        deleteDanmakuSnapshot(downloadId)
        deleteDownloadsByUrl(downloadId)

        // Artworks no longer referenced by any download are removed and returned for file cleanup.
        val filesToDelete = buildList {
            artworks.forEach { artwork ->
                val remaining = countArtworks(artwork.assetHash)
                // Counts are taken after the download row is deleted.
                if (remaining == 0) {
                    deleteArtwork(artwork.assetHash)
                    add(artwork)
                } else {
                    updateDownloadState(artwork.assetHash, remaining)
                }
            }
        }
        return ReleasedOfflineAttachments(
            artworks = filesToDelete,
            danmakuSnapshot = danmakuSnapshot,
        )
    }

    /**
     * Same statement as clearAll; media_cache_groups rows are not touched here.
     */
    @Transaction
    @Query("DELETE FROM offline_downloads")
    suspend fun deleteAll()
}

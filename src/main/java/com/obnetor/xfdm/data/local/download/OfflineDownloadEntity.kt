/*
 * Room entity for one offline download, keyed by download_id. It records the episode, rendition,
 * expected size and access scope, plus lease, integrity and attachment state stored as strings and
 * longs. The last three fields default to null because migrations 1→2, 3→4 and 4→5 add them as
 * nullable columns.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The artwork link and danmaku snapshot tables reference download_id with ON DELETE CASCADE, so
 * deleting this row also removes those rows.
 */
@Entity(tableName = "offline_download")
data class OfflineDownloadEntity(
    @PrimaryKey
    @ColumnInfo(name = "download_id")
    val downloadId: String,
    @ColumnInfo(name = "anime_id")
    val animeId: Long,
    @ColumnInfo(name = "episode_id")
    val episodeId: Long,
    val kind: String,
    @ColumnInfo(name = "rendition_id")
    val renditionId: String,
    @ColumnInfo(name = "content_identity")
    val contentIdentity: String,
    @ColumnInfo(name = "content_revision")
    val contentRevision: String,
    @ColumnInfo(name = "expected_bytes")
    val expectedBytes: Long,
    @ColumnInfo(name = "access_scope")
    val accessScope: String,
    @ColumnInfo(name = "owner_user_id")
    val ownerUserId: String?,
    @ColumnInfo(name = "installation_binding")
    val installationBinding: String?,
    @ColumnInfo(name = "lease_id")
    val leaseId: String?,
    @ColumnInfo(name = "lease_issued_at")
    val leaseIssuedAt: Long?,
    @ColumnInfo(name = "lease_valid_until")
    val leaseValidUntil: Long?,
    @ColumnInfo(name = "last_server_decision")
    val lastServerDecision: String?,
    @ColumnInfo(name = "integrity_state")
    val integrityState: String,
    @ColumnInfo(name = "attachment_state")
    val attachmentState: String,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long,
    @ColumnInfo(name = "last_played_at")
    val lastPlayedAt: Long?,
    @ColumnInfo(name = "lease_last_trusted_at")
    val leaseLastTrustedAt: Long? = null,
    @ColumnInfo(name = "last_failure")
    val lastFailure: String? = null,
    @ColumnInfo(name = "auth_expires_at")
    val authExpiresAt: Long? = null,
)

package com.obnetor.xfdm.data.local.download

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The last three fields default to null because migrations added them as nullable columns.
 */
@Entity(tableName = "offline_download")
data class OfflineDownloadEntity(
    @PrimaryKey val downloadId: String,
    val animeId: Long,
    val episodeId: Long,
    val kind: String,
    val renditionId: String,
    val contentIdentity: String,
    val contentRevision: String,
    val expectedBytes: Long,
    val accessScope: String,
    val ownerUserId: String?,
    val installationBinding: String?,
    val leaseId: String?,
    val leaseIssuedAt: Long?,
    val leaseValidUntil: Long?,
    val lastServerDecision: String?,
    val integrityState: String,
    val attachmentState: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastPlayedAt: Long?,
    val leaseLastTrustedAt: Long? = null,
    val lastFailure: String? = null,
    val authExpiresAt: Long? = null,
)

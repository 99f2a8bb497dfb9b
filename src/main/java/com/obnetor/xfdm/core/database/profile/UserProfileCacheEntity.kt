/*
 * Room entity caching one row per user of account profile data: identity and avatar fields, email
 * and username setup flags, and VIP expiry or permanent status.
 */
package com.obnetor.xfdm.core.database.profile

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "user_profile_cache",
    primaryKeys = ["user_id"]
)
/**
 * The verification, VIP-expiry and username-change times are nullable Longs, stored as null when
 * absent, and vip_is_permanent is a separate flag kept next to vip_expires_at.
 */
data class UserProfileCacheEntity(
    @ColumnInfo(name = "user_id")
    val userId: String,
    val email: String?,
    val username: String,
    @ColumnInfo(name = "display_name")
    val displayName: String?,
    @ColumnInfo(name = "avatar_url")
    val avatarUrl: String?,
    @ColumnInfo(name = "avatar_asset_hash")
    val avatarAssetHash: String?,
    @ColumnInfo(name = "needs_email_setup")
    val needsEmailSetup: Boolean,
    @ColumnInfo(name = "email_verified_at")
    val emailVerifiedAt: Long?,
    @ColumnInfo(name = "vip_expires_at")
    val vipExpiresAt: Long?,
    @ColumnInfo(name = "vip_is_permanent")
    val vipIsPermanent: Boolean,
    @ColumnInfo(name = "username_changed_at")
    val usernameChangedAt: Long?,
    @ColumnInfo(name = "needs_username_change")
    val needsUsernameChange: Boolean,
    @ColumnInfo(name = "synced_at")
    val syncedAt: Long
)

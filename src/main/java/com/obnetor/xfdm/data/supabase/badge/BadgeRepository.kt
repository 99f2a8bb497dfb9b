package com.obnetor.xfdm.data.supabase.badge

import app.session.UserSessionState
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * getMyBadgesRaw and setPrimaryBadgeRaw are suspend-style and return the RPC body unparsed.
 */
interface BadgeRepository {
    fun observeBadges(): Flow<UserSessionState>

    suspend fun getMyBadgesRaw(): String

    suspend fun setPrimaryBadgeRaw(userBadgeId: UUID?): String
}

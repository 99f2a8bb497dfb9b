package com.obnetor.xfdm.domain.repository

import app.valralia.ChatStreamState
import app.valralia.RoomAction
import app.valralia.RoomOutcome
import app.valralia.RoomSnapshotState
import kotlinx.coroutines.flow.Flow

/** Watch-together rooms: one call per room action, the room's snapshot stream and its chat stream. */
interface SubscriptionRepository {
    /**
     * Both observers are keyed by the same room id.
     */
    fun observeChannel(roomId: String): Flow<RoomSnapshotState>

    fun observePresence(roomId: String): Flow<ChatStreamState>

    suspend fun subscribe(action: RoomAction): RoomOutcome
}

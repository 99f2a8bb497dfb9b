package com.obnetor.xfdm.domain.repository

import app.badge.model.BadgeSnapshotResult
import app.badge.model.MyBadgesSnapshot
import app.badge.model.PrimaryBadgeResult
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface DeviceRegistrationRepository {
  suspend fun refreshMyBadges(): BadgeSnapshotResult

  fun observeMyBadges(): Flow<MyBadgesSnapshot?>

  /**
   * This suspends; the caller supplies the badge UUID, or null to take the badge off.
   */
  suspend fun setPrimaryBadge(uuid: UUID?): PrimaryBadgeResult
}

/*
 * Suspends on refreshMyBadges and returns its BadgeSnapshotResult unchanged.
 */
package com.obnetor.xfdm.domain.usecase.badges

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository

class RefreshMyBadgesUseCase(private val repository: DeviceRegistrationRepository) {
    suspend operator fun invoke() = repository.refreshMyBadges()
}

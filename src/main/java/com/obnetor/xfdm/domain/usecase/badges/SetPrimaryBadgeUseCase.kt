package com.obnetor.xfdm.domain.usecase.badges

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository
import java.util.UUID

/**
 * A null id takes the worn badge off.
 */
class SetPrimaryBadgeUseCase(private val repository: DeviceRegistrationRepository) {
    suspend operator fun invoke(badgeId: UUID?) = repository.setPrimaryBadge(badgeId)
}

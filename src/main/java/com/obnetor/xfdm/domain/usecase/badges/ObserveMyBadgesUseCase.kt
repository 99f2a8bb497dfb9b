/*
 * Hands out the repository's badge Flow as is; its snapshots can be null.
 */
package com.obnetor.xfdm.domain.usecase.badges

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository

class ObserveMyBadgesUseCase(private val repository: DeviceRegistrationRepository) {
    operator fun invoke() = repository.observeMyBadges()
}

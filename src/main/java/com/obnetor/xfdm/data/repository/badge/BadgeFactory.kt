package com.obnetor.xfdm.data.repository.badge

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository
import badgeusecase.BadgeReader
import badgeusecase.BadgeRepositoryB
import badgeusecase.BadgeRepositoryC

/**
 * Each call builds a new instance over the given repository; nothing is cached, so callers sharing
 * state must share the repository.
 */
abstract class BadgeFactory {
    companion object {
        fun createBadgeReader(repository: DeviceRegistrationRepository): BadgeReader =
            BadgeReader(repository)

        fun createBadgeWriter(repository: DeviceRegistrationRepository): BadgeRepositoryB =
            BadgeRepositoryB(repository)

        fun createBadgeSyncer(repository: DeviceRegistrationRepository): BadgeRepositoryC =
            BadgeRepositoryC(repository)
    }
}

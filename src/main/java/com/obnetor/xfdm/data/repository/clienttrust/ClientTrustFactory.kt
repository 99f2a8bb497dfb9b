package com.obnetor.xfdm.data.repository.clienttrust

import app.badge.service.BadgeRepositoryAdapter
import com.obnetor.xfdm.domain.repository.SyncToggleRepository

abstract class ClientTrustFactory {
    companion object {
        /**
         * Returns the same SystemClock2 value on every call rather than a new instance.
         */
        fun createClientTrustPolicy(): ClockSource = SystemClock2

        fun createClientTrustStore(
            repository: SyncToggleRepository,
        ): BadgeRepositoryAdapter = BadgeRepositoryAdapter(repository)
    }
}

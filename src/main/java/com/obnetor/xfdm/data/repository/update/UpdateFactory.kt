package com.obnetor.xfdm.data.repository.update

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository
import release.usecase.GetReleaseUseCase
import release.usecase.ResolveStreamUseCase

abstract class UpdateFactory {
    companion object {
        fun getInstance(): Clock2 {
            return SystemClock2
        }

        /**
         * Each call builds a new ResolveStreamUseCase around the given repository; nothing is
         * cached.
         */
        fun createUpdateCheck(repository: ProfileUpdateRepository): ResolveStreamUseCase {
            return ResolveStreamUseCase(repository)
        }

        /**
         * Likewise returns a fresh GetReleaseUseCase per call.
         */
        fun createUpdateSync(repository: ProfileUpdateRepository): GetReleaseUseCase {
            return GetReleaseUseCase(repository)
        }
    }
}

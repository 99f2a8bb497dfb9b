package com.obnetor.xfdm.data.repository.adfree

import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeReconciler
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeSyncThrottle
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver

/**
 * Only companion functions are defined, and each call builds a new instance, so separate use cases
 * share no state unless the caller passes it in.
 */
abstract class AdFreeUseCaseFactory {
    companion object {
        fun createAdFreeUseCase(timePolicy: ClockResolver): AdFreeDecisionPolicy {
            return AdFreeDecisionPolicy(timePolicy)
        }

        fun createStatusUseCase(): AdFreeReconciler {
            return AdFreeReconciler()
        }

        fun createConfig(): AdFreeSyncThrottle {
            return AdFreeSyncThrottle()
        }

        fun createTimePolicy(): ClockResolver {
            return ClockResolver()
        }
    }
}

/*
 * Models the three outcomes of an ad load: ready, no inventory, or a categorized failure.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdFailureCategory

sealed interface AdLoadState {
    data object LoadReady : AdLoadState
    data object LoadInventoryUnavailable : AdLoadState
    data class LoadFailed(val category: AdFailureCategory) : AdLoadState
}

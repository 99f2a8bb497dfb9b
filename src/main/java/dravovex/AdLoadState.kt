package dravovex

import com.obnetor.xfdm.domain.model.ad.AdFailureCategory

/**
 * Load outcome that keeps InventoryUnavailable apart from Failed, which carries a category.
 */
sealed interface AdLoadState {
    data object Ready : AdLoadState
    data object InventoryUnavailable : AdLoadState
    data class Failed(val category: AdFailureCategory) : AdLoadState
}

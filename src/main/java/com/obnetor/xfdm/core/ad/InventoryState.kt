/*
 * Inventory check result: ready, unavailable, or failed with a failure category.
 */
package com.obnetor.xfdm.core.ad

sealed interface InventoryState {
    data object Ready : InventoryState
    data object InventoryUnavailable : InventoryState
    data class Failed(val category: AdSdkFailureCategory) : InventoryState
}

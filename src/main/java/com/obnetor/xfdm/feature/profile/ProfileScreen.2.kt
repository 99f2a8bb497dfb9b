package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.MutableState

// Left of the ProfileHub generation once its section pages went into ProfileScreen.kt
// (ProfileSectionPage; membership and orders in profileRoute): an orders-detail helper over
// ProfileOrders, which stands nowhere.

private fun updateStateFromProfile(
    orders: ProfileOrders,
    previousOrderUpdatedAt: MutableState<String?>
) {
    // Overwrites any earlier value with the detail order's current updatedAt.
    setStringState(previousOrderUpdatedAt, orders.detailOrder.updatedAt)
}

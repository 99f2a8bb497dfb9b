package com.obnetor.appupdate

import java.util.UUID

internal fun consumeSelectedNotification(
    selectedNotificationId: UUID?,
    onSelectedNotificationConsumed: () -> Unit
) {
    // A null id means nothing is selected, so the callback is skipped.
    if (selectedNotificationId != null) onSelectedNotificationConsumed()
}

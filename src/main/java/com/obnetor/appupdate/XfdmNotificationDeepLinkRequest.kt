/*
 * Carries a notification deep-link request: an optional notification UUID plus a numeric request
 * key.
 */
package com.obnetor.appupdate

import java.util.UUID

internal data class XfdmNotificationDeepLinkRequest(
    val notificationId: UUID?,
    val requestKey: Long,
)

/*
 * Holds an optional notification id and a flag for opening the list.
 */
package com.obnetor.appupdate

import java.util.UUID

data class NotificationUriMatch(
    val notificationId: UUID?,
    val isOpenList: Boolean,
)

/*
 * Lists the five states the notification screen can show; this enum is visible only within this
 * file.
 */
package com.obnetor.xfdm.feature.notification

private enum class NotificationSurface {
    Loading,
    SignedOut,
    Error,
    Empty,
    List
}

/*
 * Lists startup interruption kinds, each mapped to a snake_case wire string.
 */
package com.obnetor.xfdm.core.analytics

enum class StartupInterruption(val wireValue: String) {
    Privacy("privacy"),
    Update("update"),
    Announcement("announcement"),
    NotificationPermission("notification_permission")
}

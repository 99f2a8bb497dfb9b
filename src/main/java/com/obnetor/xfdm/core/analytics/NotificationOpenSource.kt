/*
 * Lists ways a notification can be opened, each with a wire string.
 */
package com.obnetor.xfdm.core.analytics

enum class NotificationOpenSource(val wireValue: String) {
    List("list"),
    DeepLink("deep_link"),
    SystemShade("system_shade")
}

/*
 * Lists outcome values, each tied to a fixed lowercase wire string.
 */
package com.obnetor.xfdm.core.analytics

enum class AnalyticsResult(val wireValue: String) {
    Success("success"),
    Failure("failure"),
    Cancelled("cancelled"),
    Unavailable("unavailable")
}

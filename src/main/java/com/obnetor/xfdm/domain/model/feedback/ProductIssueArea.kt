/*
 * Pairs each product area an issue can concern with its snake_case string code.
 */
package com.obnetor.xfdm.domain.model.feedback

enum class ProductIssueArea(val code: String) {
    Playback("playback"),
    Account("account"),
    Discovery("discovery"),
    Download("download"),
    Danmaku("danmaku"),
    Notification("notification"),
    UiPerformance("ui_performance"),
    Other("other")
}

/*
 * Groups schedule entries by their weekly update state, each with a display title.
 */
package com.obnetor.xfdm.domain.model.schedule

enum class ScheduleDayGroup(val title: String) {
    Updated("已更新"),
    Pending("未更新"),
    Hiatus("本周停更"),
}

/*
 * Keeps one lambda, created when the object is first used, that draws ScheduleEmptyDayState inside
 * a lazy list item.
 */
package com.obnetor.xfdm.feature.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import feature.schedule.components.ScheduleEmptyDayState

/**
 * 日程列表中空白日条目的静态 lambda 持有者。
 */
internal object ScheduleScreenSingletons {
    val itemLambda: @Composable LazyItemScope.() -> Unit = { ScheduleEmptyDayState() }
}

package com.obnetor.xfdm.feature.schedule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.schedule.groupAnimeByDay
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmErrorStatusEntry
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import feature.schedule.components.ScheduleAnimeRow
import feature.schedule.components.ScheduleDayGroupHeader
import feature.schedule.components.ScheduleDayHeader
import feature.schedule.components.ScheduleHeader
import feature.schedule.components.ScheduleLoadingState
import feature.schedule.components.ScheduleWeekdayTabs
import theme.SpacingTokens

/**
 * The weekly schedule that [ScheduleRoute] shows: the weekday tabs, then the chosen day's anime
 * grouped into updated, pending and on hiatus, with pull to refresh.
 */
@Composable
fun ScheduleScreen(
    uiState: ScheduleUiState,
    modifier: Modifier = Modifier,
    onItemClick: (Long) -> Unit,
    onBack: () -> Unit,
    showSettings: Boolean,
    onSelectWeekday: (Int) -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    errorDiagnostics: XfdmErrorDiagnostics?,
    errorStatusEntry: XfdmErrorStatusEntry?,
    values: PaddingValues?,
) {
    val padding = values ?: PaddingValues()
    Column(modifier.fillMaxSize().padding(top = padding.calculateTopPadding())) {
        ScheduleHeader(Modifier.padding(horizontal = SpacingTokens.contentPadding))
        when (uiState) {
            ScheduleUiState.Loading -> ScheduleLoadingState(Modifier.fillMaxSize())
            is ScheduleUiState.Error -> XfdmErrorState(
                title = "加载失败", message = uiState.message, modifier = Modifier.fillMaxSize(),
                actionLabel = "重试", onAction = onRetry, diagnostics = errorDiagnostics, style = errorStatusEntry,
                actionEnabled = true,
            )
            is ScheduleUiState.Content -> {
                ScheduleWeekdayTabs(uiState.feed.sections, uiState.selectedWeekday, onSelectWeekday)
                XfdmPullToRefreshBox(uiState.isRefreshing, onRefresh, Modifier.fillMaxSize()) {
                    val section = uiState.selectedSection
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().testTag("schedule_list"),
                        contentPadding = PaddingValues(
                            start = SpacingTokens.contentPadding, end = SpacingTokens.contentPadding,
                            bottom = padding.calculateBottomPadding() + SpacingTokens.large,
                        ),
                    ) {
                        uiState.notice?.let { notice ->
                            item("notice") { Text(notice, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                        }
                        item("day_header") { ScheduleDayHeader(section) }
                        if (section.items.isEmpty()) {
                            item("empty", content = ScheduleScreenSingletons.itemLambda)
                        }
                        section.items.groupAnimeByDay(System.currentTimeMillis()).forEachIndexed { index, group ->
                            item("group:${group.group}") { ScheduleDayGroupHeader(group, isFirst = index == 0) }
                            items(group.items, key = { "anime:${group.group}:${it.id}" }) { card -> ScheduleAnimeRow(card, onItemClick) }
                        }
                    }
                }
            }
        }
    }
}

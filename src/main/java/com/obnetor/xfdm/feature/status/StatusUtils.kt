/*
 * Turns service status data into the text, colors and icons shown on the status screen.
 * buildOverview counts monitor health to pick a headline and builds a caption, and that caption's
 * timestamp comes from formatUpdatedAt. The time helpers all render in SHANGHAI_ZONE, whatever the
 * device zone. The tone, health, state and maintenance mappers are plain lookups against
 * ExtendedColors or fixed labels.
 */
package com.obnetor.xfdm.feature.status

import androidx.compose.ui.graphics.Color
import com.obnetor.xfdm.domain.model.status.MaintenanceStatus
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import icons.AppIcons
import app.status.Maintenance
import app.status.ServiceStatus
import theme.ExtendedColors
import app.timeformat.TimeFormatter
import java.time.Instant
import java.time.ZoneId

internal val SHANGHAI_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * The first matching case wins, in this priority: no usable data, then any DOWN, then DEGRADED,
 * then MAINTENANCE, and otherwise all normal. For 5 monitors with 1 DOWN and 2 DEGRADED, the tone
 * is Down and the caption reads 5 monitors, 3 abnormal, followed by the relative update time.
 */
internal fun buildOverview(
    status: ServiceStatus,
    nowEpochSeconds: Long,
): StatusOverview {
    val monitors = status.monitors
    val downCount = monitors.count { it.current == MonitorHealth.DOWN }
    val degradedCount = monitors.count { it.current == MonitorHealth.DEGRADED }
    val maintenanceCount = monitors.count { it.current == MonitorHealth.MAINTENANCE }
    // UNKNOWN monitors still count toward the total in the caption but not here, so a list that is
    // entirely UNKNOWN falls to the neutral case.
    val knownMonitorCount = monitors.count { it.current != MonitorHealth.UNKNOWN }
    val (title, tone, icon) =
        when {
            monitors.isEmpty() || knownMonitorCount == 0 -> {
                Triple("状态暂时不可用", StatusTone.Neutral, AppIcons.reportProblem())
            }

            downCount > 0 -> {
                Triple("部分服务故障", StatusTone.Down, AppIcons.error())
            }

            degradedCount > 0 -> {
                Triple("部分服务降级", StatusTone.Degraded, AppIcons.warning())
            }

            maintenanceCount > 0 -> {
                Triple("维护进行中", StatusTone.Maintenance, AppIcons.handyman())
            }

            else -> {
                Triple("全部服务正常", StatusTone.Success, AppIcons.checkCircle())
            }
        }

    // Only DOWN and DEGRADED count as abnormal. MAINTENANCE and UNKNOWN monitors never add to this
    // number.
    val abnormalMonitorCount = downCount + degradedCount
    val caption =
        buildString {
            append("${monitors.size} 项监控")
            if (abnormalMonitorCount > 0) {
                append(" · $abnormalMonitorCount 项异常")
            }
            append(" · 更新于 ${formatUpdatedAt(status.generatedAtEpochSeconds, nowEpochSeconds)}")
        }
    return StatusOverview(title = title, caption = caption, tone = tone, icon = icon)
}

/**
 * The when is exhaustive over StatusTone, so a new tone fails to compile until it is given a
 * color.
 */
internal fun StatusTone.toneColor(
    extended: ExtendedColors,
): Color =
    when (this) {
        StatusTone.Success -> extended.success
        StatusTone.Degraded -> extended.score
        StatusTone.Down -> extended.danger
        StatusTone.Maintenance -> extended.official1
        StatusTone.Neutral -> extended.text3
    }

internal fun currentEpochSeconds(): Long = Instant.now().epochSecond

internal fun formatEta(seconds: Long): String = "约 ${formatDuration(seconds)}"

/**
 * Integer division truncates at each step. For example, 59 s gives under one minute, 5400 s gives
 * 1 hour 30 minutes, 7200 s gives 2 hours and 100000 s gives 1 day. Negative input also lands in
 * the under-one-minute case.
 */
internal fun formatDuration(seconds: Long): String {
    val minutes = seconds / 60
    return when {
        minutes < 1 -> "不到 1 分钟"
        minutes < 60 -> "$minutes 分钟"
        minutes < 60 * 24 -> {
            val hours = minutes / 60
            val remainingMinutes = minutes % 60
            if (remainingMinutes == 0L) {
                "$hours 小时"
            } else {
                "$hours 小时 $remainingMinutes 分钟"
            }
        }
        else -> "${minutes / (60 * 24)} 天"
    }
}

/**
 * The difference is clamped at zero, so an end time already past reads as under one minute rather
 * than a negative span.
 */
internal fun formatRemaining(
    fromEpochSeconds: Long,
    toEpochSeconds: Long,
): String = formatDuration((toEpochSeconds - fromEpochSeconds).coerceAtLeast(0))

/**
 * Both ends are formatted with formatDateTime in SHANGHAI_ZONE and joined by an en dash with no
 * spaces.
 */
internal fun formatTimeRange(
    startEpochSeconds: Long,
    endEpochSeconds: Long,
): String =
    "${TimeFormatter.formatDateTime(Instant.ofEpochSecond(startEpochSeconds), SHANGHAI_ZONE)}–" +
        TimeFormatter.formatDateTime(Instant.ofEpochSecond(endEpochSeconds), SHANGHAI_ZONE)

internal fun formatUpdatedAt(
    generatedAtEpochSeconds: Long,
    nowEpochSeconds: Long,
): String =
    TimeFormatter.formatRelative(
        Instant.ofEpochSecond(generatedAtEpochSeconds),
        Instant.ofEpochSecond(nowEpochSeconds),
        SHANGHAI_ZONE,
    )

/**
 * Matching is case-insensitive via uppercase, and any unrecognized state gets the same color as
 * MONITORING.
 */
internal fun stateColor(
    state: String,
    extended: ExtendedColors,
): Color =
    when (state.uppercase()) {
        "MONITORING" -> extended.official1
        "IDENTIFIED" -> extended.score
        "INVESTIGATING" -> extended.danger
        "RESOLVED" -> extended.success
        else -> extended.official1
    }

/**
 * Unrecognized states fall back to a generic in-progress label rather than showing the raw value.
 */
internal fun stateLabel(state: String): String =
    when (state.uppercase()) {
        "MONITORING" -> "监控中"
        "IDENTIFIED" -> "已定位"
        "INVESTIGATING" -> "排查中"
        "RESOLVED" -> "已恢复"
        else -> "处理中"
    }

/**
 * UNKNOWN takes the stroke color rather than one of the status colors that toneColor also uses.
 */
internal fun MonitorHealth.healthColor(
    extended: ExtendedColors,
): Color =
    when (this) {
        MonitorHealth.UP -> extended.success
        MonitorHealth.DOWN -> extended.danger
        MonitorHealth.DEGRADED -> extended.score
        MonitorHealth.MAINTENANCE -> extended.official1
        MonitorHealth.UNKNOWN -> extended.stroke
    }

internal fun MonitorHealth.healthLabel(): String =
    when (this) {
        MonitorHealth.UP -> "正常"
        MonitorHealth.DOWN -> "故障"
        MonitorHealth.DEGRADED -> "降级"
        MonitorHealth.MAINTENANCE -> "维护中"
        MonitorHealth.UNKNOWN -> "无数据"
    }

internal fun Maintenance.maintenanceStatusLabel(): String =
    when (status) {
        MaintenanceStatus.ONGOING -> "进行中"
        MaintenanceStatus.SCHEDULED -> "已排期"
        MaintenanceStatus.COMPLETED -> "已完成"
    }

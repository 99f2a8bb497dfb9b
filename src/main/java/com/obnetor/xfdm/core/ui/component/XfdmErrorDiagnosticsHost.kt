package com.obnetor.xfdm.core.ui.component

import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.domain.model.status.MonitorHealth
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val checkedAtFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Collects the diagnostics report for [logTag] and builds the error diagnostics, including the
 * copy-diagnostics action.
 */
@Composable
fun rememberXfdmErrorDiagnostics(
  logTag: String? = null,
  httpStatusCode: Int? = null,
  streakCount: Int = 0,
  trailingActions: List<XfdmErrorAction> = emptyList(),
): XfdmErrorDiagnostics {
  // Keyed by logTag, so each tag gets its own ViewModel. The status entry uses the same key, so it
  // shares this instance.
  val vm = hiltViewModel<XfdmErrorDiagnosticsViewModel>(key = logTag)
  val diagnostics by vm.diagnostics.collectAsStateWithLifecycle()
  val clipboardManager = LocalClipboardManager.current
  val context = LocalContext.current

  // Re-run every time the key changes.
  LaunchedEffect(logTag) { vm.run() }

  // Snapshot a wall-clock "at 14:32:01" once for this error instance.
  val checkedAt = remember(logTag) {
    checkedAtFormatter.format(Instant.now().atZone(ZoneId.systemDefault()))
  }

  // BUILD / AT rows don't depend on the report.
  val appVersion = vm.appVersion
  val diagnosticTechnicalRows = buildList {
    appVersion?.let { add(TechnicalRow("BUILD", it)) }
    add(TechnicalRow("AT", checkedAt))
  }
  // Status-style rows only when a report exists.
  val report = diagnostics
  val statusRows = buildList {
    // With no report, only BUILD and AT rows are shown.
    if (report != null) {
      report.apiStatusCode?.let { statusCode ->
        add(TechnicalRow("STATUS", "HTTP $statusCode"))
      }
      report.endpoints.forEach { endpoint ->
        add(
          TechnicalRow(
            endpoint.host,
            endpoint.httpStatus?.let { "HTTP $it" } ?: "连不上",
          ),
        )
      }
    }
  }
  // The copied text follows this order: BUILD, AT, STATUS, then endpoints.
  val technicalRows = diagnosticTechnicalRows + statusRows

  val onCopy: () -> Unit = {
    val text = technicalRows.joinToString("\n") { "${it.label}  ${it.value}" }
    clipboardManager.setText(AnnotatedString(text))
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      Toast.makeText(context, "已复制诊断信息", Toast.LENGTH_SHORT).show()
    }
  }
  val copyAction = XfdmErrorAction("复制诊断信息", onCopy)
  val reportAction = XfdmErrorAction("发送问题报告") {
    val sent = vm.sendProblemReport()
    Toast.makeText(context, if (sent) "已发送问题报告" else "未开启问题报告，未发送", Toast.LENGTH_SHORT).show()
  }

  // Subtitle carries build + checked-at.
  val subtitle = listOfNotNull(appVersion, checkedAt).joinToString(" · ")
  // The copy and report actions always come before the caller's trailing actions.
  return DiagnosticTexts.buildSummary(
    report,
    httpStatusCode,
    subtitle,
    technicalRows,
    listOf(copyAction, reportAction) + trailingActions,
    streakCount,
    vm::run,
  )
}

/**
 * Turns monitor entries into the status entry style: an overall status line, the grouped status
 * chips, and the actions that open the status page.
 */
@Composable
fun rememberXfdmErrorStatusEntry(
  logTag: String? = null,
  onOpen: () -> Unit,
  onOpenStatusWeb: (() -> Unit)? = null,
): XfdmErrorStatusEntry {
  val vm = hiltViewModel<XfdmErrorDiagnosticsViewModel>(key = logTag)
  val monitors by vm.monitors.collectAsStateWithLifecycle()
  LaunchedEffect(logTag) { vm.refreshMonitors() }

  // Only DOWN counts. DEGRADED and MAINTENANCE are not failures here.
  val down = monitors.count { it.current == MonitorHealth.DOWN }
  val overallAction = if (down > 0) "服务正在故障中，点击查看状态页" else "怀疑服务中断，点击前往状态页"
  val chips = monitors.map { StatusChip(it.name, it.current.toTone()) }
  // Null hides the count when nothing is down.
  val downCount = if (down > 0) "· $down 项故障" else null
  return XfdmErrorStatusEntry(
    label = overallAction,
    monitors = StripGrouper.group(chips),
    summary = downCount,
    webFallback = onOpenStatusWeb?.let {
      XfdmErrorAction("内置状态页也打不开？走网页版", it)
    },
    onOpen = onOpen,
  )
}

private fun MonitorHealth.toTone(): XfdmErrorTone = when (this) {
  MonitorHealth.UP -> XfdmErrorTone.Ok
  MonitorHealth.DOWN -> XfdmErrorTone.Bad
  MonitorHealth.DEGRADED -> XfdmErrorTone.Warn
  MonitorHealth.MAINTENANCE -> XfdmErrorTone.Warn
  MonitorHealth.UNKNOWN -> XfdmErrorTone.Neutral
}

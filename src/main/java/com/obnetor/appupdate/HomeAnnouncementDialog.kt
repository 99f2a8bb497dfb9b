/*
 * Shows a home announcement as a dialog with an optional markdown body and a checkbox row. A
 * single saveable boolean tracks whether the checkbox is ticked, and every exit path (confirm,
 * close button, dismiss request) passes that boolean to the caller. Confirm goes to onViewDetail
 * when the announcement has a non-blank body or action URL; otherwise it goes to onDismiss. The
 * private helpers only read, write or flip that boolean, so the dialog and its content share one
 * state object.
 */
package com.obnetor.appupdate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.home.HomeAnnouncement
import app.markdown.XfdmMarkdownText

import com.obnetor.xfdm.core.ui.component.XfdmDialog
import androidx.compose.material3.Checkbox
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication

import icons.AppIcons

import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

@Composable
fun HomeAnnouncementDialog(
    announcement: HomeAnnouncement,
    onDismiss: (Boolean) -> Unit,
    onViewDetail: (Boolean) -> Unit
) {
    // The state is keyed on announcement.id, so a different announcement starts unchecked. The
    // same announcement keeps its checkbox value across recreation.
    val shownState = rememberSaveable(announcement.id) { createShownState() }
    // Blank or whitespace-only values count as absent. For example, a body of "  " with a null
    // actionUrl gives hasAction false, which yields a plain acknowledge button and a null
    // dismissText.
    val actionUrl = announcement.actionUrl?.trim()?.takeIf { it.isNotEmpty() }
    val body = announcement.body?.trim()?.takeIf { it.isNotEmpty() }
    val hasAction = body != null || actionUrl != null
    val colors = AppTheme.extendedColors
    // Severity is matched after trim and lowercase, so " Warning " picks the warning icon. A null
    // severity or any other value falls to the info icon.
    val notificationLevel = announcement.severity?.trim()?.lowercase()
    val notificationIcon = when (notificationLevel) {
        "warning", "critical" -> AppIcons.WarningIcon()
        else -> AppIcons.InfoIcon()
    }
    // A blank or whitespace-only title falls back to a fixed default title.
    val notificationTitle = announcement.title.trim().ifEmpty {
        "公告"
    }

    XfdmDialog(
        visible = true,
        title = notificationTitle,
        confirmText = if (hasAction) "查看详情" else "知道了",
        onConfirm = { onConfirmClicked(hasAction, onViewDetail, onDismiss, shownState) },
        onDismissRequest = { onDismissAction(onDismiss, shownState) },
        dismissText = if (hasAction) "关闭" else null,
        onDismiss = { onCloseAction(onDismiss, shownState) },
        iconRes = notificationIcon,
    ) {
        AnnouncementContent(body, shownState, colors, this)
    }
}

private fun createShownState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun isShown(state: MutableState<Boolean>): Boolean =
    state.value

private fun setShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The checkbox value is read when the click happens, not when the dialog was composed. Without an
 * action, confirm reports through onDismiss just like the close paths.
 */
private fun onConfirmClicked(
    hasAction: Boolean,
    onViewDetail: (Boolean) -> Unit,
    onDismiss: (Boolean) -> Unit,
    state: MutableState<Boolean>
) {
    if (hasAction) {
        onViewDetail(isShown(state))
    } else {
        onDismiss(isShown(state))
    }
}

private fun onDismissAction(onDismiss: (Boolean) -> Unit, state: MutableState<Boolean>) {
    onDismiss(isShown(state))
}

private fun onCloseAction(onDismiss: (Boolean) -> Unit, state: MutableState<Boolean>) {
    onDismiss(isShown(state))
}

/**
 * Tapping anywhere on the row flips the current value. The Checkbox itself writes the value it
 * reports directly.
 */
private fun toggleShown(state: MutableState<Boolean>) {
    setShown(state, !isShown(state))
}

private fun onNoShowAgainChanged(state: MutableState<Boolean>, value: Boolean) {
    setShown(state, value)
}

@Composable
private fun AnnouncementContent(
    body: String?,
    state: MutableState<Boolean>,
    colors: ExtendedColors,
    scope: ColumnScope
) {
    // The body appears only when non-blank and is capped at six lines.
    if (body != null) {
        XfdmMarkdownText(
            markdown = body,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 6
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .debouncedClickableNoIndication { toggleShown(state) },
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = isShown(state),
            onCheckedChange = { value -> onNoShowAgainChanged(state, value) }
        )
        Text(
            text = "今日不再弹出",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text2
        )
    }
}

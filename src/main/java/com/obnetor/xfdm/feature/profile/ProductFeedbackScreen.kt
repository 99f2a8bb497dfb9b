/*
 * Draws the product feedback flow entirely from state and hands every tap or edit to a callback,
 * so nothing here changes state itself. A scrolling column holds a shared top row and one of four
 * pages chosen by state.page. The labels, the status tones and the merged timeline come from
 * ProductFeedbackUtils. Up to three AlertDialogs follow the column, and each one is shown by its
 * own flag in state.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.areaLabel
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.buildTimeline
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.cleanDisplayName
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.followUpLabel
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.sortedNonStatusUpdates
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.statusChangeLead
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.statusLabel
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.statusTone
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.typeDescription
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.typeTitle
import com.obnetor.xfdm.feature.profile.ProductFeedbackUtils.updateKindLabel

/** The product feedback pages (submit, success, my issues, detail) and their sheets, drawn from [state]. */
@Composable
fun ProductFeedbackScreen(
    state: ProductFeedbackUiState,
    onClose: () -> Unit,
    onOpenList: () -> Unit,
    onSelectType: (ProductIssueType) -> Unit,
    onSelectArea: (ProductIssueArea) -> Unit,
    onUpdateTitle: (String) -> Unit,
    onUpdateDescription: (String) -> Unit,
    onDismissUnrecognizedSheet: () -> Unit,
    onConfirmUnrecognizedSheet: () -> Unit,
    onDismissDialog: () -> Unit,
    onSupportCandidate: (String) -> Unit,
    onShowSubmit: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onLoadMoreList: () -> Unit,
    onSupportDetail: () -> Unit,
    onResetSubmissionKey: () -> Unit,
    onDismissMessage: () -> Unit,
    onUpdateNote: (String) -> Unit,
    onSubmitOccurrence: () -> Unit,
    onShowList: () -> Unit,
    onReopen: () -> Unit,
    onSuccess: () -> Unit,
    onConfirmReroute: () -> Unit,
    onDismissReroute: () -> Unit,
    onOpenRerouteIssue: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so the 16dp inset scrolls with the content.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // This row shows on every page, so the list stays one tap away from both submit and
        // detail.
        Row {
            TextButton(onClick = onClose) { Text("返回") }
            TextButton(onClick = onOpenList) { Text("我的反馈") }
        }
        // A when over an enum subject must be exhaustive, so a new ProductFeedbackPage needs a
        // branch here.
        when (state.page) {
            ProductFeedbackPage.Submit -> {
                // One chip per ProductIssueType; only the chip equal to state.type is selected,
                // and a tap just reports the type upward.
                Row { ProductIssueType.entries.forEach { FilterChip(state.type == it, { onSelectType(it) }, { Text(it.typeTitle()) }) } }
                // The description follows the selected type.
                Text(state.type.typeDescription())
                // Only the area row scrolls sideways, for when the areas are wider than the
                // screen.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    ProductIssueArea.entries.forEach { FilterChip(state.area == it, { onSelectArea(it) }, { Text(it.areaLabel()) }) }
                }
                // Both fields are controlled: each keystroke goes up, and a field shows only the
                // text that comes back in state.
                OutlinedTextField(state.title, onUpdateTitle, Modifier.fillMaxWidth(), label = { Text("一句话描述") })
                OutlinedTextField(state.details, onUpdateDescription, Modifier.fillMaxWidth(), label = { Text("详细描述") })
                Text(state.envLabel)
                // Each candidate's title opens its detail by publicId, and its support button
                // turns off once candidate.supported is true.
                state.matchCandidates.forEach { candidate ->
                    Row {
                        Text(candidate.title, Modifier.weight(1f).clickable { onOpenDetail(candidate.publicId) })
                        TextButton(onClick = { onSupportCandidate(candidate.publicId) }, enabled = !candidate.supported) { Text("有同感") }
                    }
                }
                Text(state.submitHint)
                Button(onClick = onDismissUnrecognizedSheet, enabled = state.isSubmittable) { Text("提交") }
            }
            ProductFeedbackPage.Success -> {
                // Without a public id, a fixed message shows instead.
                Text(state.successPublicId ?: "反馈已提交")
                Button(onClick = onSuccess) { Text("完成") }
                TextButton(onClick = onShowList) { Text("我的反馈") }
                TextButton(onClick = onShowSubmit) { Text("继续反馈") }
            }
            ProductFeedbackPage.List -> {
                // A list error shows above the items already loaded, not in place of them.
                state.listError?.let { Text(it) }
                // Each row reads title · status label · supporter count, and a tap anywhere on the
                // row opens the detail.
                state.listItems.forEach { item ->
                    Text("${item.title} · ${item.status.statusLabel()} · ${item.supporterCount}", Modifier.fillMaxWidth().clickable { onOpenDetail(item.publicId) }.padding(8.dp))
                }
                // Load more is offered only while listHasMore.
                if (state.listHasMore) TextButton(onClick = onLoadMoreList) { Text("加载更多") }
                TextButton(onClick = onShowSubmit) { Text("提交新反馈") }
            }
            ProductFeedbackPage.Detail -> {
                val detail = state.detail
                // With no detail, only an error with its retry shows; with no error either, the
                // page is empty below the top row.
                if (detail == null) {
                    state.detailError?.let { Text(it); TextButton(onClick = onReopen) { Text("重试") } }
                } else {
                    Text(detail.title)
                    detail.summary?.let { Text(it) }
                    Text("${detail.status.statusLabel()} · ${detail.supporterCount}")
                    // Support is off once given or while a support request runs, so one tap cannot
                    // send two.
                    Button(onClick = onSupportDetail, enabled = !detail.supported && !state.detailSupporting) { Text("有同感") }
                    TextButton(onClick = onResetSubmissionKey) { Text("我也遇到了") }
                    // The reply section and its heading show only when at least one non-status
                    // update exists.
                    val replies = detail.sortedNonStatusUpdates()
                    if (replies.isNotEmpty()) {
                        Text("官方回复与处理结果")
                        replies.forEach { update ->
                            Text(listOfNotNull(updateKindLabel(update.kind), cleanDisplayName(update.createdByDisplay)).joinToString(" · "))
                            Text(update.body, Modifier.padding(bottom = 8.dp))
                        }
                    }
                    Text("沟通与处理进展")
                    // buildTimeline merges the updates and the occurrences into one list; an entry
                    // of any other type draws nothing.
                    buildTimeline(detail.updates, detail.occurrences).forEach { entry ->
                        when (entry) {
                            is FeedbackStatusItem -> {
                                // A null status leaves the label part empty and falls to the else
                                // colour.
                                val status = entry.update.status
                                Text(
                                    "${statusChangeLead(cleanDisplayName(entry.update.createdByDisplay))} ${status?.statusLabel().orEmpty()}",
                                    color = when (status?.statusTone()) {
                                        ProductIssueStatusTone.Active -> MaterialTheme.colorScheme.primary
                                        ProductIssueStatusTone.Done -> MaterialTheme.colorScheme.tertiary
                                        ProductIssueStatusTone.Muted -> MaterialTheme.colorScheme.outline
                                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                )
                                // A blank body is skipped so a bare status change adds no empty
                                // line.
                                if (entry.update.body.isNotBlank()) Text(entry.update.body, Modifier.padding(bottom = 8.dp))
                            }
                            is FeedbackOccurrenceItem -> Text("${followUpLabel(entry.occurrence.kind)} · ${entry.occurrence.details}", Modifier.padding(bottom = 8.dp))
                        }
                    }
                }
            }
        }
    }
    // The dialogs sit outside the scrolling column and each checks only its own flag, so more than
    // one can be open at once.
    if (state.duplicateSheetVisible) {
        AlertDialog(
            onDismissRequest = onDismissDialog,
            title = { Text("发现相似反馈") },
            text = {
                Column {
                    // Tapping a similar issue supports it through the same callback as the
                    // candidate rows on the submit page.
                    state.duplicateCandidates.forEach { candidate ->
                        TextButton(onClick = { onSupportCandidate(candidate.publicId) }) { Text(candidate.title) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = onConfirmUnrecognizedSheet) { Text("仍然提交") } },
            dismissButton = { TextButton(onClick = onDismissDialog) { Text("取消") } },
        )
    }
    if (state.rerouteSheetVisible) {
        AlertDialog(
            onDismissRequest = onDismissReroute,
            text = {
                Column {
                    // Each listed anime opens by its Long id.
                    state.rerouteAnime.forEach { anime ->
                        TextButton(onClick = { onOpenRerouteIssue(anime.id) }) { Text(anime.title) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = onConfirmReroute) { Text("仍然提交") } },
            dismissButton = { TextButton(onClick = onDismissReroute) { Text("取消") } },
        )
    }
    // The occurrence note is controlled like the submit fields, and submit stays off until
    // isOccurrenceSubmittable is true.
    if (state.occurrenceDialogVisible) {
        AlertDialog(
            onDismissRequest = onDismissMessage,
            text = { OutlinedTextField(state.occurrenceText, onUpdateNote) },
            confirmButton = { TextButton(onClick = onSubmitOccurrence, enabled = state.isOccurrenceSubmittable) { Text("提交") } },
            dismissButton = { TextButton(onClick = onDismissMessage) { Text("取消") } },
        )
    }
}

/*
 * Draws two Compose screens for a user's exam question submissions: a paged list and the detail
 * view of one submission. Each screen is a full-size Column that pads for the safe-drawing insets,
 * draws a page header, then switches on a state object to pick a loading, error or content body.
 * The shared loading and error bodies are ColumnScope extensions that claim the height left under
 * the header through weight. Every user action goes out through a callback, so the caller owns
 * loading, paging, retry and the in-progress flags, and these screens keep only a scroll position.
 * The cards share one status chip and the same surface, stroke and large-shape styling.
 */
package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.profile.ExamSubmission
import app.timeformat.TimeFormatter

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.core.ui.component.XfdmSwitch
import com.obnetor.xfdm.domain.model.profile.ExamSubmissionStatus

import icons.AppIcons
import theme.XfdmPalette
import theme.XfdmShapes
import theme.XfdmSpacing

/**
 * Renders the submission list from a ListContent state. composeEnabled gates every compose entry
 * point together: the header button, the intro card's draft row and the empty-state button.
 * hasDraft only changes wording and whether the draft row appears. All of them call the same
 * onCompose, so choosing between a new question and resuming the draft is left to the caller.
 */
@Composable
internal fun ExamSubmissionsListScreen(
    state: ListContent,
    onBack: () -> Unit,
    onCompose: () -> Unit,
    onOpenDetail: (ExamSubmission) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    hasDraft: Boolean,
    composeEnabled: Boolean = true,
) {
    // Pads for the top, bottom and horizontal sides of the safe-drawing insets, so content stays
    // clear of system bars and cutouts. The Column itself does not scroll, so each body below
    // takes the remaining height through weight(1f).
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Top
                            + WindowInsetsSides.Bottom
                            + WindowInsetsSides.Horizontal,
                ),
            ),
    ) {
        // The header's "写新题" action and the intro card's draft row both fire onCompose, and
        // composeEnabled turns them off together.
        XfdmPageHeader(
            title = "贡献一题",
            onBackClick = onBack,
            modifier = Modifier.padding(
                horizontal = XfdmSpacing.sectionSpacing,
            ),
            actions = {
                XfdmButton(
                    onClick = onCompose,
                    text = "写新题",
                    size = XfdmButtonSize.Small,
                    colors = ButtonDefaults2.ghost(),
                    enabled = composeEnabled,
                )
            },
        )
        // Picks the body from the list state. For an Error, only the code "network" gets the
        // check-your-network message; every other code gets the generic try-again-later text.
        when (state) {
            ListContent.Loading -> SubmissionLoadingBody()
            is ListContent.Error -> SubmissionErrorBody(
                message = if (state.code == "network") {
                    "投稿列表加载失败，请检查网络后重试"
                } else {
                    "投稿列表加载失败，请稍后重试"
                },
                onRetry = onRetry,
            )
            is ListContent.Content -> if (state.submissions.isEmpty()) {
                // An empty Content replaces the whole list with the empty-state body, so the intro
                // card is not shown in that case; the empty body offers its own compose button.
                EmptySubmissionsBody(
                    hasDraft = hasDraft,
                    onWrite = onCompose,
                    composeEnabled = composeEnabled,
                )
            } else {
                // weight(1f) gives the list the height left below the header inside the
                // non-scrolling parent Column.
                LazyColumn(
                    modifier = Modifier.Companion
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(
                        horizontal = XfdmSpacing.sectionSpacing,
                        vertical = XfdmSpacing.itemSpacing,
                    ),
                    verticalArrangement = Arrangement.spacedBy(XfdmSpacing.itemSpacing),
                ) {
                    // The intro card is the first lazy item, so it scrolls away with the list
                    // instead of staying pinned under the header.
                    item { SubmissionsIntroCard(hasDraft = hasDraft, onCompose = onCompose, enabled = composeEnabled) }
                    // Keying by id ties each item's composition and scroll anchor to the
                    // submission rather than to its index, so appending a page does not shift
                    // state between rows. Ids must be unique within the list, because LazyColumn
                    // throws on a duplicate key.
                    items(state.submissions, key = { it.id }) {
                        // Each card's click lambda captures its own submission, and that
                        // submission is what onOpenDetail receives.
                        SubmissionCard(submission = it, onOpenDetail = { onOpenDetail(it) })
                    }
                    // The footer exists only while hasMore is true, and more items load only when
                    // this button is tapped, never automatically at the end of the scroll. While
                    // loadingMore is true, the button is disabled and relabelled, so a second tap
                    // cannot fire onLoadMore before the state changes.
                    if (state.hasMore) item {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier.Companion.fillMaxWidth(),
                        ) {
                            XfdmButton(
                                onClick = onLoadMore,
                                text = if (state.loadingMore) "正在加载…" else "加载更多",
                                size = XfdmButtonSize.Small,
                                colors = ButtonDefaults2.ghost(),
                                enabled = !state.loadingMore,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one submission from a DetailState. Retry passes back the submissionId carried by the
 * Error state, so the caller reloads the same submission. Revise receives the submission being
 * shown; withdraw and the visibility toggle carry no id, so the caller must know which submission
 * is open.
 */
@Composable
internal fun ExamSubmissionDetailScreen(
    state: DetailState,
    onBack: () -> Unit,
    onRetry: (String) -> Unit,
    onRevise: (ExamSubmission) -> Unit,
    onWithdraw: () -> Unit,
    onContributorVisibilityChange: (Boolean) -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Top
                            + WindowInsetsSides.Bottom
                            + WindowInsetsSides.Horizontal,
                ),
            ),
    ) {
        XfdmPageHeader(
            title = "投稿详情",
            onBackClick = onBack,
            modifier = Modifier.padding(
                horizontal = XfdmSpacing.sectionSpacing,
            ),
        )
        when (state) {
            DetailState.Loading -> SubmissionLoadingBody()
            is DetailState.Error -> SubmissionErrorBody(
                message = errorMessage(state.code, null),
                onRetry = { onRetry(state.submissionId) },
            )
            is DetailState.Content -> {
                val submission = state.submission
                // weight(1f) followed by verticalScroll makes only this area scroll, inside the
                // height left under the header. The padding comes after the scroll modifier, so it
                // sits inside the scrolling content and moves with it.
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(XfdmSpacing.itemSpacing),
                    modifier = Modifier.Companion
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = XfdmSpacing.sectionSpacing),
                ) {
                    // A pending action result appears at the top of the scroll area. It gets error
                    // styling unless its action counts as a notice action, in which case it gets
                    // the neutral info styling.
                    state.actionError?.let {
                        SubmissionActionNotice(
                            text = it.text,
                            error = !it.action.isNoticeAction(),
                        )
                    }
                    DetailHeaderCard(submission = submission)
                    DetailQuestionCard(submission = submission)
                    // The submitter's note appears only when it is non-null and not blank; a
                    // whitespace-only note shows no card at all. Its title marks it as visible
                    // only to reviewers.
                    submission.submitterNote?.takeIf { it.isNotBlank() }?.let {
                        DetailSectionCard(title = "附言（仅审核可见）") {
                            Text(text = it, style = MaterialTheme.typography.bodyMedium, color = XfdmPalette.colors.text2)
                        }
                    }
                    // The reviewer's note follows the same non-blank rule, and its title is drawn
                    // in the danger color.
                    submission.reviewNote?.takeIf { it.isNotBlank() }?.let {
                        DetailSectionCard(title = "审核意见", titleColor = XfdmPalette.colors.danger) {
                            Text(text = it, style = MaterialTheme.typography.bodyMedium, color = XfdmPalette.colors.text2)
                        }
                    }
                    // The switch is disabled while any action is in progress, so a visibility
                    // change cannot start on top of a withdraw or a revise.
                    DetailContributorCard(
                        showContributor = submission.showContributor,
                        enabled = state.actionInProgress == null,
                        onContributorVisibilityChange = onContributorVisibilityChange,
                    )
                    // busy uses the same actionInProgress test as the switch, so the buttons and
                    // the switch lock and unlock together.
                    DetailActionsRow(
                        submission = submission,
                        busy = state.actionInProgress != null,
                        onRevise = { onRevise(submission) },
                        onWithdraw = onWithdraw,
                    )
                    // Adds a gap after the last card, inside the scroll area, so the last button
                    // does not sit against the bottom edge.
                    Spacer(Modifier.height(XfdmSpacing.itemSpacing))
                }
            }
        }
    }
}

/**
 * Shows the list's intro banner on a brand gradient faded to 12% alpha, with a brand stroke. When
 * hasDraft is true, it adds a tappable row that resumes the draft through onCompose. enabled only
 * affects that row.
 */
@Composable
private fun SubmissionsIntroCard(hasDraft: Boolean, onCompose: () -> Unit, enabled: Boolean = true) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(Brush.linearGradient(XfdmPalette.colors.brandGradient.map { it.copy(alpha = 0.12f) }))
            .border(1.dp, XfdmPalette.colors.strokeBrand, MaterialTheme.shapes.large)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Text(
            text = "为综合考试贡献一道题",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Companion.Bold,
            color = XfdmPalette.colors.textPrimary,
        )
        Spacer(Modifier.height(XfdmSpacing.smallSpacing))
        // The limits named in this text (three submissions a day, five in progress at once) are
        // display text only; nothing in this file counts or enforces them.
        Text(
            text = "出题通过审核后录入综合考试题库。每天最多提交 3 次，同时最多 5 条处理中投稿。",
            style = MaterialTheme.typography.bodySmall,
            color = XfdmPalette.colors.text2,
        )
        if (hasDraft) {
            Spacer(Modifier.height(XfdmSpacing.itemSpacing))
            // The row has no click indication, so the disabled state shows only by switching the
            // icon and text from primary to the text4 grey. The debounced click also honours
            // enabled.
            Row(
                horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.rowSpacing),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.Companion
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface)
                    .debouncedClickableNoIndication(onClick = onCompose,
                        enabled = enabled
                    )
                    .padding(horizontal = XfdmSpacing.cardPadding, vertical = XfdmSpacing.itemSpacing),
            ) {
                Icon(
                    painter = painterResource(AppIcons.draft()),
                    contentDescription = null,
                    tint = if (enabled) MaterialTheme.colorScheme.primary else XfdmPalette.colors.text4,
                    modifier = Modifier.Companion.size(18.dp),
                )
                Text(
                    text = "继续上次未完成的草稿",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Companion.SemiBold,
                    color = if (enabled) MaterialTheme.colorScheme.primary else XfdmPalette.colors.text4,
                )
            }
        }
    }
}

/**
 * Full-height empty state for a list with no submissions. weight(1f) within the parent Column,
 * together with Arrangement.Center, places the content in the middle of the space left below the
 * header.
 */
@Composable
private fun ColumnScope.EmptySubmissionsBody(hasDraft: Boolean, onWrite: () -> Unit, composeEnabled: Boolean = true) {
    Column(
        horizontalAlignment = Alignment.Companion.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier.Companion
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = XfdmSpacing.horizontalPadding),
    ) {
        Box(
            contentAlignment = Alignment.Companion.Center,
            modifier = Modifier.Companion
                .size(84.dp)
                .clip(CircleShape)
                .background(XfdmPalette.colors.brandSubtle),
        ) {
            Icon(
                painter = painterResource(AppIcons.emptyDocument()),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.Companion.size(38.dp),
            )
        }
        Spacer(Modifier.height(XfdmSpacing.sectionSpacing))
        Text(
            text = "还没有投稿",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Companion.Bold,
            color = XfdmPalette.colors.textPrimary,
        )
        Spacer(Modifier.height(XfdmSpacing.rowSpacing))
        Text(
            text = "把你认为好的题目分享给大家，通过审核后录入综合考试题库",
            style = MaterialTheme.typography.bodyMedium,
            color = XfdmPalette.colors.text2,
            textAlign = TextAlign.Companion.Center,
        )
        Spacer(Modifier.height(XfdmSpacing.sectionSpacing))
        // Only the label changes with hasDraft; both labels call the same onWrite callback.
        XfdmButton(
            onClick = onWrite,
            text = if (hasDraft) "继续写草稿" else "写新题",
            size = XfdmButtonSize.Large,
            colors = ButtonDefaults2.primary(),
            enabled = composeEnabled,
        )
    }
}

/**
 * One list card. The whole card is a single debounced click target that opens the detail view. The
 * "查看详情" text and chevron are decoration only and have no separate handler.
 */
@Composable
internal fun SubmissionCard(
    submission: ExamSubmission,
    onOpenDetail: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, XfdmPalette.colors.stroke, MaterialTheme.shapes.large)
            .debouncedClickableNoIndication(onClick = onOpenDetail)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Row(verticalAlignment = Alignment.Companion.CenterVertically) {
            SubmissionStatusChip(status = submission.status)
            Spacer(Modifier.weight(1f))
            // formatDateTimeString returns a nullable result. orEmpty leaves the time slot blank
            // when it is null, while the detail header shows "—" in the same case.
            Text(
                text = TimeFormatter.formatDateTimeString(submission.createdAt).orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                color = XfdmPalette.colors.text4,
            )
        }
        Spacer(Modifier.height(XfdmSpacing.itemSpacing))
        // The question body is cut to two lines with an ellipsis. The full text appears only in
        // DetailQuestionCard.
        Text(
            text = submission.body,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Companion.SemiBold,
            color = XfdmPalette.colors.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Companion.Ellipsis,
        )
        // The card shows a review-note excerpt only for NeedsChanges or Rejected when the note is
        // not blank. For example, a Pending or Published submission that carries a note shows no
        // excerpt here, although the detail screen still shows the note.
        submission.reviewNote
            ?.takeIf { it.isNotBlank() && submission.status in setOf(ExamSubmissionStatus.NeedsChanges, ExamSubmissionStatus.Rejected) }
            ?.let {
                Spacer(Modifier.height(XfdmSpacing.rowSpacing))
                Text(
                    text = "审核意见：$it",
                    style = MaterialTheme.typography.bodySmall,
                    color = XfdmPalette.colors.danger,
                    maxLines = 2,
                    overflow = TextOverflow.Companion.Ellipsis,
                )
            }
        // The footer row shows the submission's version number on the left and the "view details"
        // hint pushed to the right by a weighted spacer.
        Spacer(Modifier.height(XfdmSpacing.rowSpacing))
        Row(verticalAlignment = Alignment.Companion.CenterVertically) {
            Text(
                text = "第 ${submission.version} 版",
                style = MaterialTheme.typography.labelSmall,
                color = XfdmPalette.colors.text4,
            )
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.Companion.CenterVertically) {
                Text(
                    text = "查看详情",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Icon(
                    painter = painterResource(AppIcons.chevronRight()),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.Companion.size(14.dp),
                )
            }
        }
    }
}

/**
 * Detail header with the status chip, the version, and one dated row per known timestamp. The
 * submission time always appears, with "—" when formatting yields null. The review and publish
 * rows appear only when those timestamps are non-null, so a pending submission shows a single row.
 */
@Composable
private fun DetailHeaderCard(submission: ExamSubmission) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, XfdmPalette.colors.stroke, MaterialTheme.shapes.large)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Row(verticalAlignment = Alignment.Companion.CenterVertically) {
            SubmissionStatusChip(status = submission.status)
            Spacer(Modifier.weight(1f))
            Text(
                text = "第 ${submission.version} 版",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Companion.SemiBold,
                color = XfdmPalette.colors.text3,
            )
        }
        Spacer(Modifier.height(XfdmSpacing.itemSpacing))
        DetailMetaRow(label = "投稿时间", value = TimeFormatter.formatDateTimeString(submission.createdAt) ?: "—")
        submission.reviewedAt?.let {
            DetailMetaRow(label = "审核时间", value = TimeFormatter.formatDateTimeString(it) ?: "—")
        }
        submission.publishedAt?.let {
            DetailMetaRow(label = "入库时间", value = TimeFormatter.formatDateTimeString(it) ?: "—")
        }
    }
}

/**
 * A single label-and-value line. The weighted spacer pushes the value to the right edge, whatever
 * the label's length.
 */
@Composable
private fun DetailMetaRow(label: String, value: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Companion.CenterVertically,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .padding(vertical = XfdmSpacing.verticalPadding),
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = XfdmPalette.colors.text4)
        Spacer(Modifier.weight(1f))
        Text(text = value, style = MaterialTheme.typography.labelMedium, color = XfdmPalette.colors.text2)
    }
}

/**
 * Shows the full question, its options and the explanation. An option counts as correct when its
 * key equals correctOption. If no key matches, no option is highlighted; if several options share
 * that key, every one of them is.
 */
@Composable
private fun DetailQuestionCard(submission: ExamSubmission) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, XfdmPalette.colors.stroke, MaterialTheme.shapes.large)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Text(
            text = submission.body,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Companion.SemiBold,
            color = XfdmPalette.colors.textPrimary,
        )
        Spacer(Modifier.height(XfdmSpacing.cardPadding))
        submission.options.forEach { option ->
            val correct = option.key == submission.correctOption
            Row(
                horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.itemSpacing),
                verticalAlignment = Alignment.Companion.CenterVertically,
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(vertical = XfdmSpacing.smallSpacing),
            ) {
                // The unselected badge uses a gradient of two identical stroke colors, so both
                // branches of the if produce a Brush for the same background overload and draw as
                // a flat color.
                Box(
                    contentAlignment = Alignment.Companion.Center,
                    modifier = Modifier.Companion
                        .size(28.dp)
                        .clip(XfdmShapes.pill())
                        .background(
                            if (correct) Brush.linearGradient(XfdmPalette.colors.brandGradient)
                            else Brush.linearGradient(listOf(XfdmPalette.colors.stroke, XfdmPalette.colors.stroke)),
                        ),
                ) {
                    Text(
                        text = option.key,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Companion.Bold,
                        color = if (correct) XfdmPalette.colors.textOnBrand else XfdmPalette.colors.text2,
                    )
                }
                // weight(1f) lets a long option wrap within the row, while the "正确答案" label stays
                // at the row's end.
                Text(
                    text = option.text,
                    modifier = Modifier.Companion.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (correct) FontWeight.Companion.SemiBold else FontWeight.Companion.Normal,
                    color = if (correct) XfdmPalette.colors.textPrimary else XfdmPalette.colors.textSub,
                )
                if (correct) {
                    Text(
                        text = "正确答案",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Companion.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        Spacer(Modifier.height(XfdmSpacing.cardPadding))
        HorizontalDivider(color = XfdmPalette.colors.strokeSub, thickness = 0.8.dp)
        Spacer(Modifier.height(XfdmSpacing.cardPadding))
        Text(text = "解析", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Companion.Bold, color = XfdmPalette.colors.text3)
        Spacer(Modifier.height(XfdmSpacing.smallSpacing))
        // The explanation is always shown under the "解析" heading; an empty explanation leaves only
        // the heading.
        Text(text = submission.explanation, style = MaterialTheme.typography.bodyMedium, color = XfdmPalette.colors.text2)
    }
}

/**
 * A reusable titled card that draws the caller's content below the title. titleColor defaults to
 * textPrimary; the review-note card overrides it with danger.
 */
@Composable
private fun DetailSectionCard(
    title: String,
    titleColor: Color = XfdmPalette.colors.textPrimary,
    content: @Composable () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, XfdmPalette.colors.stroke, MaterialTheme.shapes.large)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Text(text = title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Companion.Bold, color = titleColor)
        Spacer(Modifier.height(XfdmSpacing.rowSpacing))
        content()
    }
}

/**
 * Contributor-name toggle. The switch shows showContributor from the submission and reports each
 * flip through the callback without keeping its own state, so it moves only once the caller
 * supplies an updated submission.
 */
@Composable
private fun DetailContributorCard(
    showContributor: Boolean,
    enabled: Boolean,
    onContributorVisibilityChange: (Boolean) -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, XfdmPalette.colors.stroke, MaterialTheme.shapes.large)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Companion.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.Companion.weight(1f)) {
                Text(
                    text = "在题目下方展示我的署名",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Companion.SemiBold,
                    color = XfdmPalette.colors.textPrimary,
                )
                Text(
                    text = "开启后，使用你当前昵称与预设头像；关闭则显示为「社区用户」。已入库的题目同样即时生效。",
                    style = MaterialTheme.typography.bodySmall,
                    color = XfdmPalette.colors.text3,
                    modifier = Modifier.Companion.padding(top = XfdmSpacing.smallSpacing),
                )
            }
            Spacer(Modifier.width(XfdmSpacing.itemSpacing))
            XfdmSwitch(
                checked = showContributor,
                onCheckedChange = onContributorVisibilityChange,
                enabled = enabled,
            )
        }
    }
}

/**
 * Which actions appear depends on the status. NeedsChanges shows both revise and withdraw. Pending
 * shows only withdraw. Withdrawn shows an explanatory line and no buttons. Rejected, Accepted,
 * Published and Unknown show nothing. busy disables every button, but only the revise label
 * changes to the processing text.
 */
@Composable
private fun DetailActionsRow(submission: ExamSubmission, busy: Boolean, onRevise: () -> Unit, onWithdraw: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(XfdmSpacing.itemSpacing),
    ) {
        if (submission.status == ExamSubmissionStatus.NeedsChanges) {
            XfdmButton(
                onClick = onRevise,
                text = if (busy) "处理中…" else "修改重提",
                modifier = Modifier.Companion.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary(),
                enabled = !busy,
            )
        }
        if (submission.status == ExamSubmissionStatus.Pending || submission.status == ExamSubmissionStatus.NeedsChanges) {
            XfdmButton(
                onClick = onWithdraw,
                text = "撤回投稿",
                modifier = Modifier.Companion.fillMaxWidth(),
                size = XfdmButtonSize.Small,
                colors = ButtonDefaults2.danger(),
                enabled = !busy,
            )
        }
        if (submission.status == ExamSubmissionStatus.Withdrawn) {
            Text(
                text = "已撤回的投稿不会进入题库；如想继续贡献，可以写一道新题。",
                style = MaterialTheme.typography.bodySmall,
                color = XfdmPalette.colors.text3,
                textAlign = TextAlign.Companion.Center,
                modifier = Modifier.Companion.fillMaxWidth(),
            )
        }
    }
}

/**
 * Banner for an action result. error switches the background, the border, the icon and the text
 * color between the danger tones and the brand tones. weight(1f) on the text lets long messages
 * wrap beside the fixed 18 dp icon.
 */
@Composable
private fun SubmissionActionNotice(text: String, error: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.rowSpacing),
        verticalAlignment = Alignment.Companion.CenterVertically,
        modifier = Modifier.Companion
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (error) XfdmPalette.colors.danger.copy(alpha = 0.1f) else XfdmPalette.colors.brandSubtle)
            .border(1.dp, if (error) XfdmPalette.colors.danger.copy(alpha = 0.3f) else XfdmPalette.colors.strokeBrand, MaterialTheme.shapes.medium)
            .padding(XfdmSpacing.cardPadding),
    ) {
        Icon(
            painter = painterResource(if (error) AppIcons.alertCircle() else AppIcons.infoCircle()),
            contentDescription = null,
            tint = if (error) XfdmPalette.colors.danger else MaterialTheme.colorScheme.primary,
            modifier = Modifier.Companion.size(18.dp),
        )
        Text(
            text = text,
            modifier = Modifier.Companion.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = if (error) XfdmPalette.colors.danger else XfdmPalette.colors.textSub,
        )
    }
}

/**
 * Public status pill used by both the list cards and the detail header. Statuses share colors in
 * pairs: Pending and Accepted use brand, NeedsChanges and Rejected use danger, Withdrawn and
 * Unknown use neutral surfaceVariant, and Published alone uses success. The label comes from
 * statusLabel, not from this mapping.
 */
@Composable
fun SubmissionStatusChip(status: ExamSubmissionStatus, modifier: Modifier = Modifier) {
    // The when is used as an expression with no else branch, so Kotlin requires it to cover every
    // status; adding a value to ExamSubmissionStatus stops this from compiling until it gets a
    // color pair.
    val (background, text) = when (status) {
        ExamSubmissionStatus.Pending -> XfdmPalette.colors.brandSubtle to MaterialTheme.colorScheme.primary
        ExamSubmissionStatus.NeedsChanges -> XfdmPalette.colors.danger.copy(alpha = 0.12f) to XfdmPalette.colors.danger
        ExamSubmissionStatus.Rejected -> XfdmPalette.colors.danger.copy(alpha = 0.12f) to XfdmPalette.colors.danger
        ExamSubmissionStatus.Accepted -> XfdmPalette.colors.brandSubtle to MaterialTheme.colorScheme.primary
        ExamSubmissionStatus.Published -> XfdmPalette.colors.success.copy(alpha = 0.14f) to XfdmPalette.colors.success
        ExamSubmissionStatus.Withdrawn -> MaterialTheme.colorScheme.surfaceVariant to XfdmPalette.colors.text3
        ExamSubmissionStatus.Unknown -> MaterialTheme.colorScheme.surfaceVariant to XfdmPalette.colors.text3
    }
    // The caller's modifier comes first in the chain, so the clip, background and padding applied
    // here sit inside any size or offset the caller sets.
    Text(
        text = status.statusLabel(),
        modifier = modifier
            .clip(XfdmShapes.pill())
            .background(background)
            .padding(horizontal = XfdmSpacing.itemSpacing, vertical = XfdmSpacing.verticalPadding),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Companion.Bold,
        color = text,
    )
}

/**
 * Public error body shared by both screens. weight(1f) centers the icon, message and button in the
 * space below the header. The retry button has no enabled flag, so the caller must ignore repeated
 * retries while a reload is running.
 */
@Composable
fun ColumnScope.SubmissionErrorBody(message: String, onRetry: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.Companion.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier.Companion
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = XfdmSpacing.horizontalPadding),
    ) {
        Icon(
            painter = painterResource(AppIcons.errorCircle()),
            contentDescription = null,
            tint = XfdmPalette.colors.text3,
            modifier = Modifier.size(40.dp),
        )
        Spacer(Modifier.height(XfdmSpacing.itemSpacing))
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = XfdmPalette.colors.text2,
            textAlign = TextAlign.Companion.Center,
        )
        Spacer(Modifier.height(XfdmSpacing.sectionSpacing))
        XfdmButton(onClick = onRetry, text = "重试", size = XfdmButtonSize.Large, colors = ButtonDefaults2.primary())
    }
}

/**
 * Public loading body shared by both screens. It shows a centered text placeholder rather than a
 * progress indicator, and weight(1f) fills the space left below the header.
 */
@Composable
fun ColumnScope.SubmissionLoadingBody() {
    Box(
        contentAlignment = Alignment.Companion.Center,
        modifier = Modifier.Companion
            .weight(1f)
            .fillMaxWidth(),
    ) {
        Text(text = "正在加载…", style = MaterialTheme.typography.bodyMedium, color = XfdmPalette.colors.text3)
    }
}

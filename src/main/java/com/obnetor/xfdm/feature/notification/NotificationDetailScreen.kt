/*
 * Renders the full-screen detail view for one notification, built from its typed fields and its
 * loosely typed data map. NotificationDetailScreen applies insets, a width cap for larger layouts
 * and the predictive back animation, then hands a LazyListScope to buildDetailList.
 * buildDetailList adds a header, an optional body and one card for each kind of extra detail it
 * can extract. The mappers toFeedbackInfo, toReportInfo and toAnimeItem turn map entries into
 * small private data classes and return null when the notification carries no such detail, which
 * simply leaves that card out. Card taps only pass an id to the onAnimeClick, onIssueClick or
 * onExamClick callback.
 */
package com.obnetor.xfdm.feature.notification

import adaptive.LocalAdaptiveInfo
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import notification.XfdmNotification
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens
import app.timeformat.TimeFormatter

/**
 * Lays out a header that stays fixed above a scrolling list. When contentPadding is given it
 * replaces the safe drawing insets entirely, so a caller that passes it must include any system
 * bar space itself.
 */
@Composable
fun NotificationDetailScreen(
    notification: XfdmNotification,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onAnimeClick: (Long) -> Unit = {},
    onIssueClick: (String) -> Unit = {},
    onExamClick: (String) -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    val adaptiveInfo = LocalAdaptiveInfo.current
    // Only the top and bottom values of this padding are read; horizontal padding comes from the
    // spacing tokens instead.
    val safePadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = safePadding.calculateTopPadding()
    val bottomPadding = safePadding.calculateBottomPadding()
    // Compact leaves the width unbounded, while Medium and Expanded cap the column, which
    // fillWidthLimited and the TopCenter alignment then center. For example, a 1000dp Medium
    // window gets a 760dp column with 120dp on each side.
    val maxContentWidth = when (adaptiveInfo.layoutType) {
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 1040.dp
    }
    // Raw gesture progress from 0 to 1, written by the back handler. The layer reads the animated
    // copy below, so the 150ms tween smooths jumps and eases the screen back to rest when the
    // value is reset to 0.
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    val animatedBackProgress by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.standardEasing,
        ),
        label = "notification-detail-predictive-back-progress",
    )
    // Track the back gesture progress; reset it whether the gesture completes or is cancelled.
    PredictiveBackHandler(enabled = true) { progress ->
        try {
            // collect returns normally only when the gesture is committed, so onBack runs only
            // then. A cancelled gesture throws out of collect, skips onBack and goes straight to
            // the finally block.
            progress.collect { backEvent ->
                predictiveBackProgress = backEvent.progress
            }
            onBack()
        } finally {
            predictiveBackProgress = 0f
        }
    }

    // graphicsLayer comes before background in the modifier chain, so the background slides and
    // fades together with the content instead of staying put.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Slides the screen right and fades it slightly as the gesture advances: at
                // progress 0.5 it moves 24dp with alpha 0.94, and at 1.0 it moves 48dp with alpha
                // 0.88.
                translationX = 48.dp.toPx() * animatedBackProgress
                alpha = 1f - animatedBackProgress * 0.12f
            }
            .background(MaterialTheme.colorScheme.background)
            .testTag("notification-detail-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillWidthLimited(maxContentWidth)
                .fillMaxHeight(),
        ) {
            // The header sits outside the LazyColumn, so it does not scroll, and it is the only
            // element that takes the top inset.
            XfdmPageHeader(
                title = "通知详情",
                onBackClick = onBack,
                modifier = Modifier
                    .padding(top = topPadding)
                    .padding(horizontal = SpacingTokens.pagePadding),
            )

            // Bottom content padding is 112dp plus the bottom inset, for example 136dp with a 24dp
            // inset, so the last item can scroll well above the bottom edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("notification-detail-list"),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.pagePadding),
                contentPadding = PaddingValues(
                    start = SpacingTokens.pagePadding,
                    top = SpacingTokens.cardPadding,
                    end = SpacingTokens.pagePadding,
                    bottom = 112.dp + bottomPadding,
                ),
            ) {
                buildDetailList(notification, onAnimeClick, onIssueClick, onExamClick)
            }
        }
    }
}

/**
 * Unspecified means no limit and falls back to plain fillMaxWidth. Otherwise widthIn applies the
 * cap before fillMaxWidth, so the width is the smaller of the cap and the available space.
 */
private fun Modifier.fillWidthLimited(maxWidth: Dp): Modifier {
    return if (maxWidth == Dp.Unspecified) {
        fillMaxWidth()
    } else {
        widthIn(max = maxWidth).fillMaxWidth()
    }
}

/**
 * Adds items in a fixed order: header, body, feedback, report, anime, product issue, exam
 * submission, then a trailing spacer. Each optional block is tested on its own, so one
 * notification can show several cards, and a notification with none of them still shows the header
 * and the spacer.
 */
private fun LazyListScope.buildDetailList(
    notification: XfdmNotification,
    onAnimeClick: (Long) -> Unit,
    onIssueClick: (String) -> Unit,
    onExamClick: (String) -> Unit,
) {
    item { NotificationDetailHeader(notification = notification) }
    // A null or whitespace-only body adds no item, so NotificationBody never receives blank text.
    notification.body?.takeIf { it.isNotBlank() }?.let { body ->
        item { NotificationBody(body) }
    }
    notification.toFeedbackInfo()?.let { feedback ->
        item { FeedbackDetailCard(feedback) }
    }
    notification.toReportInfo()?.let { report ->
        item { ReportDetailCard(report) }
    }
    notification.toAnimeItem()?.let { anime ->
        item {
            AnimeActionCard(anime = anime, onClick = { onAnimeClick(anime.animeId) })
        }
    }
    // The issue card depends only on productIssueId being present. Its title falls back to a fixed
    // label when issue_title is missing, blank or not a String, and the status is passed raw for
    // the card to translate.
    notification.productIssueId?.let { issueId ->
        item {
            ProductIssueActionCard(
                title = (notification.data["issue_title"] as? String)?.takeIf { it.isNotBlank() } ?: "查看反馈详情",
                status = notification.data["status"] as? String,
                onClick = { onIssueClick(issueId) },
            )
        }
    }
    // Status and version are read only as Strings, so a value of any other type counts as missing;
    // the card then shows its generic status text.
    notification.examQuestionSubmissionId?.let { submissionId ->
        item {
            ExamSubmissionActionCard(
                status = notification.data["status"] as? String,
                version = notification.data["version"] as? String,
                onClick = { onExamClick(submissionId) },
            )
        }
    }
    // Adds extra space after the last card, on top of the list's bottom content padding.
    item { Spacer(modifier = Modifier.height(SpacingTokens.cardPadding)) }
}

/**
 * Shows the type pill and read state on one row, then the title, then a sender row with a round
 * icon, the sender name and the creation time formatted by TimeFormatter.
 */
@Composable
private fun NotificationDetailHeader(notification: XfdmNotification) {
    val extendedColors = AppTheme.extendedColors
    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.cardPadding)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DetailPill(
                text = notification.typeLabel(),
                icon = AppIcons.typeIcon,
            )
            // Unread notifications use the primary color and bold weight so they stand out, while
            // read ones drop to the muted text color and medium weight.
            Text(
                text = notification.readStatusText(),
                color = if (notification.isRead) extendedColors.text3 else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (notification.isRead) FontWeight.Medium else FontWeight.Bold,
            )
        }

        Text(
            text = notification.title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = MaterialTheme.typography.headlineSmall.lineHeight,
            color = extendedColors.textPrimary,
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        ) {
            // A borderless 36dp circle without elevation, holding an 18dp icon, acts as the sender
            // avatar. It reuses the type icon rather than any sender image.
            Surface(
                shape = CircleShape,
                color = extendedColors.brandSubtle,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = null,
                content = {
                    Box(
                        modifier = Modifier.size(36.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.typeIcon),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                },
            )
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpacing)) {
                Text(
                    text = notification.senderNameOf(),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = extendedColors.textPrimary,
                )
                Text(
                    text = "收到于 ${TimeFormatter.formatTime(notification.createdAt)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = extendedColors.text3,
                )
            }
        }
    }
}

/**
 * Rounded label used in the header together with the type icon, and at the top of the feedback and
 * report cards, where icon is null and only the text is drawn.
 */
@Composable
private fun DetailPill(
    text: String,
    icon: Int?,
) {
    Surface(
        shape = CircleShape,
        color = AppTheme.extendedColors.brandSubtle,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
        content = {
            Row(
                modifier = Modifier.padding(
                    horizontal = SpacingTokens.itemSpacing,
                    vertical = SpacingTokens.itemSpacing,
                ),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        },
    )
}

/**
 * Shared frame for the feedback and report cards. Content runs in ColumnScope, so callers emit
 * their rows directly and get itemSpacing between them.
 */
@Composable
private fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.7.dp, AppTheme.extendedColors.stroke),
        content = {
            Column(
                modifier = Modifier.padding(SpacingTokens.cardPadding),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
                content = content,
            )
        },
    )
}

/**
 * The status pill and the reason and anime rows always appear, because toFeedbackInfo fills blanks
 * with fallback labels. Only the episode row depends on episodeText being non-null.
 */
@Composable
private fun FeedbackDetailCard(feedback: FeedbackDetail) {
    InfoCard {
        DetailPill(text = feedback.statusLabel, icon = null)
        DetailKeyValue("反馈原因", feedback.reasonLabel)
        DetailKeyValue("相关番剧", feedback.animeTitle)
        feedback.episodeText?.let { DetailKeyValue("剧集", it) }
    }
}

/**
 * Each row below the pill is optional and is left out when its field is null. The target row is
 * capped at two lines with an ellipsis because it may hold a joined text snippet.
 */
@Composable
private fun ReportDetailCard(report: ReportDetail) {
    InfoCard {
        DetailPill(text = report.outcomeLabel, icon = null)
        report.reportId?.let { DetailKeyValue("举报单号", it) }
        report.target?.let { DetailKeyValue("举报对象", it, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        report.reasonLabel?.let { DetailKeyValue("举报原因", it) }
    }
}

/**
 * Label and value share the row width left after spacing in a 34 to 66 ratio, so long values wrap
 * inside their own column instead of pushing the label aside. maxLines defaults to no limit, so
 * values wrap fully unless a caller passes a limit.
 */
@Composable
private fun DetailKeyValue(
    label: String,
    value: String,
    emphasized: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val extendedColors = AppTheme.extendedColors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.cardPadding),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.34f),
            style = MaterialTheme.typography.labelMedium,
            color = extendedColors.text3,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.66f),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = if (emphasized) MaterialTheme.colorScheme.primary else extendedColors.textPrimary,
            maxLines = maxLines,
            overflow = overflow,
        )
    }
}

/**
 * Feedback fields already resolved to display text; episodeText is the only one that may be null.
 */
private data class FeedbackDetail(
    val statusLabel: String,
    val emphasized: Boolean,
    val reasonLabel: String,
    val animeTitle: String,
    val episodeText: String?,
)

/**
 * Returns null whenever FeedbackMapper yields no summary, which drops the card. A blank reason or
 * anime title becomes a fallback label, and episodeText falls back to formatEpisodeLabel on the
 * same data map when the summary has none.
 */
private fun XfdmNotification.toFeedbackInfo(): FeedbackDetail? {
    val feedback = FeedbackMapper.toFeedbackSummary(this) ?: return null
    return FeedbackDetail(
        statusLabel = feedback.statusLabel,
        emphasized = feedback.emphasized,
        reasonLabel = feedback.reasonLabel?.takeIf { it.isNotBlank() } ?: "未填写",
        animeTitle = feedback.animeTitle?.takeIf { it.isNotBlank() } ?: "相关番剧",
        episodeText = feedback.episodeText ?: formatEpisodeLabel(data),
    )
}

/**
 * reportId, target and reasonLabel stay nullable so the card can drop each row on its own.
 */
private data class ReportDetail(
    val outcomeLabel: String,
    val reportId: String?,
    val target: String?,
    val reasonLabel: String?,
)

/**
 * Only notifications of type report_resolved produce a report card; every other type returns null
 * here.
 */
private fun XfdmNotification.toReportInfo(): ReportDetail? {
    if (type != "report_resolved") return null
    /**
     * outcome valid gets one label, invalid and dismissed share a second, and anything else,
     * including a missing or non-String value, gets the generic label. target joins author name
     * and snippet with a dot, for example "Ann · hi". If both are missing, the joined text is
     * empty and target_type is used instead; if that is also missing, the row is hidden.
     * reasonLabel prefers reason_label over reason.
     */
    return ReportDetail(
        outcomeLabel = when (data["outcome"] as? String) {
            "valid" -> "举报成立"
            "invalid", "dismissed" -> "举报未成立"
            else -> "举报处理"
        },
        reportId = data["report_id"] as? String,
        target = listOfNotNull(
            data["target_author_name"] as? String,
            data["target_snippet"] as? String,
        ).joinToString(" · ").takeIf { it.isNotBlank() }
            ?: (data["target_type"] as? String),
        reasonLabel = data["reason_label"] as? String ?: data["reason"] as? String,
    )
}

/**
 * coverUrl may be null. When the object is built by toAnimeItem, the title is never blank.
 */
private data class NotificationAnimeDetail(
    val animeId: Long,
    val title: String,
    val coverUrl: String?,
    val episodeText: String?,
)

/**
 * No animeId means no anime card. A missing or non-String anime_title becomes an empty string,
 * which ifBlank replaces with a numbered label, so id 42 gives 番剧 #42. The title is therefore
 * never blank, and the cover placeholder relies on this for its letter.
 */
private fun XfdmNotification.toAnimeItem(): NotificationAnimeDetail? {
    val id = animeId ?: return null
    val animeTitle = data["anime_title"] as? String ?: ""
    return NotificationAnimeDetail(
        animeId = id,
        title = animeTitle.ifBlank { "番剧 #$id" },
        coverUrl = animeCoverUrl,
        episodeText = formatEpisodeLabel(data),
    )
}

/**
 * episode_number takes priority over episode, but only the first non-null String is checked for
 * blankness. A blank episode_number therefore yields null without trying episode, while a
 * non-String episode_number falls through to episode. A value of "12" formats as 第 12 集.
 */
private fun formatEpisodeLabel(data: Map<String, Any>): String? {
    val episodeNumber = (data["episode_number"] as? String ?: data["episode"] as? String)
        ?.takeIf { it.isNotBlank() }
    return episodeNumber?.let { "第 $it 集" }
}

/**
 * The whole card is the tap target. The click goes through debouncedClickableNoIndication before
 * reaching onClick, which the caller binds to the anime id.
 */
@Composable
private fun AnimeActionCard(anime: NotificationAnimeDetail, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("notification-detail-anime-card")
            .debouncedClickableNoIndication {
                onClick()
            },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.7.dp, AppTheme.extendedColors.stroke),
        content = {
            Row(
                modifier = Modifier.padding(SpacingTokens.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.cardPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 52 by 72dp cover slot. The cover image uses the title as its content
                // description and gets CoverLetterPlaceholder, which draws its letter from the
                // same title, as its placeholder.
                Surface(
                    modifier = Modifier
                        .size(52.dp, 72.dp)
                        .testTag("notification-detail-anime-cover"),
                    shape = MaterialTheme.shapes.small,
                    color = AppTheme.extendedColors.brandSubtle,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = null,
                    content = {
                        XfdmCoverImage(
                            title = anime.title,
                            url = anime.coverUrl,
                            contentDescription = anime.title,
                            modifier = Modifier.fillMaxSize(),
                            placeholder = { CoverLetterPlaceholder(anime) },
                        )
                    },
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpacing),
                ) {
                    Text(
                        text = "番剧",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = anime.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = AppTheme.extendedColors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The episode line appears only when formatEpisodeLabel found a value; the
                    // title and the episode each stay on one line with an ellipsis.
                    anime.episodeText?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelMedium,
                            color = AppTheme.extendedColors.text3,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Icon(
                    painter = painterResource(AppIcons.chevronIcon),
                    contentDescription = null,
                    tint = AppTheme.extendedColors.text3,
                )
            }
        },
    )
}

/**
 * Draws the first character of the title, for example 番 for 番剧 #42. orEmpty covers an empty title
 * and leaves an empty Text.
 */
@Composable
private fun CoverLetterPlaceholder(anime: NotificationAnimeDetail) {
    val letter = anime.title.firstOrNull()?.toString().orEmpty()
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = letter,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Tappable card for a product issue: a fixed kind label, the title in up to two lines, and a
 * status line shown only for a non-blank status mapped through issueStatusLabel.
 */
@Composable
private fun ProductIssueActionCard(
    title: String,
    status: String?,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("notification-detail-product-issue-card")
            .debouncedClickableNoIndication {
                onClick()
            },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.7.dp, AppTheme.extendedColors.stroke),
        content = {
            Row(
                modifier = Modifier.padding(SpacingTokens.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.cardPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpacing),
                ) {
                    Text(
                        text = "产品反馈",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = AppTheme.extendedColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    status?.takeIf { it.isNotBlank() }?.let { rawStatus ->
                        Text(
                            text = rawStatus.issueStatusLabel(),
                            style = MaterialTheme.typography.labelMedium,
                            color = AppTheme.extendedColors.text3,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Icon(
                    painter = painterResource(AppIcons.chevronIcon),
                    contentDescription = null,
                    tint = AppTheme.extendedColors.text3,
                )
            }
        },
    )
}

/**
 * Unlike the issue card, this card always shows its status line, because a null or unknown status
 * still yields the generic text. A non-blank version is appended, so accepted with version 3 gives
 * 已采纳 · 第 3 版.
 */
@Composable
private fun ExamSubmissionActionCard(
    status: String?,
    version: String?,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("notification-detail-exam-submission-card")
            .debouncedClickableNoIndication {
                onClick()
            },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.7.dp, AppTheme.extendedColors.stroke),
        content = {
            Row(
                modifier = Modifier.padding(SpacingTokens.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.cardPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpacing),
                ) {
                    Text(
                        text = "试题投稿",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = "查看投稿审核进度",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = AppTheme.extendedColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = buildString {
                            append(status.acceptanceStatusLabel())
                            version?.takeIf { it.isNotBlank() }?.let { append(" · 第 $it 版") }
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = AppTheme.extendedColors.text3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(
                    painter = painterResource(AppIcons.chevronIcon),
                    contentDescription = null,
                    tint = AppTheme.extendedColors.text3,
                )
            }
        },
    )
}

/**
 * Maps known issue status codes to display labels; an unknown code is shown as the raw code
 * itself.
 */
private fun String.issueStatusLabel(): String = when (this) {
    "open" -> "待处理"
    "confirmed" -> "已确认"
    "planned" -> "已排期"
    "in_progress" -> "处理中"
    "resolved" -> "已解决"
    "closed" -> "已关闭"
    "not_planned" -> "暂不处理"
    "investigating" -> "调查中"
    "merged" -> "已合并"
    else -> this
}

/**
 * The receiver is nullable, so a missing status lands in the else branch and shows the generic
 * updated label rather than a code.
 */
private fun String?.acceptanceStatusLabel(): String = when (this) {
    "pending" -> "待审核"
    "accepted" -> "已采纳"
    "needs_changes" -> "需修改"
    "rejected" -> "未通过"
    "withdrawn" -> "已撤回"
    "published" -> "已入库"
    else -> "审核状态已更新"
}

/**
 * Splits the text on runs of two or more newlines, so a blank line starts a new paragraph while a
 * single newline stays inside one. For example, "a\n\n\nb" gives two Text items, each trimmed of
 * surrounding whitespace.
 */
@Composable
private fun NotificationBody(text: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        text.split(Regex("\\n{2,}")).forEach { paragraph ->
            Text(
                text = paragraph.trim(),
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
                color = AppTheme.extendedColors.text2,
            )
        }
    }
}

/**
 * Display label for each known type string; any other type shows the default system label.
 */
private fun XfdmNotification.typeLabel(): String = when (type) {
    "anime_update" -> "番剧更新"
    "comic_update" -> "漫画更新"
    "ticket_update" -> "工单"
    "product_issue_update" -> "产品反馈"
    "points_change" -> "积分"
    "event_approved" -> "活动通过"
    "event_rejected" -> "活动驳回"
    "like" -> "点赞"
    "reply" -> "回复"
    "episode_feedback_resolved" -> "反馈处理"
    "report_resolved" -> "举报处理"
    "ticket_reply" -> "工单回复"
    "exam_question_submission_update" -> "试题投稿"
    "comment" -> "评论"
    "system_dm" -> "私信"
    else -> "系统"
}

/**
 * A non-blank String sender_name in data takes priority. Otherwise, whether senderId is present
 * decides between the user label and the system label.
 */
private fun XfdmNotification.senderNameOf(): String {
    return (data["sender_name"] as? String)?.takeIf { it.isNotBlank() }
        ?: when {
            senderId != null -> "用户消息"
            else -> "系统消息"
        }
}

/**
 * Read notifications show the formatted read time when readAt is set and a plain read label
 * otherwise; unread ones ignore readAt.
 */
private fun XfdmNotification.readStatusText(): String {
    return if (isRead) {
        readAt?.let { "已读 · ${TimeFormatter.formatTime(it)}" } ?: "已读"
    } else {
        "未读"
    }
}

/*
 * Renders the danmaku action UI and the related report and posting-gate overlays for the play
 * screen. DanmakuActionPanels draws nothing when its state is null. Otherwise it picks a body by
 * stage: copy, report and block actions, or the list of report reasons. Inline presentation puts
 * that body in an XfdmBottomSheet; any other presentation puts it in DanmakuLandscapePanel, which
 * is either a full-size scrolling column (Split) or a floating card over a dismissing scrim.
 * PlayReportPanel is a separate sheet whose single choice lives in local remembered state, and
 * DanmakuGateOverlay maps each DanmakuGateState to a GateMessage drawn over its parent Box.
 */
package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import app.timeformat.TimeFormatter
import icons.AppIcons
import app.brasanex.DanmakuRow
import dev.chrisbanes.haze.HazeState
import theme.AppTheme
import theme.SpacingTokens

/**
 * Options listed by PlayReportPanel. Selection there is held as the option string itself and
 * compared by equality, not by index, so entries with identical text act as one option.
 */
private val reportOptions =
    listOf(
        "",
        "",
        "",
        "",
        "",
        "",
    )

/**
 * The when is an expression over the enum with no else branch, so adding a CommentReportReason
 * constant fails compilation until it gets a label here. DanmakuReasonBody uses these labels for
 * its rows.
 */
internal fun CommentReportReason.reasonLabel(): String =
    when (this) {
        CommentReportReason.Political -> ""
        CommentReportReason.Illegal -> ""
        CommentReportReason.Harassment -> ""
        CommentReportReason.Spam -> ""
        CommentReportReason.Other -> ""
        CommentReportReason.Vent -> "没什么，单纯急了"
        CommentReportReason.Sexual -> ""
        CommentReportReason.Flamebait -> ""
        CommentReportReason.Insult -> ""
    }

/**
 * Lists every CommentReportReason in declaration order, one action row each, and hands the tapped
 * reason straight to onReasonSelected; it keeps no state of its own.
 */
@Composable
private fun DanmakuReasonBody(onReasonSelected: (CommentReportReason) -> Unit) {
    // Only the last entry skips its divider, so the list ends without a trailing rule; with one
    // reason, that row has no divider.
    CommentReportReason.entries.forEachIndexed { index, reason ->
        XfdmSheetActionRow(
            label = reason.reasonLabel(),
            onClick = { onReasonSelected(reason) },
            iconRes = AppIcons.report(),
            divider = index != CommentReportReason.entries.lastIndex,
        )
    }
}

/**
 * Shows the danmaku text in a centred highlighted block, then a copy row that is always present
 * and report or block rows depending on the state flags. The two flags are checked independently,
 * so when both are true both rows appear.
 */
@Composable
private fun DanmakuActionBody(
    state: DanmakuActionSheetUiState,
    onCopy: (DanmakuRow) -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    val body = state.row.text
    val typography = MaterialTheme.typography
    val extendedColors = AppTheme.colors
    Text(
        text = body,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = SpacingTokens.panelInset(), vertical = SpacingTokens.sectionGap()),
        color = extendedColors.textPrimary,
        style = typography.bodyLarge,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )

    // The note only explains things to the user; which rows appear is decided solely by the flag
    // checks below.
    if (state.isExternal) {
        Text(
            text = "第三方弹幕，暂不支持举报",
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.itemGap()),
            color = extendedColors.textSecondary,
            style = typography.labelSmall,
        )
    }

    // The copy row only draws a divider when another row follows it
    val hasFollowingRows = state.isOwnTimed || state.isExternal
    // Copy passes the whole DanmakuRow, not just its text, so the handler can use any of its
    // fields.
    XfdmSheetActionRow(
        label = "",
        onClick = { onCopy(state.row) },
        iconRes = AppIcons.copy(),
        divider = hasFollowingRows,
    )

    // onReport carries no row, so whatever handles it must take the row from the sheet state it
    // already holds.
    if (state.isOwnTimed) {
        XfdmSheetActionRow(
            label = "",
            onClick = onReport,
            iconRes = AppIcons.report(),
            tone = XfdmDialogTone.Danger,
            divider = false,
        )
    }
    // The block row depends only on isExternal, independent of the report row.
    if (state.isExternal) {
        XfdmSheetActionRow(
            label = "屏蔽这条（仅本机）",
            onClick = onBlock,
            iconRes = AppIcons.block(),
            divider = false,
        )
    }
}

/**
 * Report sheet that is visible for as long as it is composed; leaving it goes only through
 * onDismiss or a submit.
 */
@Composable
internal fun PlayReportPanel(
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null until the first tap and local to this composition, so the choice is lost if the panel
    // leaves composition. confirmText and onConfirm are both derived from it: before any tap both
    // are null, and after a tap onConfirm submits whichever option is selected at that moment.
    var selectedOption by remember { mutableStateOf<String?>(null) }
    XfdmBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = "",
        text = "帮助我们改善播放体验",
        confirmText = selectedOption?.let { "" },
        onConfirm = selectedOption?.let { option -> { onSubmit(option) } },
        content = {
            val colorScheme = AppTheme.colors
            Column(
                modifier = Modifier.padding(horizontal = SpacingTokens.gutter(), vertical = SpacingTokens.blockGap()),
            ) {
                // Each option row is recomputed on recomposition, so assigning selectedOption
                // repaints the highlight, ring and text weight of every row together.
                reportOptions.forEach { option ->
                    val isSelected = option == selectedOption
                    // The tap detector is keyed on Unit, so it is not restarted on recomposition;
                    // it captures this row's option and writes it to the state directly.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(MaterialTheme.shapes.medium)
                                .background(if (isSelected) colorScheme.selectedContainer else Color.Transparent)
                                .padding(vertical = SpacingTokens.gutter(), horizontal = SpacingTokens.gutter())
                                .pointerInput(Unit) { detectTapGestures(onTap = { selectedOption = option }) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Radio-style ring, 20dp with a 2dp border, drawn in the primary colour
                        // when selected and the outline colour otherwise.
                        Box(
                            modifier =
                                Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .border(
                                        width = 2.dp,
                                        color = if (isSelected) MaterialTheme.colorScheme.primary else colorScheme.outline,
                                        shape = CircleShape,
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The 10dp dot is composed only for the selected row, leaving the
                            // other rings hollow.
                            if (isSelected) {
                                Box(
                                    modifier =
                                        Modifier
                                            .size(10.dp)
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.primary),
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width(SpacingTokens.gutter()))
                        Text(
                            text = option,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else colorScheme.textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(SpacingTokens.blockGap()))
        },
    )
}

/**
 * Entry point for the danmaku action UI. The caller drives the flow by passing a new state, for
 * example switching stage from Action to Report after onReport, or null to close it.
 */
@Composable
internal fun DanmakuActionPanels(
    state: DanmakuActionSheetUiState?,
    presentation: PlayPresentation = PlayPresentation.Inline,
    danmakuStyle: HazeState?,
    onDismiss: () -> Unit,
    onCopy: (DanmakuRow) -> Unit,
    onReport: () -> Unit,
    onReasonSelected: (CommentReportReason) -> Unit,
    onBlock: () -> Unit,
) {
    // A null state returns before anything is composed, so no sheet, panel or back handler stays
    // active.
    val current = state ?: return
    // Every presentation other than Inline, Split included, goes through DanmakuLandscapePanel;
    // that panel then decides between the split and floating layouts.
    if (presentation != PlayPresentation.Inline) {
        // Declared without initialisers. The exhaustive when below must assign both in every
        // branch, and the compiler enforces that definite assignment.
        val title: String
        val subtitle: String

        when (current.stage) {
            DanmakuActionSheetStage.Action -> {
                title = ""
                // In the Action stage, the subtitle appends the row's time, formatted by
                // formatDuration from timeMs.
                subtitle = "" + formatDuration(current.row.timeMs)
            }

            DanmakuActionSheetStage.Report -> {
                title = ""
                subtitle = ""
            }
        }
        DanmakuLandscapePanel(
            title = title,
            subtitle = subtitle,
            presentation = presentation,
            danmakuStyle = danmakuStyle,
            onDismiss = onDismiss,
        ) {
            // The stage is checked a second time inside the panel content, so the header and body
            // always come from the same stage.
            when (current.stage) {
                DanmakuActionSheetStage.Action ->
                    DanmakuActionBody(
                        state = current,
                        onCopy = onCopy,
                        onReport = onReport,
                        onBlock = onBlock,
                    )

                DanmakuActionSheetStage.Report -> DanmakuReasonBody(onReasonSelected = onReasonSelected)
            }
        }
        // Returning here keeps the bottom-sheet path below from also composing.
        return
    }

    // Inline path: the same bodies as the panel path, each inside a bottom sheet; only the Action
    // sheet's text carries the danmaku time.
    when (current.stage) {
        DanmakuActionSheetStage.Action -> {
            XfdmBottomSheet(
                visible = true,
                onDismissRequest = onDismiss,
                title = "",
                text = "" + formatDuration(current.row.timeMs),
                content = {
                    DanmakuActionBody(
                        state = current,
                        onCopy = onCopy,
                        onReport = onReport,
                        onBlock = onBlock,
                    )
                },
            )
        }

        DanmakuActionSheetStage.Report ->
            XfdmBottomSheet(
                visible = true,
                onDismissRequest = onDismiss,
                title = "",
                text = "",
                content = {
                    DanmakuReasonBody(onReasonSelected = onReasonSelected)
                },
            )
    }
}

/**
 * Side or full-size panel used outside inline presentation. Split fills its slot with an opaque
 * scrolling column, and any other presentation floats a 380dp card at the end of the screen over a
 * tappable scrim.
 */
@Composable
private fun DanmakuLandscapePanel(
    title: String,
    subtitle: String,
    presentation: PlayPresentation,
    danmakuStyle: HazeState?,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    val panelShape = MaterialTheme.shapes.large

    // While the panel is composed, system back calls onDismiss in both layouts, before any outer
    // back handling gets it.
    BackHandler(onBack = onDismiss)

    // Split layout: the whole column scrolls, including the header, and there is no scrim; closing
    // happens only through the header button or back.
    if (presentation == PlayPresentation.Split) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState())
                    .testTag("danmaku-action-panel"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DanmakuPanelHeader(
                title = title,
                subtitle = subtitle,
                onDismiss = onDismiss,
            )
            Spacer(modifier = Modifier.height(SpacingTokens.sectionGap()))
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = SpacingTokens.panelInset(),
                            end = SpacingTokens.panelInset(),
                            bottom = SpacingTokens.panelInset(),
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
        // Returning here keeps the floating layout below from composing as well.
        return
    }

    // The scrim is declared first so the card draws above it in this Box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Tapping anywhere outside the card dismisses.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(colors.scrim.copy(alpha = 0.18f))
                    .clickable(onClick = onDismiss),
        )
        // The safe-drawing inset is applied before the gutter padding and the fixed width, so the
        // card stays clear of system bars and cutouts.
        Column(
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .safeDrawingPadding()
                    .padding(SpacingTokens.gutter())
                    .width(380.dp)
                    .verticalScroll(rememberScrollState())
                    .clip(panelShape)
                    .then(mediaGlassModifier(danmakuStyle))
                    .border(1.dp, colors.border.copy(alpha = 0.1f), panelShape)
                    .pointerInput(Unit) { detectTapGestures { } }
                    .testTag("danmaku-action-panel"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Same header arrangement as DanmakuPanelHeader, but with a 36dp close button on a
            // translucent scrim-coloured background to stand out over video.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = SpacingTokens.panelInset(),
                            top = SpacingTokens.panelInset(),
                            end = SpacingTokens.sectionGap(),
                        ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionGap()),
            ) {
                // The weight gives the texts all remaining width, which keeps the close button
                // pinned to the end however long the title is.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = SpacingTokens.textGap()),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(MaterialTheme.shapes.small)
                            .background(colors.scrim.copy(alpha = 0.4f))
                            .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(id = AppIcons.close()),
                        contentDescription = "关闭弹幕操作",
                        modifier = Modifier.size(16.dp),
                        tint = colors.iconDefault,
                    )
                }
            }
            Spacer(modifier = Modifier.height(SpacingTokens.sectionGap()))
            // Caller content goes in its own padded column, so the bodies need no insets of their
            // own.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = SpacingTokens.panelInset(),
                            end = SpacingTokens.panelInset(),
                            bottom = SpacingTokens.panelInset(),
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/**
 * Header for the split layout only: title and subtitle with a 48dp close target that has no
 * background, since it sits on the opaque surface.
 */
@Composable
private fun DanmakuPanelHeader(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    val typography = MaterialTheme.typography
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = SpacingTokens.panelInset(),
                    top = SpacingTokens.panelInset(),
                    end = SpacingTokens.sectionGap(),
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionGap()),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = SpacingTokens.textGap()),
                color = colors.textSecondary,
                style = typography.labelSmall,
            )
        }
        Box(
            modifier =
                Modifier
                    .size(48.dp)
                    .clip(MaterialTheme.shapes.small)
                    .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = AppIcons.close()),
                contentDescription = "关闭弹幕操作",
                modifier = Modifier.size(16.dp),
                tint = colors.iconDefault,
            )
        }
    }
}

/**
 * The BoxScope receiver supplies matchParentSize, so this must be called inside a Box; it takes
 * that Box's size without affecting how the Box is measured.
 */
@Composable
internal fun BoxScope.DanmakuGateOverlay(
    block: DanmakuGateState,
    onOpenExam: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = playerSettingsPalette()
    // Exhaustive mapping. Only EtiquetteRequired and ComprehensiveRequired carry an action, both
    // routed to onOpenExam; Banned is the one case that reads data from the state.
    val message =
        when (block) {
            DanmakuGateState.NotSignedIn -> GateMessage(
                icon = AppIcons.login(),
                title = "登录后即可发弹幕",
                description = "登录稀饭账号，和同好一起吐槽这一话",
            )

            DanmakuGateState.EmailNotVerified -> GateMessage(
                icon = AppIcons.mail(),
                title = "验证邮箱后即可发弹幕",
                description = "请在「我的」页完成邮箱验证后重试",
            )

            DanmakuGateState.EtiquetteRequired -> GateMessage(
                icon = AppIcons.exam(),
                title = "通过社区礼仪考试后可发弹幕",
                description = "完成社区答题后，即可加入实时讨论",
                actionLabel = "",
                action = onOpenExam,
            )

            DanmakuGateState.ComprehensiveRequired -> GateMessage(
                icon = AppIcons.exam(),
                title = "通过综合考试后可发弹幕",
                description = "完成综合答题后，即可加入实时讨论",
                actionLabel = "",
                action = onOpenExam,
            )

            DanmakuGateState.Checking -> GateMessage(
                icon = AppIcons.exam(),
                title = "正在确认发送权限…",
                description = "",
            )

            is DanmakuGateState.Banned -> GateMessage(
                icon = AppIcons.muted(),
                title = "",
                description = formatMuteMessage(block.expiresAt, block.reason),
            )
        }
    // The nearly opaque 0.94 background plus an empty tap detector cover the parent and swallow
    // taps, so controls underneath cannot be used while gated.
    Column(
        modifier =
            modifier
                .matchParentSize()
                .clip(MaterialTheme.shapes.medium)
                .background(palette.container.copy(alpha = 0.94f))
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(horizontal = SpacingTokens.gutter(), vertical = SpacingTokens.blockGap()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(id = message.icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(SpacingTokens.itemGap()))
        Text(
            text = message.title,
            color = palette.content,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = message.description,
            modifier = Modifier.padding(top = SpacingTokens.textGap()),
            color = palette.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // The action line appears only when both the label and the action are set; since both are
        // vals of this private class, they are smart-cast to non-null inside.
        if (message.actionLabel != null && message.action != null) {
            Text(
                text = message.actionLabel,
                modifier =
                    Modifier
                        .padding(top = SpacingTokens.itemGap())
                        .pointerInput(message.action) {
                            detectTapGestures(onTap = { message.action.invoke() })
                        },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * icon holds a drawable resource id that is passed to painterResource; actionLabel and action
 * default to null for gates the user cannot act on.
 */
private data class GateMessage(
    val icon: Int,
    val title: String,
    val description: String,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null,
)

/**
 * Builds the mute text from the end time, a fixed suffix and an optional reason.
 */
private fun formatMuteMessage(
    expiresAt: String,
    reason: String?,
): String {
    /**
     * If the formatter returns null, orEmpty drops the time and the text starts directly with the
     * suffix.
     */
    val untilText = TimeFormatter.formatDateTimeString(expiresAt).orEmpty()
    /**
     * A null or blank reason contributes nothing. For example, "  " fails the takeIf and becomes
     * an empty string.
     */
    val reasonText = reason?.takeIf { it.isNotBlank() }?.let { "" + it }.orEmpty()
    return untilText + " 自动解除禁言" + reasonText
}

/** Parses `#RRGGBB` or `#AARRGGBB`; anything else falls back to white. */
internal fun colorFor(hex: String): Color {
    // Only one leading "#" is removed, so "##FFFFFF" keeps a "#" and fails the parse below.
    val digits = hex.removePrefix("#")
    // Non-hex input returns white right away, before the length check.
    val value = digits.toLongOrNull(16) ?: return Color.White
    return when (digits.length) {
        // Six digits get full alpha added. For example, "#3366CC" gives 0x3366CC or 0xFF000000,
        // which is 0xFF3366CC, fully opaque.
        6 -> Color(value or 0xFF000000L)
        // Eight digits are used as ARGB unchanged. For example, "#803366CC" keeps alpha 0x80,
        // about half transparent. A three-digit form such as "#FFF" takes the else branch and
        // returns white.
        8 -> Color(value)
        else -> Color.White
    }
}

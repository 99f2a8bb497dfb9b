/*
 * Renders the per-episode feedback panel from PlayUiState and picks a side panel, a full-screen
 * column or a bottom sheet by PlayPresentation. All three are filled with the same
 * BrasaNexContent, which reads BrasaNexUiState and always shows the header followed by one of
 * three views: a known-issue card, a reroute card, or the reason form. The form holds optional
 * progress, preflight detection, description, error and submit sections. Every user action goes up
 * through the callbacks, and nothing here changes state itself, so selection, description text,
 * submitting and error only change when the caller passes a new state back in. Small private
 * helpers map reasons, verdicts and issue statuses to icons, labels and texts.
 */
package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.domain.model.play.BrasaNexIssueStatus
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import com.obnetor.xfdm.domain.model.play.PlayPreflightVerdict
import app.brasanex.BrasaNexIncident
import app.brasanex.MyBrasaNex
import app.brasanex.PlayPreflightResult
import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * Emits nothing while the feedback state is hidden, so callers can keep it in the tree all the
 * time. The presentation decides two things: the container in the when block, and the isFullscreen
 * flag passed down. The flag drives the two-column reason grid, the cancel button and the header
 * close icon.
 */
@Composable
internal fun BrasaNexSheet(
    state: PlayUiState,
    presentation: PlayPresentation,
    panelHaze: HazeState?,
    onDismiss: () -> Unit,
    onReasonSelected: (BrasaNexReason) -> Unit,
    onDescriptionChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onOpenKnownIssue: () -> Unit = {},
    onOtherIssue: () -> Unit = {},
    onProgressAction: () -> Unit = {},
    onReroute: () -> Unit = {},
    onRerouteConfirm: () -> Unit = {},
    onRerouteBack: () -> Unit = {},
) {
    val feedback = state.brasaNex
    if (!feedback.visible) return

    // Split counts as fullscreen too, even though it has no floating panel; only Inline gets the
    // single-column layout and the bottom sheet.
    val isFullscreen = presentation != PlayPresentation.Inline
    val staleUpdate = state.staleUpdate
    // Recomputed only when the stale flag flips. With show true the list holds seven reasons, with
    // it false six.
    val reasons = remember(staleUpdate.show) { reasonOptions(staleUpdate.show) }
    // Built once and shared by every branch below, so all presentations show the same content with
    // the same wiring; the lambda hands its own ColumnScope receiver on as scope.
    val content: @Composable ColumnScope.() -> Unit = {
        BrasaNexContent(
            scope = this,
            state = feedback,
            reasons = reasons,
            staleDays = staleUpdate.remainingDays,
            isFullscreen = isFullscreen,
            onDismiss = onDismiss,
            onReasonSelected = onReasonSelected,
            onDescriptionChanged = onDescriptionChanged,
            onSubmit = onSubmit,
            onOpenKnownIssue = onOpenKnownIssue,
            onOtherIssue = onOtherIssue,
            onProgressAction = onProgressAction,
            onReroute = onReroute,
            onRerouteConfirm = onRerouteConfirm,
            onRerouteBack = onRerouteBack,
        )
    }

    // Fullscreen and Split each name a branch; Inline and any other presentation value fall
    // through to the bottom sheet.
    when (presentation) {
        PlayPresentation.Fullscreen -> {
            val colors = AppTheme.colors
            // With a HazeState, the panel blurs and tints whatever that state captures behind it,
            // over an opaque panel color. Without one, it falls back to the same opaque color and
            // draws no blur.
            val panelBackground = if (panelHaze != null) {
                Modifier.hazeChild(
                    state = panelHaze,
                    style = HazeStyle(
                        backgroundColor = colors.panel.copy(alpha = 1f),
                        tint = HazeTint(colors.panel.copy(alpha = 0.68f)),
                        blurRadius = 20.dp,
                        noiseFactor = 0.05f,
                    ),
                ) {
                    inputScale = HazeInputScale.Fixed(0.66f)
                }
            } else {
                Modifier.background(colors.panel.copy(alpha = 1f))
            }
            val shape = MaterialTheme.shapes.large
            // Back handling is registered only in the Fullscreen and Split branches; the bottom
            // sheet reports dismissal through its onDismissRequest instead.
            BackHandler(onBack = onDismiss)
            Box(modifier = Modifier.fillMaxSize()) {
                // Dim layer over the whole screen, drawn before the panel; a tap anywhere outside
                // the panel lands here and dismisses.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.scrim.copy(alpha = 0.18f))
                        .clickable(onClick = onDismiss),
                )
                // Pins the panel to the end edge, inset from system bars and cutouts, and then by
                // the large spacing token.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .safeDrawingPadding()
                        .padding(SpacingTokens.lg),
                ) {
                    // Fixed 428dp wide panel. The clip comes before the haze or background
                    // modifier, so the blur and color follow the rounded shape.
                    Column(
                        modifier = Modifier
                            .width(428.dp)
                            .fillMaxHeight()
                            .clip(shape)
                            .then(panelBackground)
                            .border(1.dp, colors.panelBorder.copy(alpha = 0.1f), shape)
                            // Consumes taps on the panel so they don't reach the scrim behind it.
                            .pointerInput(Unit) { detectTapGestures { } }
                            .testTag("episode-feedback-panel"),
                    ) {
                        // The inner column scrolls, so long content moves inside the panel while
                        // the rounded frame and border stay fixed.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = SpacingTokens.xl, vertical = SpacingTokens.lg),
                        ) {
                            content()
                        }
                    }
                }
            }
        }

        PlayPresentation.Split -> {
            BackHandler(onBack = onDismiss)
            // Split fills its area with a plain surface and no scrim, so there is nothing outside
            // to tap. Dismissal comes from back, the header close icon or the cancel button.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = SpacingTokens.xl, vertical = SpacingTokens.lg)
                    .testTag("episode-feedback-panel"),
                content = content,
            )
        }

        else -> XfdmBottomSheet(
            visible = true,
            onDismissRequest = onDismiss,
            modifier = Modifier.testTag("episode-feedback-panel"),
        ) {
            // The sheet's visible flag is fixed to true because the function has already returned
            // when the state is hidden. This column lets content taller than the sheet scroll.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                content()
            }
        }
    }
}
/**
 * Emits the header, then the first matching view: a known incident wins over a suggested reroute,
 * which wins over the reason form. with is inline, so its return statements leave BrasaNexContent
 * itself and nothing after a card is emitted. The stale-update reason is greyed out while
 * staleDays is above zero: staleDays = 3 disables it and shows the day count as its detail, while
 * staleDays = 0 or less enables it with no detail.
 */
@Composable
private fun BrasaNexContent(
    scope: ColumnScope,
    state: BrasaNexUiState,
    reasons: List<BrasaNexReason>,
    staleDays: Int,
    isFullscreen: Boolean,
    onDismiss: () -> Unit,
    onReasonSelected: (BrasaNexReason) -> Unit,
    onDescriptionChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onOpenKnownIssue: () -> Unit,
    onOtherIssue: () -> Unit,
    onProgressAction: () -> Unit,
    onReroute: () -> Unit,
    onRerouteConfirm: () -> Unit,
    onRerouteBack: () -> Unit,
) {
    with(scope) {
        BrasaNexHeader(isFullscreen = isFullscreen, onClose = onDismiss)
        Spacer(Modifier.height(SpacingTokens.lg))
        // Copied to a local so the null check smart-casts it for the card call.
        val knownIssue = state.knownIssue
        if (knownIssue != null) {
            BrasaNexKnownIssueCard(
                incident = knownIssue,
                onCheck = onOpenKnownIssue,
                onOther = onOtherIssue,
            )
            // Returns before the reroute check, so a known incident hides both the reroute card
            // and the form, even if rerouteSuggested is also set.
            return
        }
        if (state.rerouteSuggested) {
            // The card receives errorMessage as its detail, because the form's own error box below
            // is never reached on this path.
            BrasaNexRerouteCard(
                submitting = state.submitting,
                detail = state.errorMessage,
                onReroute = onReroute,
                onConfirm = onRerouteConfirm,
                onBack = onRerouteBack,
            )
            return
        }
        // Drawn above the reason options whenever progressCard is non-null; the form still follows
        // it.
        state.progressCard?.let { card ->
            BrasaNexProgressCard(card = card, onAction = onProgressAction)
            Spacer(Modifier.height(SpacingTokens.md))
        }
        if (isFullscreen) {
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm)) {
                // Two options per row. With seven reasons the rows hold 2, 2, 2 and 1, so
                // stale-update sits alone in the last row; with six reasons there are three full
                // rows.
                reasons.chunked(2).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
                    ) {
                        // Each option gets weight 1, so two options split the row evenly.
                        row.forEach { reason ->
                            BrasaNexReasonOption(
                                reason = reason,
                                selected = state.selectedReason == reason,
                                enabled = reason != BrasaNexReason.StaleUpdate || staleDays <= 0,
                                detail = if (reason == BrasaNexReason.StaleUpdate && staleDays > 0) {
                                    "$staleDays 天后"
                                } else {
                                    null
                                },
                                compact = true,
                                onClick = { onReasonSelected(reason) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Keeps a lone last option at half width.
                        if (row.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else {
            // Single-column list with full-width options. Its stale detail text is longer than the
            // one used in the grid cells.
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm)) {
                reasons.forEach { reason ->
                    BrasaNexReasonOption(
                        reason = reason,
                        selected = state.selectedReason == reason,
                        enabled = reason != BrasaNexReason.StaleUpdate || staleDays <= 0,
                        detail = if (reason == BrasaNexReason.StaleUpdate && staleDays > 0) {
                            "$staleDays 天后可用"
                        } else {
                            null
                        },
                        compact = false,
                        onClick = { onReasonSelected(reason) },
                    )
                }
            }
        }
        // The product entry and everything after it are shown only on the form path, never with
        // the known-issue or reroute cards.
        Spacer(Modifier.height(SpacingTokens.sm))
        // Routes to product feedback through onReroute, the same callback as the reroute card's
        // primary button. It is disabled while a submission is in progress.
        BrasaNexProductEntry(
            enabled = !state.submitting,
            isFullscreen = isFullscreen,
            onClick = onReroute,
        )
        // The preflight card is shown only while Unplayable is the selected reason; choosing
        // another reason removes it.
        if (state.selectedReason == BrasaNexReason.Unplayable) {
            Spacer(Modifier.height(SpacingTokens.md))
            BrasaNexPreflightCard(preflight = state.preflight)
        }
        Spacer(Modifier.height(SpacingTokens.md))
        // Input is cut to 200 characters before it reaches the caller, which matches the counter
        // inside the field. Pasting 250 characters passes on only the first 200. The field shows
        // whatever value the caller supplies back.
        BrasaNexDescriptionField(
            value = state.description,
            enabled = !state.submitting,
            onValueChange = { onDescriptionChanged(it.take(200)) },
        )
        // Error box shown only while errorMessage is non-null, placed between the description and
        // the buttons.
        state.errorMessage?.let { message ->
            Spacer(Modifier.height(SpacingTokens.sm))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = AppTheme.colors.error.copy(alpha = 0.1f),
                border = BorderStroke(1.dp, AppTheme.colors.error.copy(alpha = 0.3f)),
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = SpacingTokens.md, vertical = SpacingTokens.sm),
                    color = AppTheme.colors.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(SpacingTokens.md))
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The cancel button appears only in fullscreen layouts; the bottom sheet relies on its
            // own dismiss handling.
            if (isFullscreen) {
                XfdmButton(
                    text = "取消",
                    onClick = onDismiss,
                    modifier = Modifier.widthIn(min = 88.dp),
                    size = XfdmButtonSize.Large,
                    colors = XfdmButtonDefaults.secondaryColors(),
                    enabled = !state.submitting,
                )
            }
            // Submit takes the remaining width. It is disabled while submitting, and also while
            // stale-update is the selected reason with days still remaining, even if that reason
            // was already selected. loading shows progress while the submission runs.
            XfdmButton(
                text = "提交反馈",
                onClick = onSubmit,
                modifier = Modifier.weight(1f),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.primaryColors(),
                enabled = !state.submitting &&
                    (state.selectedReason != BrasaNexReason.StaleUpdate || staleDays <= 0),
                loading = state.submitting,
            )
        }
    }
}
/**
 * Fixed display order. StaleUpdate is added last, and only when includeStale is true.
 */
private fun reasonOptions(includeStale: Boolean): List<BrasaNexReason> = buildList {
    add(BrasaNexReason.Unplayable)
    add(BrasaNexReason.AvIssue)
    add(BrasaNexReason.Slow)
    add(BrasaNexReason.Subtitle)
    add(BrasaNexReason.NoDanmaku)
    add(BrasaNexReason.WrongSource)
    if (includeStale) add(BrasaNexReason.StaleUpdate)
}

/**
 * An expression when with no else branch, so it must cover every BrasaNexReason; a new reason
 * without an icon mapping fails to compile.
 */
private fun reasonIcon(reason: BrasaNexReason): Int = when (reason) {
    BrasaNexReason.Unplayable -> AppIcons.unplayable()
    BrasaNexReason.Slow -> AppIcons.slow()
    BrasaNexReason.NoDanmaku -> AppIcons.danmaku()
    BrasaNexReason.StaleUpdate -> AppIcons.staleUpdate()
    BrasaNexReason.AvIssue -> AppIcons.avIssue()
    BrasaNexReason.Subtitle -> AppIcons.subtitle()
    BrasaNexReason.WrongSource -> AppIcons.wrongSource()
}

/**
 * Badge text shown under the progress card title; like reasonIcon, it has to cover every status.
 */
private fun issueStatusText(status: BrasaNexIssueStatus): String = when (status) {
    BrasaNexIssueStatus.Observing -> "观察中"
    BrasaNexIssueStatus.Investigating -> "排查中"
    BrasaNexIssueStatus.Resolved -> "已解决"
    BrasaNexIssueStatus.NoAnomaly -> "未发现异常"
}

/**
 * Composable because it reads AppTheme.colors. Unreachable and Reachable add the HTTP status code
 * when one is present: statusCode 404 gives a body that mentions HTTP 404, and null gives a
 * generic text. NoSource ignores the code.
 */
@Composable
private fun detectionPresentation(result: PlayPreflightResult): BrasaNexDetectionPresentation {
    return when (result.verdict) {
        PlayPreflightVerdict.NoSource -> BrasaNexDetectionPresentation(
            color = AppTheme.colors.textSub,
            icon = AppIcons.alert(),
            title = "已确认播放资源不存在",
            body = "检测结果只作辅助证据，不会阻止提交。",
        )

        PlayPreflightVerdict.Unreachable -> BrasaNexDetectionPresentation(
            color = AppTheme.colors.textSub,
            icon = AppIcons.alert(),
            title = "已确认资源无法访问",
            body = result.statusCode?.let { "检测返回 HTTP $it。这只是辅助证据，你仍可以直接提交。" }
                ?: "检测结果只作辅助证据，不会阻止提交。",
        )

        PlayPreflightVerdict.Reachable -> BrasaNexDetectionPresentation(
            color = AppTheme.colors.textSub,
            icon = AppIcons.alert(),
            title = "资源检测正常",
            body = result.statusCode?.let { "检测返回 HTTP $it。如果实际仍然无法播放，可以直接提交。" }
                ?: "系统暂未发现资源异常；如果实际仍然无法播放，可以直接提交。",
        )

        // These five verdicts share one warning-colored presentation with no status code, unlike
        // the three neutral cases above.
        PlayPreflightVerdict.Inconclusive,
        PlayPreflightVerdict.RateLimited,
        PlayPreflightVerdict.Forbidden,
        PlayPreflightVerdict.StillLoading,
        PlayPreflightVerdict.Error,
        -> BrasaNexDetectionPresentation(
            color = AppTheme.colors.warning,
            icon = AppIcons.warning(),
            title = "暂时无法完成检测",
            body = "检测未完成也不会阻止提交，我们仍会把问题交给运营处理。",
        )
    }
}

/**
 * Feedback badge, title and subtitle. In fullscreen the badge and its icon are slightly larger,
 * the subtitle text changes, and a close button is added at the end.
 */
@Composable
private fun BrasaNexHeader(isFullscreen: Boolean, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            modifier = Modifier.size(if (isFullscreen) 40.dp else 36.dp),
            shape = MaterialTheme.shapes.medium,
            color = AppTheme.colors.cardSurface,
            border = BorderStroke(1.dp, AppTheme.colors.stroke),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(AppIcons.feedback()),
                    contentDescription = null,
                    modifier = Modifier.size(if (isFullscreen) 20.dp else 18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Weight 1 lets the text column take all space between the badge and the close button, so
        // long text wraps instead of pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "这一集怎么了？",
                color = AppTheme.colors.text2,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = if (isFullscreen) {
                    "选一个最接近的即可，检测结果只作辅助证据"
                } else {
                    "选一个最接近的即可，检测未完成也能提交"
                },
                color = AppTheme.colors.warning,
                modifier = Modifier.padding(top = SpacingTokens.xs),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (isFullscreen) {
            // 48dp touch target around a 28dp visible circle; clipping before clickable keeps the
            // ripple round.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            painter = painterResource(AppIcons.close()),
                            contentDescription = "关闭",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
/**
 * One selectable reason. Disabled takes priority over selected: a disabled option gets the hint
 * tint and no highlight, even if it is the selected reason. compact switches to the grid-cell
 * layout, with the label and detail stacked and a taller minimum height.
 */
@Composable
private fun BrasaNexReasonOption(
    reason: BrasaNexReason,
    selected: Boolean,
    enabled: Boolean,
    detail: String?,
    compact: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = MaterialTheme.shapes.medium
    val tint = when {
        !enabled -> AppTheme.colors.textHint
        selected -> MaterialTheme.colorScheme.primary
        else -> AppTheme.colors.content
    }
    // Only a selected, enabled option gets the primary border, which is also 1.5dp instead of 1dp.
    val borderColor = if (selected && enabled) {
        MaterialTheme.colorScheme.primary
    } else {
        AppTheme.colors.border
    }
    val outline = if (enabled) {
        Modifier.border(if (selected) 1.5.dp else 1.dp, borderColor, shape)
    } else {
        val dashColor = AppTheme.colors.outline
        // Disabled options get a dashed outline instead of a solid border.
        Modifier.drawBehind {
            // The dashed outline uses a fixed 12dp corner radius over the full bounds, with 6dp
            // dashes and 4dp gaps.
            val radius = 12.dp.toPx()
            drawRoundRect(
                color = dashColor,
                cornerRadius = CornerRadius(radius, radius),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                ),
            )
        }
    }
    // The highlight background follows the same selected-and-enabled rule as the border.
    val background = if (selected && enabled) AppTheme.colors.selectedContainer else Color.Transparent
    // Modifier order matters here. clip comes before background and clickable, so both stay inside
    // the rounded shape. padding comes after clickable, so the whole row, padding included, is
    // tappable. The test tag includes reason.code so each option can be found on its own.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 72.dp else 48.dp)
            .clip(shape)
            .background(background)
            .then(outline)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .testTag("episode-feedback-reason-${reason.code}")
            .padding(
                horizontal = SpacingTokens.md,
                vertical = if (compact) SpacingTokens.md else SpacingTokens.sm,
            ),
        verticalAlignment = if (compact) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
    ) {
        // Same icon in both layouts, 1dp larger in compact cells.
        Icon(
            painter = painterResource(reasonIcon(reason)),
            contentDescription = null,
            modifier = Modifier.size(if (compact) 21.dp else 20.dp),
            tint = tint,
        )
        if (compact) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = reason.label(),
                    color = tint,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge,
                )
                if (detail != null) {
                    Text(
                        text = detail,
                        color = AppTheme.colors.textHint,
                        modifier = Modifier.padding(top = SpacingTokens.xs),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        } else {
            Text(
                text = reason.label(),
                modifier = Modifier.weight(1f),
                color = tint,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                style = MaterialTheme.typography.labelLarge,
            )
            // In the list layout the detail sits at the trailing end of the row, not under the
            // label.
            if (detail != null) {
                Text(
                    text = detail,
                    color = AppTheme.colors.textHint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Multi-line description input. It has no length limit of its own; the caller trims the text and
 * this field only shows the count.
 */
@Composable
private fun BrasaNexDescriptionField(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .testTag("episode-feedback-description"),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodySmall.copy(color = AppTheme.colors.text2),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, AppTheme.colors.outline, shape)
                    .padding(
                        start = SpacingTokens.md,
                        top = SpacingTokens.md,
                        end = SpacingTokens.md,
                        bottom = SpacingTokens.xl,
                    ),
            ) {
                // The placeholder is drawn before innerTextField, so it sits under the cursor and
                // disappears as soon as value is non-empty.
                if (value.isEmpty()) {
                    Text(
                        text = "补充点细节，比如：第 3 分钟开始黑屏、换了线路还是不行…",
                        color = AppTheme.colors.placeholder,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                innerTextField()
                // Counts value.length against 200, so with the caller trimming input the counter
                // tops out at 200 / 200.
                Text(
                    text = "${value.length} / 200",
                    modifier = Modifier.align(Alignment.BottomEnd),
                    color = AppTheme.colors.textHint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
    )
}

/**
 * Shared tinted box for detection states; its background and border come from color at 10% and 30%
 * alpha.
 */
@Composable
private fun BrasaNexDetectionSurface(
    color: Color,
    icon: Int?,
    title: String,
    body: String?,
    busy: Boolean = false,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = color.copy(alpha = 0.1f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.3f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = SpacingTokens.md, vertical = SpacingTokens.md),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
            verticalAlignment = if (body == null) Alignment.CenterVertically else Alignment.Top,
        ) {
            // busy replaces the icon with a spinner. When it is not busy and icon is null, only
            // the texts are shown.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 2.dp,
                )
            } else if (icon != null) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = color,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                // A busy surface draws its title in the secondary text color instead of the tint.
                Text(
                    text = title,
                    color = if (busy) AppTheme.colors.textSecondary else color,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (body != null) {
                    Text(
                        text = body,
                        color = AppTheme.colors.textSecondary,
                        modifier = Modifier.padding(top = SpacingTokens.xs),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Section header with a Beta tag, followed by the body for the current preflight state.
 */
@Composable
private fun BrasaNexPreflightCard(
    preflight: BrasaNexPreflight,
) {
    Column(verticalArrangement = Arrangement.Top) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "智能检测",
                color = AppTheme.colors.textSecondary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Surface(
                shape = MaterialTheme.shapes.small,
                color = AppTheme.colors.cardSurface,
            ) {
                Text(
                    text = "Beta",
                    modifier = Modifier.padding(horizontal = SpacingTokens.xs),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(SpacingTokens.sm))
        // Idle shows only the header; Checking shows the busy surface; Checked shows the mapped
        // verdict, or nothing when its result is null.
        when (preflight) {
            BrasaNexPreflight.Idle -> Unit

            BrasaNexPreflight.Checking -> BrasaNexDetectionSurface(
                color = AppTheme.colors.warning,
                icon = null,
                title = "正在检测播放资源…",
                body = null,
                busy = true,
            )

            is BrasaNexPreflight.Checked -> preflight.result?.let { result ->
                val p = detectionPresentation(result)
                BrasaNexDetectionSurface(
                    color = p.color,
                    icon = p.icon,
                    title = p.title,
                    body = p.body,
                )
            }
        }
    }
}

/**
 * Replaces the whole form when a known incident applies. A blank incident title falls back to a
 * generic text. The two buttons call onCheck and onOther directly.
 */
@Composable
private fun BrasaNexKnownIssueCard(
    incident: BrasaNexIncident,
    onCheck: () -> Unit,
    onOther: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("episode-feedback-known-issue"),
        shape = MaterialTheme.shapes.medium,
        color = AppTheme.colors.cardSurface,
        border = BorderStroke(1.dp, AppTheme.colors.stroke),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.md, vertical = SpacingTokens.md),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
        ) {
            Text(
                "该问题已知，正在处理",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                incident.title.ifBlank { "相关服务正在修复" },
                color = AppTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            XfdmButton(
                text = "查看服务状态",
                onClick = onCheck,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.primaryColors(),
            )
            XfdmButton(
                text = "我遇到的是其他问题",
                onClick = onOther,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.secondaryColors(),
            )
        }
    }
}

/**
 * Entry row that leads to product feedback. When disabled, it greys out its icon and label, but
 * the forward arrow keeps the warning tint.
 */
@Composable
private fun BrasaNexProductEntry(
    enabled: Boolean,
    isFullscreen: Boolean,
    onClick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    val tint = if (enabled) AppTheme.colors.content else AppTheme.colors.textHint
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .border(1.dp, AppTheme.colors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag("episode-feedback-product-entry")
            .padding(horizontal = SpacingTokens.md, vertical = SpacingTokens.sm),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.appFeedback()),
            contentDescription = null,
            modifier = Modifier.size(if (isFullscreen) 21.dp else 20.dp),
            tint = tint,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "播放器 / App 功能问题",
                color = tint,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = "投屏、闪退、手势、设置等，转到功能反馈",
                modifier = Modifier.padding(top = SpacingTokens.xxs),
                color = AppTheme.colors.textHint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Icon(
            painter = painterResource(AppIcons.forward()),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.warning,
        )
    }
}

/**
 * All three buttons are disabled while submitting, and only the confirm button shows the loading
 * state. detail, when present, appears under the explanation text.
 */
@Composable
private fun BrasaNexRerouteCard(
    submitting: Boolean,
    detail: String?,
    onReroute: () -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("episode-feedback-reroute"),
        shape = MaterialTheme.shapes.medium,
        color = AppTheme.colors.cardSurface,
        border = BorderStroke(1.dp, AppTheme.colors.stroke),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.md, vertical = SpacingTokens.md),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
        ) {
            Text(
                text = "这看起来是播放器 / App 的功能问题",
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "功能问题在「功能反馈」里处理得更快，你写的内容和这一集的信息会一起带过去。如果确实是这一集本身的问题，也可以直接提交。",
                color = AppTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            if (detail != null) {
                Text(
                    detail,
                    color = AppTheme.colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            XfdmButton(
                text = "去功能反馈",
                onClick = onReroute,
                modifier = Modifier.fillMaxWidth().testTag("episode-feedback-reroute-go"),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.primaryColors(),
                enabled = !submitting,
            )
            XfdmButton(
                text = "仍然提交",
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().testTag("episode-feedback-reroute-confirm"),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.secondaryColors(),
                enabled = !submitting,
                loading = submitting,
            )
            XfdmButton(
                text = "返回修改",
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.tonal(),
                enabled = !submitting,
            )
        }
    }
}

/**
 * The title depends on the status: null shows a received message, Observing and Investigating
 * share one text, and Resolved and NoAnomaly each have their own.
 */
@Composable
private fun BrasaNexProgressCard(card: MyBrasaNex, onAction: () -> Unit) {
    val status = card.issueStatus
    val title = when (status) {
        null -> "已收到"
        BrasaNexIssueStatus.Observing,
        BrasaNexIssueStatus.Investigating,
        -> "已记录受影响情况"

        BrasaNexIssueStatus.Resolved -> "相关服务已恢复，请重试"
        BrasaNexIssueStatus.NoAnomaly -> "我们核查过了，这次没有发现异常"
    }
    // A follow-up is only offered once the issue has been closed out.
    val showAction = card.canFollowUp &&
        (status == BrasaNexIssueStatus.Resolved || status == BrasaNexIssueStatus.NoAnomaly)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("episode-feedback-progress"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, AppTheme.colors.outline),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = SpacingTokens.md, vertical = SpacingTokens.md),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.xs),
        ) {
            Text(
                title,
                color = AppTheme.colors.text2,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            // The status badge is shown only when a status exists, so a null status shows the
            // title alone.
            status?.let {
                Text(
                    issueStatusText(it),
                    color = AppTheme.colors.warning,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The follow-up button's callback comes from the sheet's onProgressAction.
            if (showAction) {
                Spacer(Modifier.height(SpacingTokens.xs))
                XfdmButton(
                    text = "仍有问题",
                    onClick = onAction,
                    modifier = Modifier.fillMaxWidth(),
                    size = XfdmButtonSize.Large,
                    colors = XfdmButtonDefaults.secondaryColors(),
                )
            }
        }
    }
}
/**
 * Internal, unlike the other mappers in this file. The expression body must cover every
 * BrasaNexReason, so a new reason needs a label before it compiles.
 */
internal fun BrasaNexReason.label(): String = when (this) {
    BrasaNexReason.Unplayable -> "视频无法播放"
    BrasaNexReason.Slow -> "视频加载慢"
    BrasaNexReason.NoDanmaku -> "弹幕问题"
    BrasaNexReason.StaleUpdate -> "催更！"
    BrasaNexReason.AvIssue -> "画面或声音异常"
    BrasaNexReason.Subtitle -> "字幕问题"
    BrasaNexReason.WrongSource -> "片源内容不对"
}

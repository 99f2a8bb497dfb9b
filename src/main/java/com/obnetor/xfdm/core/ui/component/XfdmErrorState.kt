/*
 * Renders an error screen in one of two layouts: a centered plain message with an optional icon
 * and action, or, when diagnostics are supplied, a scrolling diagnostic page. The diagnostic page
 * stacks these sections in order: a large error-code headline, a self-check pipeline of progress
 * segments and per-check rows, a clickable status entry card, a collapsible technical-details
 * panel and the action button. The status card's single-line monitor strip drops items that don't
 * fit. Each check's XfdmErrorTone sets its color, bar fill and icon through the private mapping
 * helpers at the end, and Running adds a spinning icon. Only the details panel's expanded flag is
 * local, saveable state; all other content comes from parameters.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icons.AppIcons
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

/**
 * 通用错误状态页；diagnostics 非空时显示带自检流水线的诊断页面。
 *
 * @param actionIcon 操作按钮图标，仅普通错误态生效。
 */
@Composable
fun XfdmErrorState(
    title: String?,
    message: String,
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    color: Color? = null,
    actionLabel: String? = null,
    actionIcon: Painter? = null,
    onAction: (() -> Unit)? = null,
    // When non-null, the diagnostic layout is shown instead of the plain error state.
    diagnostics: XfdmErrorDiagnostics? = null,
    // Status entry card; only used with non-null diagnostics.
    style: ButtonStyle? = null,
    // Passed to the action button; only used with non-null diagnostics.
    actionEnabled: Boolean = false,
) {
    // The layout is chosen only by whether diagnostics is null. Title, painter, color and
    // actionIcon reach only the plain layout, while style and actionEnabled reach only the
    // diagnostic one.
    if (diagnostics == null) {
        PlainErrorState(
            title,
            message,
            modifier,
            painter,
            color,
            actionLabel,
            actionIcon,
            onAction
        )
    } else {
        // The message goes in as the diagnostic layout's first parameter, which ErrorHeadline
        // shows as the body text under the code. Because actionEnabled defaults to false, the
        // diagnostic button is disabled unless the caller passes true.
        DiagnosticErrorState(
            message,
            diagnostics,
            modifier,
            style,
            actionLabel,
            onAction,
            actionEnabled
        )
    }
}

/** Progress segments for the self-checks, followed by one row per check. */
@Composable
fun SelfCheckPipeline(checks: List<XfdmErrorCheck>) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    Row(
        horizontalArrangement = Arrangement.spacedBy(sp.segmentGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Each check gets one segment with weight 1, so all segments share the row width equally.
        // For example, three checks on a 300px row give about 100px each, minus the gaps.
        checks.forEach { check ->
            val target = when (check.tone) {
                XfdmErrorTone.Neutral -> 0.0f
                XfdmErrorTone.Running -> 0.55f
                else -> 1.0f
            }
            // The fill animates over 350 ms to the new target whenever the check's tone changes,
            // instead of jumping.
            val fill by animateFloatAsState(
                target,
                tween(350),
                label = "xfdm-error-check-fill"
            )
            // The gray rounded track is always full width. The inner box draws the tone-colored
            // fraction over it from the start edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(colors.strokeSub, CircleShape),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fill)
                        .height(4.dp)
                        .background(
                            brush = toneBrush(check.tone, colors),
                            shape = CircleShape
                        ),
                )
            }
        }
    }
    // The Row above and this Column are emitted as siblings into the caller's layout. They stack
    // vertically only because DiagnosticErrorState wraps this call in a Column.
    Column(modifier = Modifier.padding(top = sp.smallGap)) {
        checks.forEach { check ->
            SelfCheckRow(check)
        }
    }
}

/**
 * Draws one check as a row: a tone icon, the label taking the remaining width, and the result text
 * at the end. The icon and result share the tone color.
 */
@Composable
fun SelfCheckRow(check: XfdmErrorCheck) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    val tone = toneColor(check.tone, colors)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(sp.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconPainter = painterResource(toneStringRes(check.tone))
        // The spin is applied only while the check is Running. Because spinning is composable,
        // calling it conditionally adds or drops its infinite transition when the tone changes.
        val iconModifier = if (check.tone == XfdmErrorTone.Running) spinning(Modifier) else Modifier
        Icon(
            painter = iconPainter,
            contentDescription = null,
            modifier = Modifier
                .size(17.dp)
                .then(iconModifier),
            tint = tone,
        )
        // Weight 1 lets the label absorb the free space, which keeps the result text at the row's
        // end at its natural width.
        Text(
            text = check.label,
            modifier = Modifier.weight(1f),
            color = colors.text2,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
        )
        Text(
            text = check.result,
            color = tone,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Draws a bordered card that calls style.onOpen when tapped anywhere. Its title row holds the
 * label, an optional monitor strip and a trailing info icon, and an optional footnote sits below a
 * divider.
 */
@Composable
fun StatusEntryCard(style: ButtonStyle, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    // Background and border come before the click and padding modifiers. The padding therefore
    // sits inside both the tappable area and the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.brandSubtle4, RoundedCornerShape(12.dp))
            .border(0.7.dp, colors.strokeBrand, RoundedCornerShape(12.dp))
            .debouncedClickableNoIndication(onClick = style.onOpen)
            .padding(sp.sectionGap),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(sp.smallGap), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = style.label,
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 20.sp,
                )
                // The strip is composed when there is at least one monitor or a summary. If both
                // are absent, no empty strip takes up space.
                if (style.monitors.isNotEmpty() || style.summary != null) {
                    StatusMonitorStrip(
                        style.monitors,
                        style.summary,
                        Modifier
                            .fillMaxWidth()
                            .padding(top = sp.itemGap)
                    )
                }
            }
            Icon(
                painter = painterResource(AppIcons.infoIcon()),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // With a webFallback, a 0.7dp divider and the footnote text are added. The footnote has
        // its own click handler instead of the card's onOpen.
        style.webFallback?.let { footnote ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = sp.smallGap)
                    .height(0.7.dp)
                    .background(colors.strokeSub),
            )
            Text(
                text = footnote.text,
                modifier = Modifier
                    .padding(top = sp.smallGap)
                    .debouncedClickableNoIndication(onClick = footnote.onClick),
                color = colors.text3,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Single-line status strip for the status entry card. Items are placed in
 * order while they fit; the optional label comes last. Items that don't fit
 * are left out instead of being ellipsized.
 */
@Composable
fun StatusMonitorStrip(
    chips: List<StatusChip>,
    label: String?,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    // Grouping runs again only when the chips list changes, not on every recomposition.
    val groups = remember(chips) { StripGrouper.group(chips) }
    val gap = sp.itemGap
    Layout(
        modifier = modifier.clipToBounds(),
        content = {
            groups.forEach { group ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(toneColor(group.tone, colors), CircleShape),
                    )
                    Text(
                        text = group.label,
                        color = colors.text2,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            if (label != null) {
                Text(
                    text = label,
                    color = colors.text4,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        },
    ) { measurables, constraints ->
        val spacingPx = gap.roundToPx()
        // The label, when present, is always the last child.
        val textChild =
            if (label != null) measurables.last() else null
        // Every child except the trailing label is a group row, in the same order as groups.
        val groupChildren =
            if (textChild != null) measurables.dropLast(1) else measurables
        // Measure each item unconstrained to get its natural width; only
        // items that fit whole are placed.
        val looseConstraints = Constraints()
        // The list holds only the items that fit, in placement order. Its capacity covers the case
        // where every child is kept.
        val placed = ArrayList<Placeable>(measurables.size)
        var usedWidth = 0
        // An item is accepted only if the total width, including one gap before each non-first
        // item, stays within maxWidth. Accepting it both records it and advances usedWidth. An
        // item wider than maxWidth on its own is never accepted.
        fun fits(p: Placeable): Boolean {
            val needed = if (placed.isEmpty()) p.width else usedWidth + spacingPx + p.width
            if (needed > constraints.maxWidth) return false
            placed.add(p)
            usedWidth = needed
            return true
        }
        // Groups are placed in order until one no longer fits.
        for (child in groupChildren) {
            // The first group that overflows stops the loop, so later, narrower groups are not
            // tried. Example: with maxWidth 200, a gap of 8 and widths 80, 70 and 60, the totals
            // are 80, then 158, then 226 > 200, so only two groups are placed.
            if (!fits(child.measure(looseConstraints))) break
        }
        // The label goes after the placed groups, if it still fits.
        if (textChild != null) {
            // The label is tried even after a group failed. In the example above, a 30px label
            // gives 158+8+30=196 and is placed. If no group fit, it can appear alone.
            fits(textChild.measure(looseConstraints))
        }
        // The row is as tall as the tallest placed item, or 0 when nothing fits.
        val rowHeight = placed.maxOfOrNull { it.height } ?: 0
        // The strip always reports the full available width, whatever the items use. Space left at
        // the end stays empty.
        layout(constraints.maxWidth, rowHeight) {
            var x = 0
            placed.forEach { p ->
                val y = Alignment.CenterVertically.align(p.height, rowHeight)
                p.placeRelative(x, y)
                // The x position advances by width plus gap, which matches the accounting in fits.
                // Placed items therefore land exactly within the width that was checked.
                x += p.width + spacingPx
            }
        }
    }
}

/**
 * The panel starts collapsed. The state is a plain snapshot Boolean, so writes through the helpers
 * below trigger recomposition.
 */
private fun createExpandedState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun MutableState<Boolean>.isExpanded(): Boolean {
    return value
}

private fun MutableState<Boolean>.setExpanded(expanded: Boolean) {
    value = expanded
}

/**
 * The current value is read before the inverse is written, so each call flips the flag exactly
 * once.
 */
private fun MutableState<Boolean>.toggleExpanded() {
    setExpanded(!isExpanded())
}

/**
 * Draws a header row that toggles a panel. When expanded, the panel lists label/value rows in
 * monospace, then optional equal-width action buttons.
 */
@Composable
fun TechnicalDetails(
    title: String?,
    rows: List<TechnicalRow>,
    actions: List<XfdmErrorAction>,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    // Because the flag is held with rememberSaveable, the open or closed state survives
    // recomposition and saved-state restoration, not just recomposition.
    val expanded = rememberSaveable { createExpandedState() }
    Column(modifier = modifier.fillMaxWidth()) {
        // The whole header row is the toggle target. It passes a zero debounce window, while the
        // other clickables in this file use the default.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .debouncedClickableNoIndication(debounceMillis = 0L) { expanded.toggleExpanded() },
            horizontalArrangement = Arrangement.spacedBy(sp.itemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title.orEmpty(),
                modifier = Modifier.weight(1f),
                color = colors.text4,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp,
            )
            // The hint text and the chevron's 180° turn both read the same flag, so they always
            // agree on the state.
            Text(
                text = if (expanded.isExpanded()) "收起" else "技术细节",
                color = colors.text3,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
            Icon(
                painter = painterResource(AppIcons.chevronIcon()),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .rotate(if (expanded.isExpanded()) 180f else 0f),
                tint = colors.text4,
            )
        }
        // The panel fades and expands on open, and fades and shrinks on close, instead of
        // appearing or vanishing at once.
        AnimatedVisibility(
            visible = expanded.isExpanded(),
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = sp.itemGap)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .padding(sp.smallGap),
            ) {
                // The label takes the free width and the value sits at its natural width at the
                // end. A long value therefore squeezes the label, not the other way round.
                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(sp.smallGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = row.label,
                            modifier = Modifier.weight(1f),
                            color = colors.text2,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 18.sp,
                        )
                        Text(
                            text = row.value,
                            color = colors.textPrimary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 18.sp,
                        )
                    }
                }
                // The action row is composed only when there are actions, which avoids extra top
                // padding under the rows.
                if (actions.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = sp.itemGap),
                        horizontalArrangement = Arrangement.spacedBy(sp.itemGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight 1 on each action box splits the row evenly. For example, two
                        // actions each get half the width, minus one gap.
                        actions.forEach { action ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp)
                                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                                    .border(0.7.dp, colors.stroke, CircleShape)
                                    .debouncedClickableNoIndication(onClick = action.onClick),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = action.text,
                                    color = colors.text2,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 16.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Diagnostic layout: headline, self-check pipeline, status entry card,
 * technical details and the action button; empty sections are left out.
 */
@Composable
fun DiagnosticErrorState(
    title: String,
    diagnostics: XfdmErrorDiagnostics,
    modifier: Modifier,
    style: ButtonStyle?,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    actionEnabled: Boolean,
) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    // The scroll modifier comes before the padding, so the padding scrolls with the content
    // instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = sp.screenPadding, vertical = sp.screenPaddingVertical),
        verticalArrangement = Arrangement.Top,
    ) {
        // The headline is always shown. Every later section depends on its own data being present.
        ErrorHeadline(diagnostics, title)
        if (diagnostics.checks.isNotEmpty()) {
            Column(modifier = Modifier.padding(top = sp.screenPadding)) {
                SelfCheckPipeline(diagnostics.checks)
                // The footer shares the pipeline's padded column, so it sits directly under the
                // check rows. It renders nothing when there is neither a verdict nor a recheck
                // callback.
                SelfCheckFooter(diagnostics.verdict, diagnostics.onRecheck)
            }
        }
        style?.let {
            StatusEntryCard(it, Modifier.padding(top = sp.sectionGap))
        }
        // Technical details are shown whenever there are any, with or without a status entry card.
        if (diagnostics.details.isNotEmpty()) {
            TechnicalDetails(
                diagnostics.signature,
                diagnostics.details,
                diagnostics.detailActions,
                Modifier.padding(top = sp.sectionGap),
            )
        }
        // As in the plain layout, the button needs both a label and a callback. Unlike the plain
        // layout, it fills the width and takes a fixed icon from AppIcons instead of actionIcon.
        if (actionLabel != null && onAction != null) {
            XfdmButton(
                text = actionLabel,
                onClick = onAction,
                modifier = Modifier
                    .padding(top = sp.screenPadding)
                    .fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary(),
                enabled = actionEnabled,
                iconRes = AppIcons.buttonIconRes(),
            )
        }
        // Shown after two or more consecutive failures.
        AnimatedVisibility(
            visible = diagnostics.consecutiveFailures >= 2,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // The live count is inserted into the warning text. For example, 3 failures shows the
            // number 3 in the danger color.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = sp.smallGap),
                text = "已连续 ${diagnostics.consecutiveFailures} 次失败 · 建议先看状态页",
                color = colors.danger,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Shows the monospace kicker, the error code in 56sp with its caption beside it, and then the
 * message below.
 */
@Composable
fun ErrorHeadline(diagnostics: XfdmErrorDiagnostics, message: String) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    Text(
        text = diagnostics.kicker,
        color = colors.text4,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.5.sp,
        lineHeight = 16.sp,
    )
    Row(
        modifier = Modifier.padding(top = sp.headlineGap),
        horizontalArrangement = Arrangement.spacedBy(sp.itemGap),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = diagnostics.code,
            color = colors.textPrimary,
            fontSize = 56.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 60.sp,
        )
        // The caption is bottom-aligned with the code, and the 9dp bottom padding lifts it off the
        // bottom edge of the code's taller line box.
        Text(
            modifier = Modifier.padding(bottom = 9.dp),
            text = diagnostics.codeCaption,
            color = colors.danger,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
        )
    }
    // The message is capped at 300dp wide, so on wide screens it wraps into shorter lines instead
    // of spanning the page.
    Text(
        modifier = Modifier
            .padding(top = sp.itemGap)
            .widthIn(max = 300.dp),
        text = message,
        color = colors.text2,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}

/**
 * Draws an optional tinted icon in a 64dp circle, an optional title, the message, and an optional
 * action button. Everything is centered horizontally and vertically within the given modifier.
 */
@Composable
fun PlainErrorState(
    title: String?,
    message: String,
    modifier: Modifier,
    painter: Painter?,
    color: Color?,
    actionLabel: String?,
    actionIcon: Painter?,
    onAction: (() -> Unit)?
) {
    val colors = AppTheme.colors
    val sp = SpacingTokens
    Column(
        modifier = modifier.padding(horizontal = sp.screenPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (painter != null) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = colors.brandSubtle4,
            ) {
                Box(modifier = Modifier, contentAlignment = Alignment.Center) {
                    // The icon uses the given color when one is supplied, otherwise the theme's
                    // primary color.
                    Icon(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = color ?: MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // When title is null, only the message body is shown.
        title?.let {
            Text(
                text = it,
                modifier = if (painter != null) Modifier.padding(top = sp.sectionGap) else Modifier,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The top padding is added only under a title. Without a title, the message sits directly
        // under the icon or at the top.
        Text(
            text = message,
            modifier = if (title != null) Modifier.padding(top = sp.itemGap) else Modifier,
            color = colors.text3,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        // The button appears only when both a label and a callback are given. A label alone shows
        // nothing.
        if (actionLabel != null && onAction != null) {
            XfdmButton(
                text = actionLabel,
                onClick = onAction,
                modifier = Modifier.padding(top = sp.screenPadding),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary(),
                leadingIcon = actionIcon,
            )
        }
    }
}

/** Footer row of the self-check pipeline: verdict label + the 重新自检 entry. */
@Composable
fun SelfCheckFooter(label: String?, onRecheck: (() -> Unit)?) {
    // With no verdict and no recheck callback there is nothing to show, so no row or padding is
    // emitted.
    if (label == null && onRecheck == null) return
    val colors = AppTheme.colors
    val sp = SpacingTokens
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = sp.segmentGap),
        horizontalArrangement = Arrangement.spacedBy(sp.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label keeps weight 1 even when it is empty. That keeps the recheck entry pushed to
        // the end of the row.
        Text(
            modifier = Modifier.weight(1f),
            text = label.orEmpty(),
            color = colors.text4,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
        if (onRecheck != null) {
            Text(
                text = "重新自检",
                modifier = Modifier.debouncedClickableNoIndication(onClick = onRecheck),
                color = colors.text3,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * The when has no else branch, so a new XfdmErrorTone value must be added here and in
 * toneStringRes before the code compiles.
 */
private fun toneColor(tone: XfdmErrorTone, colors: ExtendedColors): Color = when (tone) {
    XfdmErrorTone.Neutral -> colors.text4
    XfdmErrorTone.Running -> colors.brand400
    XfdmErrorTone.Ok -> colors.success
    XfdmErrorTone.Warn -> colors.score
    XfdmErrorTone.Bad -> colors.danger
}

/**
 * Running uses the brand gradient. Every other tone repeats its single color as both gradient
 * stops, which gives a flat fill through the same Brush type.
 */
private fun toneBrush(tone: XfdmErrorTone, colors: ExtendedColors): Brush = when (tone) {
    XfdmErrorTone.Running -> Brush.horizontalGradient(colors.brandGradient)
    else -> Brush.horizontalGradient(
        listOf(
            toneColor(tone, colors), toneColor(
                tone,
                colors
            )
        )
    )
}

/**
 * Gives the icon resource for each tone. SelfCheckRow passes it to painterResource.
 */
private fun toneStringRes(tone: XfdmErrorTone): Int = when (tone) {
    XfdmErrorTone.Neutral -> AppIcons.neutralIcon()
    XfdmErrorTone.Running -> AppIcons.runningIcon()
    XfdmErrorTone.Ok -> AppIcons.okIcon()
    XfdmErrorTone.Warn -> AppIcons.warnIcon()
    XfdmErrorTone.Bad -> AppIcons.badIcon()
}

/**
 * Returns the modifier rotated by an angle that runs from 0 to 360° every 900 ms with linear
 * easing. The default repeatable restart turns this into a steady continuous spin.
 */
@Composable
private fun spinning(modifier: Modifier): Modifier {
    val transition = rememberInfiniteTransition("xfdm-error-spin")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(900, easing = LinearEasing)),
        label = "xfdm-error-spin-angle"
    )
    return modifier.rotate(angle)
}

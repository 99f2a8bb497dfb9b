/*
 * Builds the app's modal surfaces in Compose: centered dialogs, a bottom sheet, and the pill
 * buttons and rows they share. Each dialog entry point either hands its content to a platform
 * Dialog window or, when LocalInspectionMode reports a preview, draws the same content in a
 * full-size centered Box instead of opening a window. XfdmDialog and XfdmDialogFrame go through
 * XfdmDialogCard, which caps width and height and plays a fade-and-scale entrance driven by
 * rememberDialogEnterState; XfdmCustomDialog builds the same animation without the card.
 * XfdmDialogContent stacks icon, title, a scrollable body and the action block picked by
 * XfdmDialogActions, and each button here is drawn by XfdmDialogButton.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import theme.AppShapes
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * 240dp floor that rememberDialogMaxHeight applies to the dialog height cap; in this file it is
 * not used as a width anywhere.
 */
private val DialogWidth = 240.dp

/**
 * Bare dialog shell: it plays the shared entrance animation and caps the width, but gives the
 * caller a BoxScope with no Surface, padding, scrolling or height cap, so the content has to draw
 * its own background and handle overflow.
 */
@Composable
fun XfdmCustomDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    dismissable: Boolean = true,
    maxWidth: Dp = 312.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // Returning early removes everything below from composition, so the enter state remembered
    // inside animContent is discarded and the entrance animation plays again on the next show.
    if (!visible) return

    val isPreview = LocalInspectionMode.current

    // Built once as a lambda so the preview branch and the Dialog window render the same tree;
    // rememberDialogEnterState is called inside it, so its state belongs to whichever host
    // composes it.
    val animContent = @Composable {
        val enterState = rememberDialogEnterState()
        val spacing = SpacingTokens
        // The outer Box fills the width minus spacing.edge on each side, which keeps a margin
        // between the content and the screen edges even when maxWidth is larger than the window.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.edge),
            contentAlignment = Alignment.Center
        ) {
            // Fades in and scales up from 90% over 350ms. Because the transition state is created
            // already visible in previews, previews show the final frame instead of an empty box.
            AnimatedVisibility(
                visibleState = enterState,
                enter = fadeIn(animationSpec = tween(350)) +
                        scaleIn(
                            animationSpec = tween(
                                durationMillis = 350,
                                easing = MotionTokens.ClickEaseOut
                            ), initialScale = 0.9f
                        )
            ) {
                // widthIn comes before fillMaxWidth, so the box takes the available width but
                // never more than maxWidth. For example, with maxWidth 312dp it is 312dp wide on a
                // wide window, and on a narrow window it is the window width minus the two edge
                // paddings.
                Box(
                    modifier = modifier
                        .widthIn(max = maxWidth)
                        .fillMaxWidth()
                        .testTag("xfdm-dialog"),
                    contentAlignment = Alignment.TopStart
                ) {
                    content()
                }
            }
        }
    }

    // Previews skip the Dialog window and center the content in a full-size Box so the layout can
    // still be inspected.
    if (isPreview) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            animContent()
        }
    } else {
        // usePlatformDefaultWidth = false stops the platform from imposing its own dialog width,
        // leaving the widthIn cap above in charge; dismissable switches both back-press and
        // outside-tap dismissal at once.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = dismissable,
                dismissOnClickOutside = dismissable,
                usePlatformDefaultWidth = false,
            )
        ) {
            animContent()
        }
    }
}

/**
 * Standard confirm dialog built from plain strings and callbacks. Optional icon, body text, custom
 * content and up to two extra buttons are added only when their values are non-null, and tone
 * recolours the icon and the confirm button.
 */
@Composable
@Suppress("LongParameterList")
fun XfdmDialog(
    visible: Boolean,
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null,
    secondaryText: String? = null,
    onSecondary: (() -> Unit)? = null,
    @DrawableRes iconRes: Int? = null,
    tone: XfdmDialogTone = XfdmDialogTone.Neutral,
    dismissable: Boolean = true,
    maxWidth: Dp = 300.dp,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Nothing is composed while hidden, so the card's remembered enter state is reset and each
    // show animates from the start.
    if (!visible) return

    val isPreview = LocalInspectionMode.current
    if (isPreview) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            XfdmDialogContent(
                title = title,
                text = text,
                confirmText = confirmText,
                onConfirm = onConfirm,
                dismissText = dismissText,
                onDismiss = onDismiss ?: onDismissRequest,
                secondaryText = secondaryText,
                onSecondary = onSecondary,
                iconRes = iconRes,
                tone = tone,
                maxWidth = maxWidth,
                modifier = modifier,
                content = content
            )
        }
    } else {
        // The preview branch and the window branch pass identical arguments; a change to one call
        // has to be made in the other as well.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = dismissable,
                dismissOnClickOutside = dismissable,
                usePlatformDefaultWidth = false,
            ),
        ) {
            XfdmDialogContent(
                title = title,
                text = text,
                confirmText = confirmText,
                onConfirm = onConfirm,
                dismissText = dismissText,
                onDismiss = onDismiss ?: onDismissRequest,
                secondaryText = secondaryText,
                onSecondary = onSecondary,
                iconRes = iconRes,
                tone = tone,
                maxWidth = maxWidth,
                modifier = modifier,
                content = content,
            )
        }
    }
}

/**
 * Lays out the card's inner column: optional icon badge, title, an optional scrollable body, then
 * the actions. The column is capped at the height the card provides so that only the body scrolls.
 */
@Composable
@Suppress("LongMethod")
private fun XfdmDialogContent(
    title: String,
    text: String?,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String?,
    onDismiss: () -> Unit,
    secondaryText: String?,
    onSecondary: (() -> Unit)?,
    @DrawableRes iconRes: Int?,
    tone: XfdmDialogTone,
    maxWidth: Dp,
    modifier: Modifier,
    content: (@Composable ColumnScope.() -> Unit)?,
) {
    val extendedColors = AppTheme.extendedColors
    // Neutral uses the theme primary colour for the icon; Danger uses the danger colour, with a
    // 12% alpha copy of it as the badge fill.
    val iconTint = when (tone) {
        XfdmDialogTone.Neutral -> MaterialTheme.colorScheme.primary
        XfdmDialogTone.Danger -> extendedColors.danger
    }
    val iconBackground = when (tone) {
        XfdmDialogTone.Neutral -> extendedColors.brandSubtle
        XfdmDialogTone.Danger -> extendedColors.danger.copy(alpha = 0.12f)
    }
    // A blank string counts as no text, so a title-only dialog with "  " as text gets no body
    // section and no extra spacing.
    val hasScrollableBody = !text.isNullOrBlank() || content != null
    XfdmDialogCard(
        maxWidth = maxWidth,
        modifier = modifier,
    ) { maxHeight ->
        Column(
            modifier = Modifier
                .heightIn(max = maxHeight)
                .padding(all = SpacingTokens.edge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 44dp badge is clipped, filled and outlined with the same medium shape, and the
            // border uses the tint at 18% alpha so it stays faint.
            if (iconRes != null) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(iconBackground)
                        .border(0.7.dp, iconTint.copy(alpha = 0.18f), MaterialTheme.shapes.medium),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = iconTint,
                    )
                }
            }
            // The title gets top padding only when an icon sits above it; otherwise it starts
            // flush with the card padding.
            Text(
                text = title,
                modifier = Modifier.padding(top = if (iconRes == null) 0.dp else SpacingTokens.gap),
                color = extendedColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start
            )
            // weight(1f, fill = false) lets the body shrink below its natural height when icon,
            // title, body and actions together exceed maxHeight. The body then scrolls while the
            // title and buttons keep their full size, and a short body takes only the height it
            // needs.
            if (hasScrollableBody) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .padding(
                            top = if (text.isNullOrBlank()) {
                                SpacingTokens.compact
                            } else {
                                SpacingTokens.stack
                            },
                        )
                        .verticalScroll(rememberScrollState())
                        .testTag("xfdm-dialog-body"),
                ) {
                    if (!text.isNullOrBlank()) {
                        Text(
                            text = text,
                            color = extendedColors.text2,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Start,
                        )
                    }
                    // Custom content goes below the text and gets a compact top gap only when text
                    // is present, so content-only bodies are not double-spaced.
                    if (content != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = if (text.isNullOrBlank()) 0.dp else SpacingTokens.compact),
                        ) {
                            content()
                        }
                    }
                }
            }
            XfdmDialogActions(
                confirmText = confirmText,
                onConfirm = onConfirm,
                dismissText = dismissText,
                onDismiss = onDismiss,
                secondaryText = secondaryText,
                onSecondary = onSecondary,
                tone = tone,
            )
        }
    }
}

/**
 * Picks one of three button layouts from which optional labels are non-null. Confirm alone is full
 * width; any secondaryText gives a vertical stack; dismissText alone gives an end-aligned row.
 */
@Composable
private fun XfdmDialogActions(
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String?,
    onDismiss: () -> Unit,
    secondaryText: String?,
    onSecondary: (() -> Unit)?,
    tone: XfdmDialogTone,
) {
    val spacing = SpacingTokens
    val extendedColors = AppTheme.extendedColors
    // Danger builds a linear gradient from two identical stops, which gives a solid fill while
    // still going through the brush path in XfdmDialogButton.
    val confirmBrush = when (tone) {
        XfdmDialogTone.Neutral -> Brush.linearGradient(extendedColors.brandGradient)
        XfdmDialogTone.Danger -> Brush.linearGradient(listOf(extendedColors.danger, extendedColors.danger))
    }
    val confirmTextColor = when (tone) {
        XfdmDialogTone.Neutral -> extendedColors.textOnBrand
        XfdmDialogTone.Danger -> extendedColors.onMedia
    }
    when {
        // Only the labels decide the layout. If onSecondary is passed without secondaryText it is
        // never used, and the dismiss callback has no button unless dismissText is set.
        dismissText == null && secondaryText == null -> {
            XfdmDialogButton(
                text = confirmText,
                onClick = onConfirm,
                brush = confirmBrush,
                containerColor = null,
                contentColor = confirmTextColor,
                borderColor = Color.Transparent,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing.edge),
                horizontalPadding = spacing.edge,
            )
        }
        // This case is reached whenever secondaryText is non-null, whether or not dismissText is
        // set. The order is confirm, secondary, then an optional dismiss, spaced by
        // SpacingTokens.stack.
        secondaryText != null -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing.edge),
                verticalArrangement = Arrangement.spacedBy(spacing.stack),
            ) {
                XfdmDialogButton(
                    text = confirmText,
                    onClick = onConfirm,
                    brush = confirmBrush,
                    containerColor = null,
                    contentColor = confirmTextColor,
                    borderColor = Color.Transparent,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalPadding = spacing.edge,
                )
                // With no onSecondary, the secondary button runs onDismiss, which is itself
                // onDismissRequest when the caller gave no onDismiss.
                XfdmDialogButton(
                    text = secondaryText,
                    onClick = onSecondary ?: onDismiss,
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = extendedColors.textSub,
                    borderColor = extendedColors.stroke,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalPadding = spacing.compact,
                )
                if (dismissText != null) {
                    XfdmDialogButton(
                        text = dismissText,
                        onClick = onDismiss,
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = extendedColors.text3,
                        borderColor = Color.Transparent,
                        modifier = Modifier.fillMaxWidth(),
                        horizontalPadding = spacing.compact,
                    )
                }
            }
        }
        else -> {
            // Reached only when secondaryText is null and dismissText is not, so orEmpty below
            // never actually produces an empty label. Arrangement.End pushes the
            // dismiss-then-confirm pair to the right, each at least 64dp wide.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing.edge),
                horizontalArrangement = Arrangement.spacedBy(spacing.gap, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                XfdmDialogButton(
                    text = dismissText.orEmpty(),
                    onClick = onDismiss,
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = extendedColors.textSub,
                    borderColor = extendedColors.stroke,
                    modifier = Modifier.widthIn(min = 64.dp),
                    horizontalPadding = spacing.compact,
                )
                XfdmDialogButton(
                    text = confirmText,
                    onClick = onConfirm,
                    brush = confirmBrush,
                    containerColor = null,
                    contentColor = confirmTextColor,
                    borderColor = Color.Transparent,
                    modifier = Modifier.widthIn(min = 64.dp),
                    horizontalPadding = spacing.edge,
                )
            }
        }
    }
}

/**
 * Shared pill-button used by dialog action rows.
 * One component, optional brush (gradient CTA) or solid container.
 */
@Composable
internal fun XfdmDialogButton(
    text: String,
    onClick: () -> Unit,
    contentColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    containerColor: Color? = null,
    brush: Brush? = null,
    horizontalPadding: Dp = SpacingTokens.edge,
    @DrawableRes iconRes: Int? = null,
    verticalPadding: Dp = SpacingTokens.gap,
) {
    // Modifier order matters here. Clipping comes first so the fill stays inside the shape. The
    // click handler sits outside the padding, so the whole padded pill, at least 48dp tall,
    // responds to taps.
    val shape = MaterialTheme.shapes.medium
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .let { m ->
                when {
                    // A brush takes priority over containerColor. With neither set, the fill is
                    // transparent, and only the border (if any) outlines the pill.
                    brush != null -> m.background(brush = brush, shape = shape)
                    else -> m.background(
                        color = containerColor ?: Color.Transparent,
                        shape = shape,
                    )
                }
            }
            .border(0.7.dp, borderColor, shape)
            .debouncedClickableNoIndication(onClick = onClick)
            .padding(
                horizontal = horizontalPadding,
                vertical = verticalPadding,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The optional 16dp icon takes the same colour as the label and sits 6dp before it.
            if (iconRes != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = contentColor,
                )
            }
            // Labels are kept to a single unwrapped line and cut with an ellipsis, so a long label
            // cannot make the pill taller.
            Text(
                text = text,
                color = contentColor,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}

/**
 * Shared outer shell (Surface + AnimatedVisibility + max-height cap) used
 * by the dialog surfaces. The scrim and dismiss handling are owned by
 * [Dialog]; this card just provides the rounded container with the open
 * scale + fade animation.
 */
@Composable
private fun XfdmDialogCard(
    maxWidth: Dp,
    modifier: Modifier,
    content: @Composable (maxHeight: Dp) -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    val spacing = SpacingTokens
    // The entrance state is remembered here, so it lives as long as the card stays composed;
    // hiding the parent dialog disposes it.
    val enterState = rememberDialogEnterState()

    val maxHeight = rememberDialogMaxHeight()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.edge),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedVisibility(
            visibleState = enterState,
            enter = fadeIn(animationSpec = tween(350)) +
                scaleIn(
                    animationSpec = tween(
                        durationMillis = 350,
                        easing = MotionTokens.ClickEaseOut,
                    ),
                    initialScale = 0.9f,
                ),
        ) {
            // The Surface applies the caller's modifier, caps width at maxWidth and height at
            // maxHeight, and draws the large shape with a 12dp shadow and a 0.7dp stroke border.
            Surface(
                modifier = modifier
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .testTag("xfdm-dialog"),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
                shadowElevation = 12.dp,
                border = BorderStroke(0.7.dp, extendedColors.stroke),
            ) {
                content(maxHeight)
            }
        }
    }
}

/**
 * Card shell without any built-in title or buttons. It has no visible flag, so the caller shows or
 * hides it by including or omitting it from composition. The content column gets the height cap
 * but no padding or scrolling of its own.
 */
@Suppress("FunctionName")
@Composable
fun XfdmDialogFrame(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    dismissable: Boolean = true,
    maxWidth: Dp = 300.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val isPreview = LocalInspectionMode.current

    // Shared by the preview and window branches below, the same way animContent is in
    // XfdmCustomDialog.
    val dialogContent = @Composable {
        XfdmDialogCard(
            maxWidth = maxWidth,
            modifier = modifier,
        ) { maxHeight ->
            Column(
                modifier = Modifier.heightIn(max = maxHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }

    if (isPreview) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            dialogContent()
        }
    } else {
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = dismissable,
                dismissOnClickOutside = dismissable,
                usePlatformDefaultWidth = false,
            )
        ) {
            dialogContent()
        }
    }
}

/**
 * Bottom sheet wrapper around [ModalBottomSheet]. Inherits sheet drop-down,
 * scrim, insets, and back-dismiss from the Material sheet
 * implementation. Caller drives visibility via [visible] toggling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList")
@Composable
fun XfdmBottomSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    text: String? = null,
    confirmText: String? = null,
    onConfirm: (() -> Unit)? = null,
    skipPartiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    // The sheet state is created before the early return below, so it survives while the sheet is
    // hidden and is reused on the next show.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded)
    val density = androidx.compose.ui.platform.LocalDensity.current
    // getTop returns the top safe-drawing inset in pixels, which is the same unit the layout
    // constraints below use.
    val topInset = WindowInsets.safeDrawing.getTop(density)

    val isRendered = remember { androidx.compose.runtime.mutableStateOf(false) }

    // Keep the sheet composed until the hide animation has finished.
    LaunchedEffect(visible) {
        // When visible turns true, the flag is set first so ModalBottomSheet enters composition
        // and plays its own show animation.
        if (visible) {
            isRendered.value = true
        } else if (isRendered.value) {
            sheetState.hide()
            isRendered.value = false
        }
    }

    // Until the first show, and after each finished hide, nothing is composed, including the
    // sheet's content lambda.
    if (!isRendered.value) return

    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier.testTag("xfdm-bottom-sheet"),
        sheetState = sheetState,
        shape = MaterialTheme.shapes.large.copy(bottomEnd = androidx.compose.foundation.shape.ZeroCornerSize, bottomStart = androidx.compose.foundation.shape.ZeroCornerSize),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        dragHandle = { XfdmSheetDragHandle() },
        contentWindowInsets = { WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom) }
    ) {
        Column(
            modifier = Modifier
                // Keep the sheet content below the top safe-drawing inset.
                .layout { measurable, constraints ->
                    val newConstraints =
                        if (constraints.hasBoundedHeight) {
                            // The height bound is reduced by the top inset, and minHeight is set
                            // to 0 so the content can stay shorter. For example, a 2000px bound
                            // with a 96px inset becomes 1904px; an inset larger than the bound
                            // gives 0 rather than a negative size.
                            constraints.copy(minHeight = 0, maxHeight = maxOf(constraints.maxHeight - topInset, 0))
                        } else {
                            constraints
                        }
                    val placeable = measurable.measure(newConstraints)
                    // The layout reports the child's own measured size and places it at the
                    // origin, so the sheet grows only as tall as the reduced bound allows instead
                    // of clipping content taller than that.
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                }
                .padding(
                    start = SpacingTokens.edge,
                    end = SpacingTokens.edge,
                    bottom = SpacingTokens.edge
                ),
        ) {
            if (title != null) {
                Text(
                    text = title,
                    color = extendedColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (text != null) {
                Text(
                    text = text,
                    modifier = Modifier.padding(top = SpacingTokens.tight),
                    color = extendedColors.text3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // weight(1f, fill = false) lets the caller's content shrink when the sheet runs out of
            // height, keeping the title and confirm button visible. The content still needs its
            // own scrolling to show what doesn't fit. The top gap is tight when neither title nor
            // text is set, otherwise gap.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .padding(top = if (title == null && text == null) SpacingTokens.tight else SpacingTokens.gap),
            ) {
                content()
            }
            if (confirmText != null && onConfirm != null) {
                XfdmDialogButton(
                    text = confirmText,
                    onClick = onConfirm,
                    brush = Brush.linearGradient(extendedColors.brandGradient),
                    containerColor = null,
                    contentColor = extendedColors.textOnBrand,
                    borderColor = Color.Transparent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.stack),
                    horizontalPadding = SpacingTokens.edge,
                )
            }
        }
    }
}

/**
 * Single row inside an [XfdmBottomSheet]. Combines an optional icon
 * (20dp, `textSub`) with a `bodyMedium` label and an optional 1dp
 * `strokeSub` divider underneath.
 *
 * Tone affects the icon tint only — use [XfdmDialogTone.Danger] for
 * destructive rows; the label is always rendered in `textPrimary` so the row
 * reads as one unit.
 */
@Composable
fun XfdmSheetActionRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    tone: XfdmDialogTone = XfdmDialogTone.Neutral,
    divider: Boolean = true,
) {
    val extendedColors = AppTheme.extendedColors
    val spacing = SpacingTokens
    // The icon tint follows tone; the label colour below does not.
    val iconTint = when (tone) {
        XfdmDialogTone.Neutral -> extendedColors.textSub
        XfdmDialogTone.Danger -> extendedColors.danger
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .debouncedClickableNoIndication(onClick = onClick)
                .padding(horizontal = spacing.inset, vertical = spacing.compact),
            horizontalArrangement = Arrangement.spacedBy(spacing.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (iconRes != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconTint,
                )
            }
            Text(
                text = label,
                color = extendedColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        }
        // The divider is a sibling below the clickable row, so it sits outside the tappable area
        // and spans the full width without the row's horizontal padding.
        if (divider) {
            HorizontalDivider(
                thickness = 1.dp,
                color = extendedColors.strokeSub,
            )
        }
    }
}

/**
 * Decorative drag handle (36×4 rounded bar, `stroke` token) drawn above the
 * first row of a bottom sheet. Purely visual — drag/dismiss is handled by
 * [ModalBottomSheet] itself.
 */
@Composable
fun XfdmSheetDragHandle() {
    val extendedColors = AppTheme.extendedColors
    val spacing = SpacingTokens
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = spacing.gap, bottom = spacing.inset),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(AppShapes.pill)
                .background(extendedColors.stroke),
        )
    }
}

/**
 * Brand-gradient primary CTA, full row-friendly. Use for the dominant action
 * inside an `XfdmDialog` button row or a bottom-sheet footer.
 */
@Composable
fun XfdmPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
) {
    val extendedColors = AppTheme.extendedColors
    XfdmDialogButton(
        text = text,
        onClick = onClick,
        brush = Brush.linearGradient(extendedColors.brandGradient),
        containerColor = null,
        contentColor = extendedColors.textOnBrand,
        borderColor = Color.Transparent,
        modifier = modifier,
        iconRes = iconRes,
        horizontalPadding = SpacingTokens.edge,
    )
}

/**
 * Neutral secondary CTA — surfaceVariant fill with subtle stroke. Use for the
 * non-dominant action paired with [XfdmPrimaryButton].
 */
@Composable
fun XfdmSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Matches the styling of the secondary and row-dismiss buttons inside XfdmDialogActions, so
    // standalone and in-dialog secondary buttons look the same.
    val extendedColors = AppTheme.extendedColors
    XfdmDialogButton(
        text = text,
        onClick = onClick,
        brush = null,
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = extendedColors.textSub,
        borderColor = extendedColors.stroke,
        modifier = modifier,
        horizontalPadding = SpacingTokens.compact,
    )
}

/** Enter-transition state: already visible in previews, animated in otherwise. */
@Composable
private fun rememberDialogEnterState(): MutableTransitionState<Boolean> {
    // The initial value is the preview flag, and the target is always true. At runtime the state
    // goes from false to true, which AnimatedVisibility plays as the entrance; in a preview it
    // starts and ends at true, so nothing animates.
    val isPreview = LocalInspectionMode.current
    // Keyed on isPreview, so the state is only recreated if the inspection mode changes; otherwise
    // the entrance plays once for as long as the caller stays composed.
    return remember(isPreview) {
        MutableTransitionState(isPreview).apply {
            targetState = true
        }
    }
}

/** Dialog `heightIn(max = …)` cap, derived from the screen minus safe-drawing margins, never below [DialogWidth]. */
@Composable
private fun rememberDialogMaxHeight(): Dp {
    // The value is read from LocalConfiguration and the current insets on every call, so a
    // rotation or an inset change recomputes the cap on the next recomposition.
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    val safeDrawing = WindowInsets.safeDrawing.asPaddingValues()
    val topPad = safeDrawing.calculateTopPadding()
    val bottomPad = safeDrawing.calculateBottomPadding()
    // The cap is the screen height minus both safe-drawing paddings and an edge margin above and
    // below. For example, an 800dp screen with 24dp top and 48dp bottom insets gives 728dp minus
    // twice SpacingTokens.edge. A very short window that falls under the floor gets 240dp instead,
    // even though that may exceed the visible space.
    return (screenHeight - topPad - bottomPad - (SpacingTokens.edge * 2)).coerceAtLeast(DialogWidth)
}

/*
 * Renders the danmaku composer, where a user picks a color and a screen position, types a draft
 * and sends it. Every piece reads the same DanmakuComposerUiState from PlayUiState (color, mode,
 * draft, sending, block) and passes each change back through callbacks, keeping no draft state of
 * its own. PlayDanmakuComposerPanel shows the whole form inside a bottom sheet.
 * PlayDanmakuComposerDrawer shows either a split-pane column or, otherwise, a fading full-screen
 * overlay with a sliding bar, both built from the shared private rows. In every variant a non-null
 * block disables the controls and stacks DanmakuGateOverlay over them, and sending is allowed only
 * when unblocked, the draft is not blank and no send is in progress.
 */
package com.obnetor.xfdm.feature.play

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmSegmentedControl
import com.obnetor.xfdm.core.ui.component.XfdmSegmentedControlDefaults
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import dev.chrisbanes.haze.HazeState
import icons.AppIcons
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/** The danmaku positions the composer offers, with their labels, in the order the selector shows them. */
private val aspectLabels = listOf(DanmakuMode.Scroll to "滚动", DanmakuMode.Top to "顶部", DanmakuMode.Bottom to "底部")

/**
 * Bottom-sheet form of the composer, with its own inline swatches, position selector and input
 * pill instead of the shared private rows. The sheet's dismiss request goes to onDismiss, and
 * onOpenExam is passed only to the gate overlay.
 */
@Composable
fun PlayDanmakuComposerPanel(
    state: PlayUiState,
    onDismiss: () -> Unit,
    onColorSelected: (String) -> Unit,
    onModeSelected: (DanmakuMode) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit,
    onOpenExam: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val composer = state.danmakuComposer
    val colors = AppTheme.colors
    // Any block, whatever its content, counts as gated; the block value itself is read only by
    // DanmakuGateOverlay.
    val unblocked = composer.block == null
    // Send gate used by the button below. A draft of "  " with no block gives false because it is
    // blank, "hi" while sending gives false, and "hi" with no block and not sending gives true.
    val canSend =
        unblocked &&
            composer.draft.isNotBlank() &&
            !composer.sending
    XfdmBottomSheet(
        true,
        onDismissRequest = onDismiss,
        modifier = modifier,
    ) {
        val spacing = SpacingTokens
        // The Box lets the gate overlay, added after the Column, draw on top of the whole form
        // rather than beneath it.
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.m),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = spacing.s),
            ) {
                Text(
                    text = "颜色",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.text2,
                    fontWeight = FontWeight.SemiBold,
                )
                // Scrolls horizontally so every swatch from sectionLabels stays reachable when
                // they do not fit the width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                ) {
                    // The comparison ignores letter case, so a stored color "abc" still marks the
                    // swatch "ABC" as selected.
                    sectionLabels.forEach { swatch ->
                        val selected = composer.color.equals(swatch, ignoreCase = true)
                        Box(
                            modifier =
                                Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(colorFor(swatch))
                                    .border(
                                        width = if (selected) 2.dp else 1.dp,
                                        color = if (selected) MaterialTheme.colorScheme.primary else colors.stroke,
                                        shape = CircleShape,
                                    )
                                    .pointerInput(swatch, unblocked) {
                                        // The pointerInput keys restart this detector when the
                                        // swatch or the gate changes; without unblocked as a key,
                                        // the running detector would keep the value it started
                                        // with.
                                        detectTapGestures {
                                            // Checked again at tap time, so a tap while blocked
                                            // does nothing even though the swatch is still drawn.
                                            if (unblocked) onColorSelected(swatch)
                                        }
                                    },
                        )
                    }
                }
                Text(
                    text = "位置",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.text2,
                    fontWeight = FontWeight.SemiBold,
                )
                // indexOfFirst yields -1 for a mode missing from the list, and coerceAtLeast turns
                // that into 0, so the first entry is highlighted; Top gives 1. onSelected maps the
                // tapped index back through the same list, which keeps option order and modes in
                // step.
                XfdmSegmentedControl(
                    options = aspectLabels.map { it.second },
                    selectedIndex = aspectLabels.indexOfFirst { it.first == composer.mode }.coerceAtLeast(0),
                    onSelected = { onModeSelected(aspectLabels[it].first) },
                    enabled = unblocked,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .semantics {
                                // Gives the selector a spoken name, since its own labels are only
                                // the three option texts.
                                contentDescription = "弹幕位置"
                            },
                )

                // Input row
                Box(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Takes all width left after the send button, so the pill flexes while the
                        // button keeps its content width.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .border(1.dp, colors.stroke, CircleShape)
                                    .padding(start = spacing.s, end = spacing.xs),
                        ) {
                            // Color dot inside input
                            Box(
                                modifier =
                                    Modifier
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(colorFor(composer.color))
                                        .border(1.dp, colors.stroke, CircleShape),
                            )
                            Spacer(Modifier.width(spacing.xs))
                            // Disabled while a send is in progress as well as when blocked, so the
                            // draft cannot change under a pending send.
                            BasicTextField(
                                value = composer.draft,
                                onValueChange = onDraftChanged,
                                enabled = unblocked && !composer.sending,
                                singleLine = true,
                                textStyle = MaterialTheme.typography.bodyMedium.copy(color = colors.textPrimary),
                                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .height(44.dp),
                                decorationBox = { innerTextField ->
                                    Box(contentAlignment = Alignment.CenterStart) {
                                        // The placeholder shows only for an empty draft; a draft
                                        // of spaces hides it even though canSend stays false.
                                        if (composer.draft.isEmpty()) {
                                            Text(
                                                text = "发一条友善的弹幕~",
                                                style = MaterialTheme.typography.bodyMedium,
                                                color = colors.textPlaceholder,
                                                maxLines = 1,
                                                overflow = TextOverflow.Clip,
                                            )
                                        }
                                        // The real field is placed after the placeholder, so typed
                                        // text and cursor draw above it in the same Box.
                                        innerTextField()
                                    }
                                },
                            )
                            // Shows the draft length in UTF-16 units, for example "hello" reads
                            // "5/100"; the 100 is a fixed part of the label.
                            Text(
                                text = "${composer.draft.length}/100",
                                style = MaterialTheme.typography.labelSmall,
                                color = colors.text3,
                            )
                        }
                        Spacer(Modifier.width(spacing.xs))
                        // Tap handling is keyed on canSend, so the detector restarts with the new
                        // value whenever the gate flips, and the check inside drops taps while
                        // sending is not allowed.
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier =
                                Modifier
                                    .height(44.dp)
                                    .clip(CircleShape)
                                    .background(if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                                    .pointerInput(canSend) {
                                        detectTapGestures {
                                            if (canSend) onSend()
                                        }
                                    }
                                    .padding(horizontal = spacing.m),
                        ) {
                            // The label reads "发送中" for the whole of a send, during which canSend
                            // is false and the button is muted.
                            Text(
                                text = if (composer.sending) "发送中" else "发送",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                                color = if (canSend) MaterialTheme.colorScheme.onPrimary else colors.text3,
                            )
                        }
                    }
                }
            }
            // Drawn last in the outer Box, so it covers the form whenever a block is present.
            composer.block?.let {
                DanmakuGateOverlay(block = it, onOpenExam = onOpenExam)
            }
        }
    }
}

/**
 * Drawer form of the composer, branching on LocalSplit. When that is true it draws a plain column
 * with a header, driven only by visibleState.targetState, and returns. Otherwise it draws a
 * full-screen overlay whose scrim fades and whose bar slides, both animated from visibleState.
 * Both paths compute the same canSend rule as the panel and reuse ComposerBarInputRow.
 */
@Composable
fun PlayDanmakuComposerDrawer(
    visibleState: MutableTransitionState<Boolean>,
    state: PlayUiState,
    playerState: HazeState?,
    onDismiss: () -> Unit,
    onColorSelected: (String) -> Unit,
    onModeSelected: (DanmakuMode) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit,
    onOpenExam: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val split = LocalSplit.current
    val extended = AppTheme.colors
    // The palette is requested with the inverse of split, while the private rows below call
    // playerSettingsPalette with no argument.
    val palette = playerSettingsPalette(!split)
    // Applied to the bar with then after the clip, so whatever it draws is bounded by panelShape.
    val panelGlass = mediaGlassModifier(playerState)
    val panelShape: CornerBasedShape = MaterialTheme.shapes.large
    val composer = state.danmakuComposer
    val unblocked = composer.block == null
    val canSend =
        unblocked &&
            composer.draft.isNotBlank() &&
            !composer.sending
    if (split) {
        // Intercepts back only while the drawer is meant to be shown; once targetState is false, a
        // back press passes on to other handlers.
        BackHandler(enabled = visibleState.targetState, onBack = onDismiss)
        // Uses the target rather than the current state, so in this mode the drawer appears and
        // disappears at once with no transition.
        if (visibleState.targetState) {
            // Descendants here read LocalFullscreen as false, while the overlay branch below
            // provides true.
            CompositionLocalProvider(LocalFullscreen provides false) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier =
                        modifier
                            .fillMaxSize()
                            .clipToBounds()
                            .background(MaterialTheme.colorScheme.surface)
                            .testTag("split-play-panel"),
                ) {
                    // The header's close action calls onDismiss, the same callback the back
                    // handler uses.
                    DrawerHeader(
                        icon = AppIcons.send,
                        title = "发送弹幕",
                        actionDescription = "关闭弹幕输入",
                        onDismiss = onDismiss,
                    )
                    // Stacks the gate overlay over the options and the input, so a block covers
                    // both.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(SpacingTokens.m),
                            verticalArrangement = Arrangement.spacedBy(SpacingTokens.xs),
                        ) {
                            SplitComposerOptions(
                                color = composer.color,
                                mode = composer.mode,
                                enabled = unblocked,
                                onColorSelected = onColorSelected,
                                onModeSelected = onModeSelected,
                            )
                            // Receives the gate values computed above, so the split input follows
                            // the same send rule as the panel.
                            ComposerBarInputRow(
                                state = composer,
                                enabled = unblocked,
                                canSend = canSend,
                                onDraftChanged = onDraftChanged,
                                onSend = onSend,
                            )
                        }
                        composer.block?.let {
                            DanmakuGateOverlay(
                                block = it,
                                onOpenExam = onOpenExam,
                            )
                        }
                    }
                }
            }
        }
        // Ends here so the overlay branch is never composed in split mode.
        return
    }
    CompositionLocalProvider(LocalFullscreen provides true) {
        // Fades the whole overlay in over 220 ms and out over 150 ms. The bar's own slide in
        // animateEnterExit uses the same durations, so both finish together.
        AnimatedVisibility(
            visibleState = visibleState,
            enter =
                fadeIn(
                    animationSpec = tween(durationMillis = 220, easing = MotionTokens.Standard),
                ),
            exit =
                fadeOut(
                    animationSpec = tween(durationMillis = 150, easing = MotionTokens.Standard),
                ),
            modifier = modifier,
        ) {
            Box(
                contentAlignment = Alignment.TopStart,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .testTag("fullscreen-danmaku-composer-overlay"),
            ) {
                // Full-screen scrim at 18 percent alpha of mediaScrim; tapping anywhere outside
                // the bar dismisses the composer.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(extended.mediaScrim.copy(alpha = 0.18f))
                            .clickable(onClick = onDismiss),
                )
                // safeDrawingPadding keeps the bar clear of system bars and display cutouts.
                // Safe-drawing insets also include the IME, so the padding grows by the keyboard's
                // height when that height is reported.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .safeDrawingPadding()
                            .padding(SpacingTokens.m)
                            .animateEnterExit(
                                enter = composerBarEnterTransition(),
                                exit = composerBarExitTransition(),
                            ),
                ) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(panelShape)
                                .then(panelGlass)
                                .border(1.dp, palette.controlFaint, panelShape)
                                .pointerInput(Unit) {
                                    // An empty tap detector handles taps on the bar's blank areas,
                                    // so they are not passed through to the dismissing scrim
                                    // underneath.
                                    detectTapGestures {}
                                }
                                .testTag("fullscreen-danmaku-composer-bar"),
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(SpacingTokens.xs),
                            modifier = Modifier.fillMaxWidth().padding(
                                horizontal = SpacingTokens.m,
                                vertical = SpacingTokens.s,
                            ),
                        ) {
                            // Unlike the split path, this options row carries its own close button
                            // wired to onDismiss.
                            ComposerBarOptionsRow(
                                color = composer.color,
                                mode = composer.mode,
                                enabled = unblocked,
                                onColorSelected = onColorSelected,
                                onModeSelected = onModeSelected,
                                onDismiss = onDismiss,
                            )
                            ComposerBarInputRow(
                                state = composer,
                                enabled = unblocked,
                                canSend = canSend,
                                onDraftChanged = onDraftChanged,
                                onSend = onSend,
                            )
                        }
                        // Placed inside the bar's Box rather than the full-screen one, so in this
                        // mode the gate sits over the bar, not the scrim.
                        composer.block?.let {
                            DanmakuGateOverlay(
                                block = it,
                                onOpenExam = onOpenExam,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacked color and position controls used only by the split drawer: a labeled, scrollable swatch
 * row above a full-width position selector tinted from the player palette.
 */
@Composable
private fun SplitComposerOptions(
    color: String,
    mode: DanmakuMode,
    enabled: Boolean,
    onColorSelected: (String) -> Unit,
    onModeSelected: (DanmakuMode) -> Unit,
) {
    val palette = playerSettingsPalette()
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.xs),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = "颜色",
            style = MaterialTheme.typography.labelSmall,
            color = palette.textMuted,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .testTag("split-composer-colors"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each swatch gets its own click lambda that reports its value, and enabled turns
            // clicks off while the composer is blocked.
            sectionLabels.forEach { swatch ->
                ComposerColorSwatch(
                    color = swatch,
                    isSelected = color.equals(swatch, ignoreCase = true),
                    enabled = enabled,
                    onClick = { onColorSelected(swatch) },
                )
            }
        }
        Text(
            text = "位置",
            style = MaterialTheme.typography.labelSmall,
            color = palette.textMuted,
        )
        // Uses the same index lookup as the panel, so an unlisted mode falls back to index 0.
        XfdmSegmentedControl(
            options = aspectLabels.map { it.second },
            selectedIndex = aspectLabels.indexOfFirst { it.first == mode }.coerceAtLeast(0),
            onSelected = { onModeSelected(aspectLabels[it].first) },
            enabled = enabled,
            colors =
                com.obnetor.xfdm.core.ui.component.XfdmSegmentedControlDefaults.colors(
                    containerColor = palette.controlSubtle,
                    borderColor = palette.stroke,
                    unselectedContentColor = palette.textSecondary,
                ),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("split-composer-modes")
                    .semantics {
                        contentDescription = "弹幕位置"
                    },
        )
    }
}

/**
 * One-line options bar for the full-screen overlay. The swatches scroll within whatever width
 * remains, followed by a divider, a label, a 192 dp position selector and a close button.
 */
@Composable
private fun ComposerBarOptionsRow(
    color: String,
    mode: DanmakuMode,
    enabled: Boolean,
    onColorSelected: (String) -> Unit,
    onModeSelected: (DanmakuMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = playerSettingsPalette()
    Row(
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.s),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // weight(1f) lets the swatch strip shrink to the space the fixed-width items leave, and
        // the horizontal scroll keeps the rest reachable.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
        ) {
            sectionLabels.forEach { swatch ->
                ComposerColorSwatch(
                    color = swatch,
                    isSelected = color.equals(swatch, ignoreCase = true),
                    enabled = enabled,
                    onClick = { onColorSelected(swatch) },
                )
            }
        }
        // Divider between the swatches and the mode selector
        Box(
            modifier =
                Modifier
                    .width(1.dp)
                    .height(18.dp)
                    .background(palette.stroke),
        )
        Text(
            text = "位置",
            style = MaterialTheme.typography.labelSmall,
            color = palette.textMuted,
        )
        XfdmSegmentedControl(
            options = aspectLabels.map { it.second },
            selectedIndex = aspectLabels.indexOfFirst { it.first == mode }.coerceAtLeast(0),
            onSelected = { onModeSelected(aspectLabels[it].first) },
            enabled = enabled,
            colors =
                XfdmSegmentedControlDefaults.colors(
                    containerColor = palette.controlSubtle,
                    borderColor = palette.stroke,
                    unselectedContentColor = palette.textSecondary,
                ),
            modifier =
                Modifier
                    .width(192.dp)
                    .semantics {
                        contentDescription = "弹幕位置"
                    },
        )
        // The 48 dp clickable circle is the touch area, and the 32 dp circle inside is what the
        // user sees.
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onDismiss),
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(palette.controlSubtle),
            ) {
                Icon(
                    painter = painterResource(AppIcons.close),
                    contentDescription = "关闭弹幕输入",
                    modifier = Modifier.size(14.dp),
                    tint = palette.textSecondary,
                )
            }
        }
    }
}

/**
 * Draws one color choice as three nested circles: a 44 dp touch area, a 30 dp ring and a 22 dp
 * fill painted with colorFor(color). The ring is always 2 dp wide and only turns transparent when
 * unselected, so selecting a swatch never shifts the layout. Semantics expose the selected state
 * and a spoken label built from the color value.
 */
@Composable
private fun ComposerColorSwatch(
    color: String,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = playerSettingsPalette()
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled, onClick = onClick)
                .semantics {
                    selected = isSelected
                    contentDescription = "弹幕颜色 $color"
                },
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .border(
                        2.dp,
                        if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                        CircleShape,
                    ),
        ) {
            Box(
                modifier =
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(colorFor(color))
                        .border(1.dp, palette.stroke, CircleShape),
            )
        }
    }
}

/**
 * Input pill and send button shared by both drawer paths. It requests focus and shows the soft
 * keyboard whenever the row becomes enabled, and hides the keyboard when the row leaves
 * composition. Sending is offered from both the button and the keyboard's send action, under the
 * same canSend gate.
 */
@Composable
private fun ComposerBarInputRow(
    state: DanmakuComposerUiState,
    enabled: Boolean,
    canSend: Boolean,
    onDraftChanged: (String) -> Unit,
    onSend: () -> Unit,
) {
    val palette = playerSettingsPalette()
    val colors = AppTheme.colors
    // Remembered so the same requester stays attached to the text field across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Runs on first composition and again whenever enabled changes, but acts only when it is true;
    // for example, when a block clears, the field regains focus and the keyboard reopens.
    LaunchedEffect(enabled) {
        if (enabled) {
            // runCatching keeps a failed focus request, such as one made before the requester is
            // attached, from throwing out of the effect.
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        }
    }
    // Keyed on Unit so it is set up once; its dispose hides the keyboard when the row leaves
    // composition, for example when the drawer closes.
    DisposableEffect(Unit) {
        onDispose { keyboard?.hide() }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xs),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(CircleShape)
                    .background(palette.controlSubtle)
                    .border(1.dp, palette.stroke, CircleShape)
                    .padding(horizontal = SpacingTokens.m),
        ) {
            Box(
                modifier =
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(colorFor(state.color))
                        .border(1.dp, palette.stroke, CircleShape),
            )
            Spacer(Modifier.width(SpacingTokens.xs))
            // As in the panel, typing stops while a send is pending as well as while blocked. The
            // keyboard's send key runs onSend only when canSend is true, so pressing it on a blank
            // draft does nothing.
            BasicTextField(
                value = state.draft,
                onValueChange = onDraftChanged,
                modifier =
                    Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .testTag("fullscreen-danmaku-composer-input"),
                enabled = enabled && !state.sending,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = palette.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (state.draft.isEmpty()) {
                            Text(
                                text = "发一条友善的弹幕~",
                                style = MaterialTheme.typography.bodyMedium,
                                color = palette.textMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Clip,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            Spacer(Modifier.width(SpacingTokens.xs))
            // Same length readout as the panel, counted in UTF-16 units.
            Text(
                text = "${state.draft.length}/100",
                style = MaterialTheme.typography.labelSmall,
                color = palette.textMuted,
            )
        }
        // The whole pill is the button. It shows the accent gradient and accepts clicks only when
        // canSend is true; otherwise it has a faint fill and ignores clicks.
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xxs),
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .height(44.dp)
                    .clip(CircleShape)
                    .then(
                        if (canSend) {
                            Modifier.background(Brush.horizontalGradient(colors.accentGradient))
                        } else {
                            Modifier.background(palette.controlFaint)
                        },
                    )
                    .clickable(enabled = canSend, onClick = onSend)
                    .padding(horizontal = SpacingTokens.l),
        ) {
            Icon(
                painter = painterResource(AppIcons.send),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (canSend) colors.onAccent else palette.textFaint,
            )
            // The label switches to "发送中" while a send is in progress.
            Text(
                text = if (state.sending) "发送中" else "发送",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (canSend) colors.onAccent else palette.textFaint,
            )
        }
    }
}

/**
 * Slides the bar up from a third of its own height below its resting place, so a 120 px bar starts
 * 40 px lower, over the same 220 ms as the overlay fade.
 */
private fun composerBarEnterTransition(): EnterTransition =
    slideInVertically(
        animationSpec = tween(durationMillis = 220, easing = MotionTokens.Standard),
        initialOffsetY = { it / 3 },
    )

/**
 * Slides the bar down by a fifth of its height while leaving, 24 px for a 120 px bar, matching the
 * 150 ms fade-out.
 */
private fun composerBarExitTransition(): ExitTransition =
    slideOutVertically(
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.Standard),
        targetOffsetY = { it / 5 },
    )

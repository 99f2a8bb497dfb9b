/*
 * Draws a pill-shaped bottom tab bar with a sliding thumb that the user can tap or drag to pick a
 * tab, and reports the pick through a callback. The main composable stacks layers in one box: an
 * optional copy of the tab row used as backdrop content, the bar surface, the interactive tab row,
 * the thumb with an overlay copy of the tab under it, and a full-size gesture layer on top. A
 * scrub object holds thumb position, press progress and velocity. The gesture handler drives it
 * with press, follow, settle and release, and rendering reads it back. The selected tab stays
 * owned by the caller through activeTab.
 */
package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastCoerceIn
import androidx.compose.ui.util.lerp
import app.liquid.LayerBackdrop
import app.liquid.liquidActiveThumb
import app.liquid.liquidBarColor
import app.liquid.liquidContent
import app.liquid.liquidGlass
import app.liquid.liquidThumbColor
import app.liquid.liquidThumbEffect
import app.liquid.rememberLiquidBackdrop
import theme.AppTheme
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lays out one slot per XfdmTab entry in ordinal order, with activeTab's ordinal as the thumb's
 * rest position. onTabSelected is called only when a finished gesture lands on a tab other than
 * activeTab. With a null backdrop, the liquid layers are skipped and the plain surface colour is
 * used.
 */
@Composable
fun XfdmLiquidBottomTabs(
    activeTab: XfdmTab,
    onTabSelected: (XfdmTab) -> Unit,
    modifier: Modifier = Modifier,
    profileLabel: String? = null,
    backdrop: LayerBackdrop? = null,
) {
    // Enum entries are listed in ordinal order, so an ordinal can index this list directly.
    val tabs = XfdmTab.entries
    val surfaceColor = MaterialTheme.colorScheme.surface
    val isDarkTheme = AppTheme.isDarkTheme()
    val hasBackdrop = backdrop != null
    val liquidBackdrop = rememberLiquidBackdrop(hasBackdrop)
    val containerColor = if (isDarkTheme) Color(0xFF2C2C2C) else Color(0xFFF3F3F3)
    // barColor is only read on the backdrop path below.
    val barColor = if (hasBackdrop) liquidBarColor(isDarkTheme, surfaceColor) else surfaceColor
    val thumbColor = liquidThumbColor(isDarkTheme)
    val selectedContentColor = MaterialTheme.colorScheme.primary
    // Scrub positions are in tab units, so 1.5 means halfway between the second and third slot.
    val scrub = rememberLiquidTabScrub(
        tabCount = tabs.size,
        initialPosition = activeTab.ordinal.toFloat(),
    )
    val pressProgress = scrub.pressedValue
    val scrubIndex = scrub.offsetValue
    // While the press is above 0.01, the rounded scrub position picks which tab the thumb overlay
    // shows and which row item is hidden. For example, 2.6 gives 3, clamped to the last index.
    // Otherwise the active tab is used.
    val dragIndex = if (pressProgress > 0.01f) {
        scrubIndex.roundToInt().coerceIn(0, tabs.lastIndex)
    } else {
        activeTab.ordinal
    }
    // The pointerInput coroutine below is not restarted when only the callback changes, so it
    // reads the latest lambda through this state.
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)
    // Handles activeTab changing without a gesture. If the thumb is not pressed and sits more than
    // 0.01 away from the new ordinal, it settles there. pressProgress and scrubIndex are the
    // values from the composition that launched the effect.
    LaunchedEffect(activeTab) {
        if (pressProgress == 0f && abs(scrubIndex - activeTab.ordinal) > 0.01f) {
            scrub.settle(activeTab.ordinal.toFloat())
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(TabBarHeight),
    ) {
        val density = LocalDensity.current
        val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
        val horizontalPadding = with(density) { TabPadding.toPx() }
        // Example: a 400 px width with 4.dp padding at density 2 leaves 400 - 16 = 384 px. With
        // four tabs, each slot is 96 px.
        val usableWidth = (constraints.maxWidth - horizontalPadding * 2).coerceAtLeast(0f)
        val tabWidthPx = usableWidth / tabs.size
        val tabWidth = with(density) { tabWidthPx.toDp() }
        // In right-to-left layouts the thumb is mirrored, so with four tabs scrub position 0 is
        // drawn in slot 3.
        val visualOffset = if (isLtr) scrubIndex else tabs.lastIndex - scrubIndex
        // Velocity-driven deformation of the thumb while it is pressed.
        val velocity = (if (isLtr) scrub.offsetVelocity else -scrub.offsetVelocity) * pressProgress
        // Example: a velocity of 2 becomes 0.2, giving a stretch of 0.15 and a rotation of 0.05.
        // Multiplying by pressProgress removes all deformation when nothing is pressed.
        val velocityOfTen = velocity / 10f
        val stretch = (velocityOfTen * 0.75f).fastCoerceIn(-0.2f, 0.2f)
        val rotation = (velocityOfTen * 0.25f).fastCoerceIn(-0.2f, 0.2f)
        // With stretch 0.15, scaleX is stretchValue / 0.85, about 1.18 times. scaleY is multiplied
        // by 0.95 for a rotation of 0.05. The ±0.2 clamps keep both divisor and factor between 0.8
        // and 1.2, so neither reaches zero.
        val thumbScaleX = scrub.stretchValue / (1f - stretch)
        val thumbScaleY = scrub.tiltValue * (1f - rotation)
        // Items grow from 1.0 to 1.2 times as press progress goes from 0 to 1.
        val pressedXMultiplier = lerp(1f, 1.2f, pressProgress)

        // One transform is shared by the thumb background, the liquid thumb effects and the
        // overlay item, so they all deform identically.
        val thumbGraphicsLayer: GraphicsLayerScope.() -> Unit = {
            transformOrigin = TransformOrigin.Center
            scaleX = thumbScaleX
            scaleY = thumbScaleY
        }

        val activeTabForOverlay = tabs[dragIndex]

        // Backdrop content is a copy of the row, all in the primary colour with no-op clicks. Its
        // semantics are cleared, so accessibility sees only the interactive row below.
        if (hasBackdrop) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .liquidContent(liquidBackdrop)
                    .clip(CircleShape)
                    .clearAndSetSemantics {},
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(containerColor),
                )
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = TabPadding),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    tabs.forEach { tab ->
                        LiquidBottomTabItem(
                            tab = tab,
                            selected = false,
                            color = selectedContentColor,
                            profileLabel = profileLabel,
                            onClick = {},
                            pressValue = pressedXMultiplier,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        // Bar surface with a shadow and thin border on a circle shape: glass when a backdrop is
        // given, otherwise a plain surface fill.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = 18.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.12f),
                    spotColor = Color.Black.copy(alpha = 0.16f),
                )
                .then(
                    if (hasBackdrop) {
                        Modifier.liquidGlass(
                            backdrop = backdrop,
                            color = barColor,
                            isDark = isDarkTheme,
                            highlight = true,
                        )
                    } else {
                        Modifier
                            .background(surfaceColor, CircleShape)
                    },
                )
                .border(width = 0.8.dp, color = AppTheme.colors.border, shape = CircleShape)
                .testTag("xfdm-liquid-bottom-tabs"),
        )

        // This is the only row that carries real selection state and click actions. It stays under
        // the thumb and the gesture layer.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = TabPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { tab ->
                LiquidBottomTabItem(
                    tab = tab,
                    selected = tab == activeTab,
                    color = AppTheme.colors.tabItemColor,
                    profileLabel = profileLabel,
                    onClick = { currentOnTabSelected(tab) },
                    pressValue = pressedXMultiplier,
                    modifier = Modifier
                        .weight(1f)
                        .graphicsLayer {
                            // The item under the thumb is made transparent rather than removed. It
                            // keeps its layout slot and semantics while the overlay copy inside
                            // the thumb is what shows.
                            alpha = if (tab.ordinal == dragIndex) 0f else 1f
                        },
                )
            }
        }

        // The thumb is one slot wide and inset vertically by TabPadding. Its x is padding plus
        // position times slot width: 8 + 1.5 × 96 = 152 px in the example above. Without a
        // backdrop, this box applies the shared transform and fill itself.
        Box(
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = (horizontalPadding + visualOffset * tabWidthPx).roundToInt(),
                        y = 0,
                    )
                }
                .width(tabWidth)
                .fillMaxHeight()
                .padding(vertical = TabPadding)
                .then(
                    if (hasBackdrop) Modifier else Modifier
                        .graphicsLayer(thumbGraphicsLayer)
                        .background(thumbColor, CircleShape),
                )
                .testTag("xfdm-liquid-bottom-tabs-thumb"),
            contentAlignment = Alignment.Center,
        ) {
            // With a backdrop, the thumb's look comes from these liquid layers, which are given
            // the shared transform instead of this box applying it.
            if (hasBackdrop) {
                // The resting glass fades out as the press rises, at alpha 1 - pressProgress.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = 1f - pressProgress }
                        .liquidThumbEffect(
                            backdrop = backdrop,
                            color = thumbColor,
                            isDark = isDarkTheme,
                            visualTransform = thumbGraphicsLayer,
                        ),
                )
                // The pressed-state layer is composed only while the press is above the same 0.01
                // threshold used for dragIndex.
                if (pressProgress > 0.01f) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .liquidActiveThumb(
                                backdrop = liquidBackdrop ?: backdrop,
                                color = thumbColor,
                                isDark = isDarkTheme,
                                pressedProgress = pressProgress,
                                visualTransform = thumbGraphicsLayer,
                            ),
                    )
                }
            }

            // Overlay copy of the tab under the thumb, deformed together with the thumb. It is
            // marked selected only when it is the active tab. Its semantics are cleared and its
            // click is empty, so the row item beneath stays the accessible one. With a backdrop it
            // fades out while pressed.
            LiquidBottomTabItem(
                tab = activeTabForOverlay,
                selected = activeTabForOverlay == activeTab,
                color = selectedContentColor,
                profileLabel = profileLabel,
                onClick = {},
                pressValue = pressedXMultiplier,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        transformOrigin = TransformOrigin.Center
                        scaleX = thumbScaleX
                        scaleY = thumbScaleY
                        alpha = if (hasBackdrop) 1f - pressProgress else 1f
                    }
                    .clearAndSetSemantics {},
            )
        }

        // Topmost layer, padded like the row so pointer x lines up with the slots. The keys
        // restart the handler when the tab count, slot width, direction or activeTab change, so
        // the activeTab it compares and settles to is current.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = TabPadding)
                .testTag("xfdm-liquid-bottom-tabs-gesture")
                .pointerInput(tabs.size, tabWidthPx, isLtr, activeTab) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Maps a touch x to a fractional slot, centred on the slot. With x = 150
                        // and 96 px slots: 150 / 96 - 0.5 ≈ 1.06. The result is clamped to the
                        // valid range and mirrored in RTL. A single tab or zero width gives 0
                        // instead of dividing by zero.
                        fun tabIndexAt(x: Float): Float =
                            if (tabs.size <= 1 || tabWidthPx <= 0f) {
                                0f
                            } else {
                                val logicalIndex = (x / tabWidthPx - 0.5f)
                                    .coerceIn(0f, (tabs.size - 1).toFloat())
                                if (isLtr) logicalIndex else tabs.lastIndex - logicalIndex
                            }

                        // currentIndex then builds up drag deltas rather than re-reading absolute
                        // x. For example, moving 48 px right on 96 px slots adds 0.5.
                        val startIndex = tabIndexAt(down.position.x)
                        var currentIndex = startIndex
                        var dragged = false

                        // Press happens before the try, so the release in finally runs on every
                        // exit, including cancellation.
                        scrub.press()
                        try {
                            val completed = drag(down.id) { change ->
                                val logicalDeltaX = change.positionChange().x / tabWidthPx
                                if (logicalDeltaX != 0f) {
                                    dragged = true
                                }
                                // In RTL, moving right lowers the logical index.
                                val proposedIndex = currentIndex + if (isLtr) logicalDeltaX else -logicalDeltaX
                                currentIndex = proposedIndex
                                    .coerceAtLeast(0f)
                                    .coerceAtMost(tabs.lastIndex.toFloat())
                                // Consuming each change keeps other pointer handlers from acting
                                // on the same movement.
                                change.consume()
                                scrub.follow(currentIndex)
                            }
                            // drag returns true when the pointer is lifted and false when the
                            // gesture is cancelled.
                            if (completed) {
                                // A plain tap selects the tab under the initial touch point.
                                val targetIndex = if (dragged) {
                                    // For example, a drag ending at 2.4 picks slot 2. A tap at
                                    // 1.06 picks slot 1.
                                    currentIndex.roundToInt().coerceIn(0, tabs.lastIndex)
                                } else {
                                    startIndex.roundToInt().coerceIn(0, tabs.lastIndex)
                                }
                                val target = tabs[targetIndex]
                                // The callback fires only for a different tab, but the thumb
                                // settles to the target slot either way.
                                if (target != activeTab) {
                                    currentOnTabSelected(target)
                                }
                                scrub.settle(targetIndex.toFloat())
                            } else {
                                // A cancelled gesture sends the thumb back to the active tab
                                // without selecting anything.
                                scrub.settle(activeTab.ordinal.toFloat())
                            }
                        } finally {
                            scrub.release()
                        }
                    }
                },
        )
    }
}

/**
 * One tab cell with no clickable modifier: touches reach it only through the gesture layer. The
 * click is exposed solely as a semantics action, and descendants are merged into a single Tab node
 * that carries the selected flag.
 */
@Composable
private fun LiquidBottomTabItem(
    tab: XfdmTab,
    selected: Boolean,
    color: Color,
    profileLabel: String?,
    onClick: () -> Unit,
    pressValue: Float,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .sizeIn(minWidth = 48.dp, minHeight = 40.dp)
            .graphicsLayer {
                // Uniform scale from the caller's press multiplier; 1.0 when idle.
                scaleX = pressValue
                scaleY = pressValue
            }
            .semantics(mergeDescendants = true) {
                role = Role.Tab
                this.selected = selected
                // Returning true reports the accessibility action as handled after calling
                // onClick.
                onClick(label = "切换到${tab.label}") {
                    onClick()
                    true
                }
            }
            .padding(vertical = TabPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The profile tab shows the avatar, with profileLabel passed as its URL, only when that
        // label is non-blank. Otherwise it shows the tab icon, which has no description because
        // the merged text label names the tab.
        if (tab == XfdmTab.Profile && !profileLabel.isNullOrBlank()) {
            XfdmProfileNavigationAvatar(
                avatarUrl = profileLabel,
                borderColor = color,
            )
        } else {
            Icon(
                painter = painterResource(tab.icon),
                contentDescription = null,
                modifier = Modifier.sizeIn(minWidth = 22.dp, minHeight = 22.dp),
                tint = color,
            )
        }
        // Labels stay on one unwrapped line, and overflow is visible, so long text draws past the
        // cell instead of being cut.
        Text(
            text = tab.label,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Visible,
            softWrap = false,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Fixed height of the whole bar, including the thumb's vertical inset.
 */
private val TabBarHeight = 56.dp

/**
 * Shared by the row and gesture-layer horizontal padding, the thumb inset and the item padding.
 * Changing it moves slots and hit areas together.
 */
private val TabPadding = 4.dp

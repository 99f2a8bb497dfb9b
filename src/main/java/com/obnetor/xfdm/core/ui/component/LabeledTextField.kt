/*
 * Provides two themed Compose input controls: a text field built on BasicTextField and a generic
 * select field that opens a DropdownMenu. Both are controlled: the caller owns `value`, `selected`
 * and `expanded` and only hears about changes through callbacks, so nothing changes on screen
 * until the caller writes the new value back. Both draw an outer Box whose background is an
 * animated ring color with 4dp padding, and inside it a Row with a surface background and an
 * animated 1.5dp border, so the ring shows as a halo around the border. The text field shows at
 * most one trailing element, picked by priority. The select field measures its anchor so the menu
 * can match its width.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.res.painterResource
import icons.IconResources
import theme.AppShapes
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Stacks an optional header row, the ring-and-border input box and optional supporting text in a
 * Column spaced by SpacingTokens.gap(). When `singleLine` is true, minLines and maxLines are both
 * forced to 1 and the box is a fixed 58dp tall. Otherwise the caller's minLines and maxLines pass
 * through and the box wraps its content.
 */
@Composable
fun XfdmTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    trailingLabel: String? = null,
    supportingText: String? = null,
    isError: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    singleLine: Boolean = true,
    clearable: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Set only from the inner BasicTextField's onFocusChanged, and used only to choose colors.
    var focused by remember { mutableStateOf(false) }
    // Input is disabled while loading even when `enabled` is true. For example, enabled=true with
    // loading=true gives active=false, so the field is disabled and the clear button cannot
    // appear.
    val active = enabled && !loading
    // Priority is error, then focused, then outline, so an errored field keeps the error border
    // even while focused. The color change animates over 150 ms.
    val borderColor by animateColorAsState(
        targetValue = when {
            isError -> AppTheme.error()
            focused -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.outline
        },
        animationSpec = tween(150),
        label = "xfdmTextFieldBorder",
    )
    // Uses the same priority as the border. Error shows the error color at 14% alpha and focus
    // shows primaryContainer. Otherwise the ring is transparent, so the 4dp padding around the
    // inner row stays invisible.
    val ringColor by animateColorAsState(
        targetValue = when {
            isError -> AppTheme.error().copy(alpha = 0.14f)
            focused -> AppTheme.primaryContainer()
            else -> Color.Transparent
        },
        animationSpec = tween(150),
        label = "xfdmTextFieldRing",
    )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
    ) {
        // The header row is emitted only when at least one label is present, so a field with
        // neither gets no extra Column gap above the box.
        if (label != null || trailingLabel != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (label != null) {
                    Text(
                        text = label,
                        color = AppTheme.labelColor(),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                if (trailingLabel != null) {
                    Text(
                        text = trailingLabel,
                        color = AppTheme.supportingColor(),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // In single-line mode the fixed 58dp height includes the 4dp ring padding on each side,
        // which leaves the inner row 50dp tall. In multi-line mode the height follows the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (singleLine) Modifier.height(58.dp) else Modifier)
                .clip(MaterialTheme.shapes.large)
                .background(ringColor)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Single-line fills the fixed box. Multi-line fills only the width and adds vertical
            // padding instead. The background is keyed on `enabled`, not `active`, so a loading
            // field keeps the normal surface color.
            Row(
                modifier = Modifier
                    .then(if (singleLine) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                    .clip(MaterialTheme.shapes.large)
                    .background(
                        if (enabled) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant,
                    )
                    .border(1.5.dp, borderColor, MaterialTheme.shapes.large)
                    .padding(
                        start = SpacingTokens.paddingSmall(),
                        end = SpacingTokens.paddingMedium(),
                    )
                    .then(if (singleLine) Modifier else Modifier.padding(vertical = SpacingTokens.paddingSmall())),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
            ) {
                // The leading icon is confined to a centered 20dp box, whatever size the caller's
                // content asks for.
                if (leadingIcon != null) {
                    Box(
                        modifier = Modifier.size(20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        leadingIcon()
                    }
                }

                // weight(1f) gives the text all the width left over after the leading icon and the
                // trailing slot. Focus changes here feed `focused`, which drives both animated
                // colors.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { focused = it.isFocused }
                        .then(
                            if (isError) {
                                // When in error, an error semantics property is set from
                                // supportingText, or from a fixed fallback string when that is
                                // null. Accessibility services then report the error even when no
                                // supporting text is shown.
                                Modifier.semantics {
                                    error(supportingText ?: "输入有误")
                                }
                            } else {
                                Modifier
                            },
                        ),
                    enabled = active,
                    readOnly = loading,
                    textStyle = MaterialTheme.typography.bodyLarge.merge(TextStyle(color = AppTheme.onSurface())),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = singleLine,
                    maxLines = if (singleLine) 1 else maxLines,
                    minLines = if (singleLine) 1 else minLines,
                    visualTransformation = visualTransformation,
                    interactionSource = remember { MutableInteractionSource() },
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Box(
                            contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
                        ) {
                            // The placeholder is drawn only while the value is empty and a
                            // placeholder was given, and it shares the Box with the input. In
                            // multi-line mode it may use at least 2 lines: minLines=1 allows 2,
                            // and minLines=4 allows 4.
                            if (value.isEmpty() && placeholder.isNotEmpty()) {
                                Text(
                                    text = placeholder,
                                    color = AppTheme.placeholder(),
                                    maxLines = if (singleLine) 1 else minLines.coerceAtLeast(2),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            // Called after the placeholder so the editable text and cursor draw on
                            // top of it, in the same alignment.
                            innerTextField()
                        }
                    },
                )

                // The first matching case wins: Loading, Error, Custom, Clear, None. With loading
                // and isError both true, only the spinner shows. Any non-null trailingIcon hides
                // the clear button entirely. Clear also needs `clearable`, a non-empty value and
                // an active field.
                val trailingSlot = when {
                    loading -> FieldTrailingSlot.Loading
                    isError -> FieldTrailingSlot.Error
                    trailingIcon != null -> FieldTrailingSlot.Custom
                    clearable && value.isNotEmpty() && active -> FieldTrailingSlot.Clear
                    else -> FieldTrailingSlot.None
                }
                // Crossfades over 150 ms whenever the chosen slot changes. Because the target
                // state is the slot itself, changes inside one slot, such as a new trailingIcon
                // lambda, swap with no animation.
                AnimatedContent(
                    targetState = trailingSlot,
                    transitionSpec = {
                        (
                            fadeIn(
                                animationSpec = tween(
                                    150,
                                    easing = MotionTokens.standardEasing(),
                                ),
                            ) togetherWith fadeOut(
                                animationSpec = tween(
                                    150,
                                    easing = MotionTokens.standardEasing(),
                                ),
                            )
                            )
                    },
                    label = "xfdm-field-trailing",
                ) { slot ->
                    when (slot) {
                        // Nothing is drawn, but the fade-out of the previous slot still runs.
                        FieldTrailingSlot.None -> Unit
                        // A 16dp spinner with a 2dp stroke, drawn on an outline-colored track.
                        FieldTrailingSlot.Loading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.dp,
                                trackColor = MaterialTheme.colorScheme.outline,
                            )
                        }

                        // The icon is decorative, with a null content description. The error is
                        // announced through the semantics set on the text field.
                        FieldTrailingSlot.Error -> {
                            Icon(
                                painter = painterResource(IconResources.errorIcon()),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = AppTheme.error(),
                            )
                        }

                        // requiredSize keeps the box at 48dp even under tighter constraints, and
                        // it fits inside the 50dp inner row.
                        FieldTrailingSlot.Custom -> {
                            Box(
                                modifier = Modifier.requiredSize(48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The safe call matters during the fade-out. The outgoing Custom
                                // content may still be composed after trailingIcon has become
                                // null.
                                trailingIcon?.invoke()
                            }
                        }

                        // A 48dp hit area wraps a 22dp circle holding a 14dp icon. Clicking sends
                        // an empty string through onValueChange, which clears the field only if
                        // the caller applies it.
                        FieldTrailingSlot.Clear -> {
                            Box(
                                modifier = Modifier
                                    .requiredSize(48.dp)
                                    .xfdmPressable(
                                        role = Role.Button,
                                        onClick = { onValueChange("") },
                                    )
                                    .semantics {
                                        // The spoken description is a fixed prefix followed by the
                                        // label, or by a fixed fallback word when there is no
                                        // label.
                                        contentDescription = "清除" + (label ?: "输入")
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(22.dp)
                                        .background(MaterialTheme.colorScheme.surfaceVariant, AppShapes.circle()),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Decorative icon: the surrounding Box already carries the
                                    // button role and its description.
                                    Icon(
                                        painter = painterResource(IconResources.clearIcon()),
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                        tint = AppTheme.outline(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Shown whenever it is given, not only on error. Only its color, error or outline, depends
        // on isError.
        if (supportingText != null) {
            Text(
                text = supportingText,
                color = if (isError) AppTheme.error() else AppTheme.outline(),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Clicking the anchor calls onExpandedChange(!expanded). Picking an item calls onSelected and then
 * onExpandedChange(false), and dismissing the menu calls onExpandedChange(false). There are no
 * error or loading states, and `enabled` only gates the click: the background stays surface either
 * way.
 */
@Composable
fun <T> XfdmSelectField(
    options: List<T>,
    selected: T?,
    onSelected: (T) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    optionLabel: (T) -> String,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "请选择",
    enabled: Boolean = true,
) {
    // Converts the anchor width, measured in pixels, to dp for the menu.
    val density = LocalDensity.current
    // Measured width of the anchor in pixels, used to size the dropdown menu.
    var anchorWidth by remember { mutableIntStateOf(0) }
    // The chevron turns from 0 to 180 degrees over 220 ms with emphasized easing when the menu
    // opens, and turns back when it closes.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(
            220,
            easing = MotionTokens.emphasizedEasing(),
        ),
        label = "xfdmSelectArrow",
    )
    // Border and ring follow `expanded` rather than focus, so the field looks active for exactly
    // as long as the menu is open.
    val borderColor by animateColorAsState(
        targetValue = if (expanded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
        animationSpec = tween(150),
        label = "xfdmSelectBorder",
    )
    val ringColor by animateColorAsState(
        targetValue = if (expanded) AppTheme.primaryContainer() else Color.Transparent,
        animationSpec = tween(150),
        label = "xfdmSelectRing",
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
    ) {
        if (label != null) {
            Text(
                text = label,
                color = AppTheme.labelColor(),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // onGloballyPositioned sits before clip and padding, so it records the full outer width,
        // ring padding included, and the menu matches the whole field.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .onGloballyPositioned { anchorWidth = it.size.width }
                .clip(MaterialTheme.shapes.large)
                .background(ringColor)
                .padding(4.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(MaterialTheme.shapes.large)
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.5.dp, borderColor, MaterialTheme.shapes.large)
                    .semantics {
                        // Reports the same text that is visible: the selected option's label, or
                        // the placeholder when nothing is selected.
                        stateDescription = selected?.let(optionLabel) ?: placeholder
                    }
                    .xfdmPressable(
                        enabled = enabled,
                        onClick = { onExpandedChange(!expanded) },
                        role = Role.DropdownList,
                    )
                    .padding(horizontal = SpacingTokens.paddingSmall()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
            ) {
                // weight(1f) pushes the chevron to the end of the row. Long labels are held to one
                // line, and the placeholder color marks the empty state.
                Text(
                    text = selected?.let(optionLabel) ?: placeholder,
                    modifier = Modifier.weight(1f),
                    color = if (selected == null) AppTheme.placeholder() else AppTheme.onSurface(),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Icon(
                    painter = painterResource(IconResources.chevronDownIcon()),
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .graphicsLayer { rotationZ = arrowRotation },
                    tint = AppTheme.outline(),
                )
            }
            // Declared inside the anchor Box so the menu anchors to it. On the first frame
            // anchorWidth is 0, so the menu uses a 240dp minimum width. After measurement it uses
            // the exact anchor width and is offset down by one gap.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { onExpandedChange(false) },
                modifier = Modifier
                    .then(
                        if (anchorWidth > 0) Modifier.width(with(density) { anchorWidth.toDp() })
                        else Modifier.widthIn(min = 240.dp),
                    )
                    .background(MaterialTheme.colorScheme.surface),
                offset = DpOffset(0.dp, SpacingTokens.gap()),
                properties = PopupProperties(focusable = true),
            ) {
                // An empty options list opens an empty menu.
                options.forEach { option ->
                    val isSelected = option == selected
                    // The selected item gets primary semibold text, a primaryContainer background
                    // and the shared trailing icon, and all other items get no icon. The padding
                    // comes before clip and background, so the highlight is inset from the menu
                    // edges by paddingMedium.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = optionLabel(option),
                                color = if (isSelected) MaterialTheme.colorScheme.primary else AppTheme.onSurface(),
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        },
                        onClick = {
                            onSelected(option)
                            onExpandedChange(false)
                        },
                        trailingIcon = if (isSelected) InputControlSingletons.iconLambda else null,
                        modifier = Modifier
                            .padding(horizontal = SpacingTokens.paddingMedium())
                            .clip(MaterialTheme.shapes.medium)
                            .background(if (isSelected) AppTheme.primaryContainer() else Color.Transparent),
                    )
                }
            }
        }
    }
}

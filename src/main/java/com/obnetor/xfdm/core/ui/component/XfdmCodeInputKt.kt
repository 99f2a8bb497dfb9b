/*
 * Renders a one-time-code entry as an invisible text field whose decoration draws a row of
 * equal-width cells, one per allowed digit. The caller owns the code string: each edit is reduced
 * to digits, cut to the length limit and passed out through onValueChange, and the caller passes
 * it back as value. Each cell reads its character by index from that value. A local focus flag,
 * together with enabled and the error flag, decides which cell shows the blinking caret.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import theme.AppTheme
import theme.SpacingTokens

/**
 * The field value is rebuilt on every recomposition with the selection at the end of the text, so
 * input always appends at the end. When "12-34 5678" is pasted with length 6, only "123456" is
 * passed to onValueChange.
 */
@Composable
fun XfdmCodeInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    length: Int = 6,
    enabled: Boolean = true,
    isError: Boolean = false,
    contentDescription: String = "验证码",
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // This is set by onFocusChanged and is read only when placing the caret.
    var focused by remember { mutableStateOf(false) }

    // The text colour and cursor brush are transparent, so the real field stays invisible and only
    // the cells are drawn.
    BasicTextField(
        value = TextFieldValue(text = value, selection = TextRange(value.length)),
        onValueChange = { currentValue: TextFieldValue ->
            onValueChange(currentValue.text.filter(Char::isDigit).take(length))
        },
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .semantics { this.contentDescription = contentDescription },
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.cellSpacing),
                verticalAlignment = Alignment.Top
            ) {
                // The caret sits at the next empty cell, capped at the last cell. With length 6
                // and value "12", the caret goes in cell 2. With "123456", the cap puts it in cell
                // 5, but that cell already holds a digit, so no caret shows. Characters beyond
                // length are not displayed.
                repeat(length) { index ->
                    CodeCell(
                        character = value.getOrNull(index),
                        showCaret = enabled && focused && !isError && index == value.length.coerceAtMost(length - 1),
                        isError = isError,
                        enabled = enabled,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    )
}

/**
 * Draws one cell. Both colours animate over 150 ms when the error or caret flags change.
 */
@Composable
fun CodeCell(
    character: Char?,
    showCaret: Boolean,
    isError: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val shape = MaterialTheme.shapes.medium

    // The error colour takes precedence over the caret highlight, and the outline colour is used
    // otherwise.
    val borderColor by animateColorAsState(
        targetValue = when {
            isError -> colors.error
            showCaret -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.outline
        },
        animationSpec = tween(150),
        label = "xfdmCodeCellBorder"
    )
    // Outer halo around the cell: tinted on error, highlighted while the caret sits here
    val ringColor by animateColorAsState(
        targetValue = when {
            // The error halo uses the error colour at 14% alpha, so it reads as a faint tint.
            isError -> colors.error.copy(alpha = 0.14f)
            showCaret -> colors.focusRing
            else -> Color.Transparent
        },
        animationSpec = tween(150),
        label = "xfdmCodeCellRing"
    )

    // The outer box paints the halo, and its 3 dp padding leaves that halo visible as a band
    // around the inner box.
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(shape)
            .background(ringColor)
            .padding(3.dp),
        contentAlignment = Alignment.Center
    ) {
        // A disabled cell switches to surfaceVariant as its background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape)
                .background(
                    if (enabled) MaterialTheme.colorScheme.surface
                    else MaterialTheme.colorScheme.surfaceVariant
                )
                .border(1.5.dp, borderColor, shape),
            contentAlignment = Alignment.Center
        ) {
            // A present character wins over the caret. A cell with neither shows only its border.
            when {
                character != null -> Text(
                    text = character.toString(),
                    color = colors.text.copy(alpha = if (enabled) 1f else 0.42f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // The caret is shown only when the cell is empty.
                showCaret -> CodeCaret()
            }
        }
    }
}

/**
 * The caret fades from fully visible to invisible over 530 ms and then reverses, so one blink
 * cycle takes 1060 ms.
 */
@Composable
fun CodeCaret() {
    val transition = rememberInfiniteTransition(label = "xfdmCodeCaret")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(530), RepeatMode.Reverse),
        label = "xfdmCodeCaretAlpha"
    )
    // The alpha is applied in graphicsLayer, which reads the animated value in the draw phase.
    Box(
        modifier = Modifier
            .size(2.dp, 24.dp)
            .graphicsLayer { this.alpha = alpha }
            .background(MaterialTheme.colorScheme.primary)
    )
}

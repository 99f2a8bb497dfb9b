package com.obnetor.xfdm.feature.exam

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import app.profile.ProfileExamQuestion
import theme.AppShapes
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Shows a result message with a success icon when isCorrect is true and an error icon otherwise.
 * The false case uses neutral surface colours rather than the error palette.
 */
@Composable
private fun InfoBanner(
    text: String,
    isCorrect: Boolean,
    subtitle: String? = null
) {
    val palette = AppTheme.extendedColors
    val bgColor = if (isCorrect) palette.brandSubtle else MaterialTheme.colorScheme.surfaceVariant
    val accentColor = if (isCorrect) MaterialTheme.colorScheme.primary else palette.text3
    val shape = MaterialTheme.shapes.medium
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bgColor)
            .border(0.7.dp, if (isCorrect) palette.strokeBrand else palette.stroke, shape)
            .padding(horizontal = SpacingTokens.inset(), vertical = SpacingTokens.inset()),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
        verticalAlignment = Alignment.Top
    ) {
        // The icon is decorative (null description), so screen readers rely on the text that
        // follows.
        Icon(
            painter = painterResource(if (isCorrect) AppIcons.successIcon() else AppIcons.errorIcon()),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accentColor
        )
        Column {
            // With no subtitle, only the body text is shown and the spacer is skipped.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = palette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(SpacingTokens.spacer()))
            }
            Text(
                text,
                color = palette.textSub,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws one selectable row per option. Selection is owned by the caller: a row only reflects
 * whether its id is in selected and reports taps through onSelect(questionId, optionId).
 */
@Composable
private fun JudgeOptions(
    question: ProfileExamQuestion,
    selected: Set<String>,
    onSelect: (String, String) -> Unit
) {
    val palette = AppTheme.extendedColors
    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.inset())) {
        question.options.forEach { option ->
            val isSelected = option.id in selected
            // Called inside the loop, so each option keeps its own animation state by position.
            // Fill and border share the same 150 ms tween so they change together.
            val containerColor by animateColorAsState(
                targetValue = if (isSelected) palette.brandSubtle else MaterialTheme.colorScheme.surface,
                animationSpec = tween(durationMillis = 150, easing = MotionTokens.standard()),
                label = "judge-container-color"
            )
            val borderColor by animateColorAsState(
                targetValue = if (isSelected) MaterialTheme.colorScheme.primary else palette.stroke,
                animationSpec = tween(durationMillis = 150, easing = MotionTokens.standard()),
                label = "judge-border-color"
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(containerColor)
                    .border(1.4.dp, borderColor, MaterialTheme.shapes.medium)
                    .debouncedClickable { onSelect(question.id, option.id) }
                    .padding(horizontal = SpacingTokens.inset(), vertical = SpacingTokens.inset()),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.inset()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fixed 34 dp circular badge showing the option id, filled with the brand gradient
                // when selected.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(AppShapes.circle())
                        .then(
                            if (isSelected) {
                                Modifier.background(Brush.linearGradient(palette.brandGradient))
                            } else {
                                Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        option.id,
                        color = if (isSelected) palette.textOnBrand else palette.text2,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    option.text,
                    modifier = Modifier.weight(1f),
                    color = palette.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

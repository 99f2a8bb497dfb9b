package com.obnetor.xfdm.feature.exam

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import theme.AppTheme
import theme.AppShapes2
import theme.MotionTokens
import theme.SpacingTokens
import icons.AppIcons

/**
 * One selectable answer row. selected drives the animated colors and swaps the label for a check
 * mark, and bordered picks the badge shape and outline.
 */
@Composable
fun OptionRow(
    label: String,
    description: String,
    selected: Boolean,
    bordered: Boolean,
    onClick: () -> Unit
) {
    val extendedColors = AppTheme.extendedColors
    // The container and border colors animate over the same 150 ms with the same easing, so the
    // fill and the outline change together.
    val containerColor by animateColorAsState(
        targetValue = if (selected) extendedColors.brandSubtle else MaterialTheme.colorScheme.surface,
        label = "option-container-color",
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing())
    )
    val borderColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else extendedColors.stroke,
        label = "option-border-color",
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing())
    )

    // The clip comes before the background and the clickable, so both the fill and the press
    // feedback stay inside the rounded shape. The padding comes after the clickable, so the padded
    // area also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(containerColor)
            .border(
                width = 1.4.dp,
                color = borderColor,
                shape = MaterialTheme.shapes.medium
            )
            .debouncedClickable(onClick = onClick)
            .padding(SpacingTokens.contentPadding()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.contentPadding())
    ) {
        // The badge's clip shape and its border shape both follow bordered. When bordered is
        // false, the border is 0 dp wide and transparent, so only the rounded fill shows.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(if (bordered) MaterialTheme.shapes.small else AppShapes2.rounded())
                .then(
                    // A selected option gets the brand gradient; otherwise a plain badge, outlined when bordered.
                    if (selected) {
                        Modifier.background(Brush.linearGradient(extendedColors.brandGradient))
                    } else {
                        Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .border(
                                width = if (bordered) 1.8.dp else 0.dp,
                                color = if (bordered) extendedColors.stroke else Color.Transparent,
                                shape = if (bordered) MaterialTheme.shapes.small else AppShapes2.rounded()
                            )
                    }
                ),
            contentAlignment = Alignment.Center,
            content = {
                if (selected) {
                    Icon(
                        painter = painterResource(AppIcons.checkIcon()),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = extendedColors.onMedia
                    )
                } else {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        color = extendedColors.text2,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )
        // weight(1f) gives the description all the width left after the 30 dp badge, so long text
        // wraps instead of pushing the badge.
        Text(
            modifier = Modifier.weight(1f),
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = extendedColors.textPrimary
        )
    }
}

@Composable
fun ResultContent(
    result: AttemptResult,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    // Only a Blocked result with code "in_cooldown" gets the entrance-exam title. The check at the
    // Blocked branch uses the same string, so change both together.
    val cooldownHeader = result is AttemptResult.Blocked && result.code == "in_cooldown"

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ExamTopBar(
            title = if (cooldownHeader) "入站考试" else "考试结果",
            null,
            onBack = null,
            trailing = {
                Icon(
                    painterResource(AppIcons.closeIcon()), "关闭",
                    Modifier.size(40.dp)
                        .clip(AppShapes2.rounded())
                        .debouncedClickable(onClick = onRetry)
                        .padding(SpacingTokens.iconPadding()),
                    tint = AppTheme.extendedColors.textPrimary
                )
            }
        )
        when (result) {
            is AttemptResult.Scored -> ScoredResult(result, onRetry, onBack)
            // The 30-second limit appears only in this message text. This screen takes TooFast as
            // already decided and shows it with failed set to false.
            AttemptResult.TooFast -> {
                ResultNotice(
                    failed = false,
                    title = "提交过快",
                    message = "本次作答用时不足 30 秒，已判定为无效作答并作废。请认真阅读题目后再提交。",
                    status = "本次提交已标记为失败并提交",
                    buttonText = "返回考试入口",
                    onButton = onRetry
                )
            }

            // The 10-minute limit appears only in this message text. Unlike TooFast, this notice
            // is shown with failed set to true.
            AttemptResult.TooSlow -> {
                ResultNotice(
                    failed = true,
                    title = "答题超时",
                    message = "本次作答已超过 10 分钟上限，作答自动结束并终结本次考试。请重新开始。",
                    status = "本次提交已终结",
                    buttonText = "重新开始",
                    onButton = onRetry
                )
            }

            is AttemptResult.Blocked -> {
                if (result.code == "in_cooldown") {
                    // A missing retryAfterSeconds is passed to CooldownResult as 0.
                    CooldownResult(result.retryAfterSeconds ?: 0, onClose, onRetry)
                } else {
                    // Other Blocked codes get their title and message from the code, with the
                    // retry delay passed along when present.
                    ResultNotice(
                        failed = true,
                        title = shortErrorTitle(result.code),
                        message = errorMessage(result.code, result.retryAfterSeconds),
                        status = null,
                        buttonText = "返回",
                        onButton = onRetry
                    )
                }
            }
            is AttemptResult.Locked -> LockedResult(result, onRetry)
        }
    }
}

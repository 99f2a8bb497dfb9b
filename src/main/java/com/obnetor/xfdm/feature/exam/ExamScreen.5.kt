package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import icons.AppIcons
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens

/**
 * The when has no else branch, so adding a ProfileExamPart value will not compile until it gets a
 * label here.
 */
private fun ProfileExamPart.getPartLabel(): String {
    return when (this) {
        ProfileExamPart.Etiquette -> "礼仪考试"
        ProfileExamPart.Comprehensive -> "综合考试"
    }
}

/**
 * Needs a ColumnScope receiver because the body uses weight(1f), so callers must invoke it inside
 * a Column.
 */
@Composable
private fun ColumnScope.CooldownResult(
    initialCountdown: Int,
    onStart: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on initialCountdown, so a new value from the caller throws away the local countdown
    // and starts again from that value.
    var countdown by remember(initialCountdown) { mutableIntStateOf(initialCountdown) }
    // Each value the effect reports is written into countdown, which recomposes the ring, the
    // label and the footer together.
    LaunchedEffectCountdown(initialCountdown) { countdown = it }
    // Using <= rather than == means a zero or negative initialCountdown shows the retake state at
    // once, with no ticking.
    val canStart = countdown <= 0

    // weight(1f) takes the height left over in the parent Column, which pushes FooterColumn down
    // to the bottom.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.spacingLg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(158.dp)
                .clip(AppShapes2.cardShape)
                .background(
                    if (canStart) {
                        AppTheme.extendedColors.brandSubtle
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = if (canStart) "可重考" else "冷却中",
                    color = if (canStart) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        AppTheme.extendedColors.text3
                    },
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Shows the same formatted value as the disabled footer button, so the two always
                // match.
                Text(
                    text = formatTime(countdown),
                    color = AppTheme.extendedColors.textPrimary,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (canStart) "现在可以开始" else "后可重考",
                    color = AppTheme.extendedColors.text3,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(SpacingTokens.spacingLg))
        Text(
            text = "考试未通过",
            color = AppTheme.extendedColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(SpacingTokens.spacingMd))
        Text(
            text = "请利用这段时间回顾社区规范，稍后再来挑战",
            color = AppTheme.extendedColors.text2,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
    FooterColumn {
        // Both branches read the same countdown, so the disabled button turns into the live start
        // button on the tick where canStart becomes true.
        if (canStart) {
            XfdmButton(
                text = "开始考试",
                onClick = onStart,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                buttonStyle = ButtonDefaults2.primary(),
            )
        } else {
            // Disabled while the cooldown is still running
            XfdmButton(
                "${formatTime(countdown)} 后可重考",
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                buttonStyle = ButtonDefaults2.primary(),
                enabled = false,
                icon = AppIcons.retryIcon(),
            )
        }
        XfdmButton(
            text = "返回",
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            size = XfdmButtonSize.Large,
            buttonStyle = ButtonDefaults2.neutral(),
        )
    }
}

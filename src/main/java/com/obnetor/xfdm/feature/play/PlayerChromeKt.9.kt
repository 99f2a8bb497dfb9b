package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import icons.AppIcons
import theme.AppTheme

internal fun readStateLong(
    state: MutableState<Long?>,
) = state.value

internal fun setStateValue(
    state: MutableState<Long?>,
    value: Long?,
) {
    state.value = value
}

@Composable
internal fun VideoEnhancementTarget(
    enabled: Boolean,
    status: VideoEnhancementStatus,
    onToggleEnhancement: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // Order matters: the disabled check comes first, so a disabled control is transparent whatever
    // the status. The fallback branch covers every status other than Unavailable and LanczosOnly.
    val buttonSurface = when {
        !enabled -> Color.Transparent
        status == VideoEnhancementStatus.Unavailable -> colors.textPrimary.copy(alpha = 0.12f)
        status == VideoEnhancementStatus.LanczosOnly ->
            MaterialTheme.colorScheme.primary.copy(alpha = 0.62f)
        else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.90f)
    }
    // LanczosOnly falls through to the fallback, so it shares the full-strength tint; only its
    // surface alpha (0.62 vs 0.90) tells them apart.
    val iconTint = when {
        !enabled -> colors.textPrimary
        status == VideoEnhancementStatus.Unavailable -> colors.textPrimary.copy(alpha = 0.42f)
        else -> MaterialTheme.colorScheme.onPrimary
    }
    // Checks enabled first, like the colours, so the status wording is announced only while the
    // feature is on.
    val description =
        when {
            !enabled -> "画质增强"
            status == VideoEnhancementStatus.LanczosOnly -> "画质增强已开启，已降级为仅重采样"
            status == VideoEnhancementStatus.Unavailable -> "画质增强已开启，当前设备不可用"
            else -> "画质增强已开启"
        }
    // 48dp touch target around a smaller 30dp visual indicator
    Box(
        modifier = modifier
            .testTag("fullscreen-video-enhancement")
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                // Set on the outer 48dp box so the whole touch target is announced as one button.
                contentDescription = description
                role = Role.Button
            }
            .clickable(
                onClick = onToggleEnhancement,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(buttonSurface),
            contentAlignment = Alignment.Center,
        ) {
            // Null description keeps screen readers from announcing the icon twice.
            Icon(
                painter = painterResource(AppIcons.videoEnhancement),
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

internal fun assignStateValue(
    state: MutableState<Long?>,
    value: Long?,
) = setStateValue(state, value)

package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppColors
import theme.AppTheme

// ---------------------------------------------------------------------------
// Layout constants
// ---------------------------------------------------------------------------

val LargeButtonSize = 72.dp

/** Clickable chrome target that opens playback speed selection, announcing the current speed. */
@Composable
fun ChromeSpeedTarget(
    speed: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The spoken label carries the current speed, so the icon below has no description of its own
    // and is not announced twice.
    ChromeIconTarget(onClick, "播放速度，当前 " + formatSpeed(speed), modifier) {
        Icon(
            painter = painterResource(AppIcons.speed()),
            contentDescription = null,
        )
    }
}

// ---------------------------------------------------------------------------
// Top chrome glyphs
// ---------------------------------------------------------------------------

@Composable
fun TopChromeIcon(
    colors: AppColors,
) {
    // No size modifier here, so this glyph takes Icon's default size, unlike the 22 dp variants
    // below.
    Icon(
        painter = painterResource(AppIcons.back()),
        contentDescription = null,
        tint = colors.onMedia,
    )
}

@Composable
fun TopChromeSizedIcon(
    colors: AppColors,
) {
    Icon(
        painter = painterResource(AppIcons.settings()),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = colors.onMedia,
    )
}

/** Top chrome action glyph; drawn at 22 dp when [compact], otherwise at 23 dp. */
@Composable
fun TopChromeActionIcon(
    colors: AppColors,
    compact: Boolean,
) {
    Icon(
        painter = painterResource(AppIcons.topBarAction()),
        contentDescription = null,
        modifier = Modifier.size(if (compact) 22.dp else 23.dp),
        tint = colors.onMedia,
    )
}

// ---------------------------------------------------------------------------
// Danmaku controls
// ---------------------------------------------------------------------------

/** Danmaku on/off toggle; tinted with the primary color while danmaku is shown. */
@Composable
fun DanmakuToggleIcon(
    isOn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The 22 dp circle is the tap area; the padding comes after the click handling, so the glyph
    // draws 1 dp inside it (20 dp) while taps still count across the full 22 dp.
    Icon(
        painter = painterResource(if (isOn) AppIcons.danmakuOn() else AppIcons.danmakuOff()),
        contentDescription = if (isOn) "关闭弹幕" else "开启弹幕",
        modifier = modifier
            .size(22.dp)
            .clip(CircleShape)
            .pointerInput(isOn) {
                // Keyed on isOn only, so the tap handler restarts when the toggle state flips; a
                // new onClick passed with the same isOn keeps the previously captured lambda.
                detectTapGestures(onTap = { onClick() })
            }
            .padding(1.dp),
        tint = if (isOn) MaterialTheme.colorScheme.primary else colors.text3,
    )
}

/** Thin vertical separator between danmaku actions. */
@Composable
fun DanmakuActionDivider() {
    Box(
        modifier = Modifier
            .height(20.dp)
            .width(1.dp)
            .background(AppTheme.colors.strokeSub),
    )
}

private fun noOp() {}

private fun noOpAction() {}

/*
 * Draws the Compose overlays that sit on top of a video player: a pause-time ad card, a resume
 * prompt with a countdown ring, a screen-lock toggle, a paused-composer hint, a danmaku draft
 * preview, a loading overlay with an optional speed label, and a next-episode countdown. The
 * public composables hold no state of their own. They render from their parameters and report taps
 * through callbacks, so the caller decides when each overlay shows and must keep advancing any
 * countdown values it passes in. The one piece of internal state is the animated progress of the
 * resume ring. Media colors come from AppTheme.extendedColors. formatSpeed feeds only
 * LoadingOverlay, and shouldShow is a standalone visibility rule.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.obnetor.xfdm.core.ui.component.XfdmAdBadge

import theme.AppShapes
import theme.AppTheme
import theme.CornerShapes
import theme.SpacingTokens

import icons.AppIcons

import dravovex.OperationalAdMaterial

import java.util.Locale

/**
 * Dims the whole player and centres a 16:9 ad card on it. Tapping the card passes the same
 * material back through onAdClick. The close circle has its own clickable, so a tap on it goes to
 * onDismiss and not to the card's handler.
 */
@Composable
fun PauseAdOverlay(
    material: OperationalAdMaterial,
    onAdClick: (OperationalAdMaterial) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ext.mediaScrim.copy(alpha = 0.72f))
            // Swallow touches so they do not reach the player underneath.
            .pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        // Available width minus side margins (never negative), capped, then scaled to 80%.
        val cardWidth = minOf((maxWidth - SpacingTokens.xl * 2).coerceAtLeast(0.dp), AppShapes.maxMediaWidth) * 0.8f
        Box(
            modifier = Modifier
                .width(cardWidth)
                .aspectRatio(16f / 9f)
                .clip(MaterialTheme.shapes.medium)
                .background(ext.mediaScrim)
                .clickable { onAdClick(material) }
                .testTag("pause-ad-material"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image fills the card and is cropped to it. The content description falls back to
            // the title when altText is null.
            AsyncImage(
                model = material.imageUrl,
                contentDescription = material.altText ?: material.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The badge is declared after the image, so the Box draws it on top at the top-start
            // corner.
            XfdmAdBadge(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(SpacingTokens.sm),
            )
            // The outer 48dp circle is the touch target, and the inner 32dp circle is the visible
            // button. This keeps a small visual while the tap area stays large.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onDismiss)
                    .testTag("pause-ad-close"),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(ext.mediaScrim.copy(alpha = 0.82f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(AppIcons.close),
                        contentDescription = "关闭暂停广告",
                        modifier = Modifier.size(18.dp),
                        tint = ext.onMedia,
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped resume prompt with three parts: the last-seen position, a restart button that calls
 * onRestart, and a continue button whose ring shows countdownSeconds out of durationSeconds.
 * enlarged switches padding, icon, text and button sizes to the larger variant.
 */
@Composable
fun ResumeOverlay(
    lastSeenMillis: Long,
    countdownSeconds: Int,
    onRestart: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    enlarged: Boolean = false,
    durationSeconds: Int = 5,
) {
    val ext = AppTheme.extendedColors
    // The same formatted string is used for the visible label and for the continue button's
    // accessibility description, so the two always match.
    val text = formatDuration(lastSeenMillis)
    Row(
        modifier = modifier
            .testTag("resume-overlay")
            .clip(CornerShapes.pill)
            .background(ext.mediaElevated)
            .border(1.dp, ext.onMedia.copy(alpha = 0.14f), CornerShapes.pill)
            .padding(start = if (enlarged) SpacingTokens.lg else SpacingTokens.md + 2.dp, end = SpacingTokens.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            painter = painterResource(AppIcons.replayHint),
            contentDescription = null,
            modifier = Modifier.size(if (enlarged) 16.dp else 14.dp),
            tint = ext.brand400,
        )
        Text(
            text = "上次看到 $text",
            modifier = Modifier.weight(1f, fill = false),
            color = ext.onMedia.copy(alpha = 0.85f),
            fontSize = if (enlarged) 13.sp else 12.sp,
            style = MaterialTheme.typography.labelMedium,
        )
        // The outer box guarantees a 48dp-tall touch area, while the gradient pill inside stays
        // 32dp or 36dp tall.
        Box(
            modifier = Modifier
                .testTag("resume-restart")
                .sizeIn(minHeight = 48.dp)
                .clickable(onClick = onRestart)
                .semantics { contentDescription = "从头播放" },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .height(if (enlarged) 36.dp else 32.dp)
                    .clip(CornerShapes.pill)
                    .background(Brush.horizontalGradient(ext.brandGradient))
                    .padding(horizontal = if (enlarged) SpacingTokens.lg else SpacingTokens.md),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "从头播放",
                    color = ext.onMedia,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        ResumeContinueButton(
            progressSeconds = countdownSeconds,
            durationSeconds = durationSeconds,
            enlarged = enlarged,
            description = text,
            onClick = onContinue,
        )
    }
}

/**
 * Circular close button with a progress ring. The ring's fraction is progressSeconds divided by
 * durationSeconds. Example: progress 2 of 5 gives 0.4, which is a 144° arc.
 */
@Composable
private fun ResumeContinueButton(
    progressSeconds: Int,
    durationSeconds: Int,
    enlarged: Boolean,
    description: String,
    onClick: () -> Unit,
) {
    val ext = AppTheme.extendedColors
    val progress by animateFloatAsState(
        targetValue = progressSeconds.toFloat() / durationSeconds.coerceAtLeast(1).toFloat(),
        animationSpec = tween(durationMillis = 1_000, easing = LinearEasing),
        label = "resumeCountdownRing",
    )
    // Both ring colors are computed once per composition and captured by the draw lambda below.
    val ringInactiveColor = ext.onMedia.copy(alpha = 0.18f)
    val ringActiveColor = ext.accent
    Box(
        modifier = Modifier
            .testTag("resume-continue")
            .size(48.dp)
            .clickable(onClick = onClick)
            .semantics {
                // The position string is embedded so a screen reader announces where playback will
                // continue from.
                contentDescription = "关闭，从 $description 继续播放"
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(if (enlarged) 34.dp else 30.dp)
                .clip(CircleShape)
                .background(ext.onMedia.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val strokeWidth = 2.dp.toPx()
                // Inset the ring by half the stroke so it stays inside the canvas.
                val inset = strokeWidth / 2f
                // Example: a 30dp circle at density 2 is 60px and the stroke is 4px. The arc box
                // is then 56×56px at offset (2,2), so the stroke's outer edge touches 0 and 60px
                // exactly.
                val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                val arcOffset = Offset(inset, inset)
                // The full faint track is drawn first, so the active arc painted next lies on top
                // of it.
                drawArc(
                    color = ringInactiveColor,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = arcOffset,
                    size = arcSize,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
                // A start angle of -90° begins the arc at twelve o'clock, and a positive sweep
                // runs clockwise. Example: progress 0.25 fills up to three o'clock.
                drawArc(
                    color = ringActiveColor,
                    startAngle = -90f,
                    sweepAngle = progress.coerceIn(0f, 1f) * 360f,
                    useCenter = false,
                    topLeft = arcOffset,
                    size = arcSize,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
            }
            Icon(
                painter = painterResource(AppIcons.close),
                contentDescription = null,
                modifier = Modifier.size(if (enlarged) 13.dp else 12.dp),
                tint = ext.onMedia.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * The icon and label show the action a tap will perform. While the screen is locked it shows the
 * unlock icon, tinted with the primary color to mark the locked state. While unlocked it shows the
 * lock icon in the normal media color.
 */
@Composable
fun ScreenLockButton(
    locked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    Box(
        modifier = modifier
            .size(SpacingTokens.xxl)
            .clip(CircleShape)
            .background(ext.mediaScrim.copy(alpha = 0.5f))
            .border(
                width = 1.dp,
                color = ext.onMedia.copy(alpha = 0.18f),
                shape = CircleShape,
            )
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(
                if (locked) AppIcons.unlock else AppIcons.lock
            ),
            contentDescription = if (locked) "解锁" else "锁屏",
            modifier = Modifier.size(SpacingTokens.xl),
            tint = if (locked) MaterialTheme.colorScheme.primary else ext.onMedia,
        )
    }
}

/**
 * Values below 1,048,576 bytes/s are shown as whole KB with integer division. Example: 1,500
 * becomes "1 KB/s" and 1,048,575 becomes "1023 KB/s". Larger values use one decimal, so 2,621,440
 * becomes "2.5 MB/s". Negative input is clamped and shows "0 KB/s". Locale.US keeps the decimal
 * separator a dot.
 */
private fun formatSpeed(bytesPerSecond: Long): String {
    val value = bytesPerSecond.coerceAtLeast(0L)
    return if (value < 1_048_576L) {
        "${value / 1_024L} KB/s"
    } else {
        "%.1f MB/s".format(Locale.US, value / 1_048_576.0)
    }
}

/**
 * Returns true only when visible is true and locked is false. While locked, the result is false no
 * matter what visible is.
 */
fun shouldShow(
    visible: Boolean,
    locked: Boolean,
): Boolean = visible && !locked

/**
 * Fixed 28dp informational pill with no callback. It tells the user that playback is paused while
 * a danmaku is composed and will resume after sending.
 */
@Composable
fun ComposerPausedPill(modifier: Modifier = Modifier) {
    val ext = AppTheme.extendedColors
    Row(
        modifier = modifier
            .testTag("composer-paused-pill")
            .height(28.dp)
            .clip(CornerShapes.pill)
            .background(ext.mediaElevated)
            .border(1.dp, ext.onMedia.copy(alpha = 0.14f), CornerShapes.pill)
            .padding(horizontal = SpacingTokens.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xs + 2.dp),
    ) {
        Icon(
            painter = painterResource(AppIcons.pauseHint),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = ext.onMedia.copy(alpha = 0.85f),
        )
        Text(
            text = "已暂停 · 发完弹幕自动继续",
            color = ext.onMedia.copy(alpha = 0.85f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Single-line preview of danmaku text in the color the caller chose. Overflow is ellipsized, and a
 * dark drop shadow keeps the text readable over any video frame.
 */
@Composable
fun DanmakuDraftPreview(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .testTag("danmaku-draft-preview")
            .padding(horizontal = SpacingTokens.lg),
        color = color,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium.copy(
            shadow = Shadow(
                color = Color.Black.copy(alpha = 0.85f),
                offset = Offset(0f, 1f),
                blurRadius = 2f,
            ),
        ),
    )
}

// The enhanced player draws a larger indicator than VideoLoadingIndicator's default 44dp.
private fun Boolean.loadingIndicatorSize(): Dp = if (this) 56.dp else 44.dp

/**
 * Shows the centred loading indicator, 56dp when enhanced and 44dp otherwise. When networkSpeed is
 * not null, a formatted speed label appears beneath the indicator.
 */
@Composable
fun LoadingOverlay(
    enhanced: Boolean,
    modifier: Modifier = Modifier,
    networkSpeed: Long? = null,
) {
    val loadingSize = enhanced.loadingIndicatorSize()

    // BoxWithConstraints supplies the maxHeight that the label offset below is computed from.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        VideoLoadingIndicator(
            modifier = Modifier.align(Alignment.Center),
            size = loadingSize,
        )
        if (networkSpeed != null) {
            Text(
                text = formatSpeed(networkSpeed),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    // Place the speed label just below the centered loading indicator.
                    .padding(top = maxHeight / 2 + loadingSize / 2 + SpacingTokens.sm)
                    .testTag("player_loading_network_speed"),
                color = AppTheme.extendedColors.onMedia.copy(alpha = 0.85f),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.5f),
                        blurRadius = 4f,
                    ),
                ),
            )
        }
    }
}

/**
 * Dims the player over its full size and stacks a heading, the episode line, the countdown circle,
 * and the cancel and play-now buttons. countdownSeconds is shown as given, so the caller must
 * supply each new value.
 */
@Composable
internal fun NextEpisodeCountdownOverlay(
    overlay: NextEpisodeOverlay,
    onPlayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("next-episode-overlay")
            .background(ext.mediaScrim.copy(alpha = 0.55f))
            // Swallow touches so they do not reach the player underneath.
            .pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "即将播放",
                color = ext.onMedia.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(SpacingTokens.xs))
            // Example: 12.0 gives "第 12 集" and 12.5 gives "第 12.5 集". A null episode number falls
            // back to the generic next-episode label.
            val num = overlay.episode.episodeNumber?.let { v ->
                val value = v.toDouble()
                // Whole episode numbers are shown without a decimal part.
                val str = if (value % 1.0 == 0.0) {
                    value.toInt().toString()
                } else {
                    "%.1f".format(value)
                }
                "第 $str 集"
            } ?: "下一集"
            // A blank title is treated as missing, so the line never ends with a dangling
            // separator.
            val sub = overlay.episode.title?.ifBlank { null }
            // Example: episode 3 titled "X" produces "第 3 集 · X", and without a title it produces
            // just "第 3 集".
            val fullText = if (sub != null) "$num · $sub" else num
            Text(
                text = fullText,
                color = ext.onMedia,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(SpacingTokens.lg))
            // A 52dp circle with a static outline frames the countdown number. Only the number
            // changes between ticks.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .border(width = 2.dp, color = ext.onMedia.copy(alpha = 0.35f), shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = overlay.countdownSeconds.toString(),
                    color = ext.onMedia,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Spacer(Modifier.height(SpacingTokens.lg))
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button wraps a padded pill in a box at least 48dp tall. The tap target then
                // meets touch-size needs, and the semantics give an explicit description.
                Box(
                    modifier = Modifier
                        .testTag("next-episode-cancel")
                        .sizeIn(minHeight = 48.dp)
                        .clickable(onClick = onCancel)
                        .semantics { contentDescription = "取消连播" },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .border(1.dp, ext.onMedia.copy(alpha = 0.3f), CircleShape)
                            .padding(horizontal = SpacingTokens.lg, vertical = SpacingTokens.sm),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "取消",
                            color = ext.onMedia,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // This button calls onPlayNow, so the caller can skip the rest of the countdown.
                Box(
                    modifier = Modifier
                        .testTag("next-episode-play-now")
                        .sizeIn(minHeight = 48.dp)
                        .clickable(onClick = onPlayNow)
                        .semantics { contentDescription = "立即播放下一集" },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(
                                Brush.horizontalGradient(
                                    // A gradient needs at least two colors; fall back to a flat primary fill.
                                    ext.brandGradient.takeIf { it.size >= 2 } ?: listOf(
                                        MaterialTheme.colorScheme.primary,
                                        MaterialTheme.colorScheme.primary,
                                    ),
                                ),
                            )
                            .padding(horizontal = SpacingTokens.lg, vertical = SpacingTokens.sm),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "立即播放",
                            color = ext.onMedia,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

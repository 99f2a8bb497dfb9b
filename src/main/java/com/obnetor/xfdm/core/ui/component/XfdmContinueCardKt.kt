package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import icons.AppIcons

import theme.AppTheme
import theme.SpacingTokens

/** 继续观看卡：渐变封面 + 底部进度条。 */
@Composable
fun XfdmContinueCard(
    title: String,
    coverUrl: String?,
    metaText: String,
    progress: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 168.dp,
) {
    // Theme colors are read once here and reused for the cover stroke, the scrim gradient and both
    // text lines.
    val colors = AppTheme.colors
    // The two hues come from the title alone and are used only by the gradient brush inside the
    // cover content block.
    val (h1, h2) = titleHuePair(title)

    // The card's horizontal size is fixed by width. The whole column, text lines included, forms
    // one click target, and its height never drops below 44dp.
    Column(
        modifier = modifier
            .width(width)
            .sizeIn(minHeight = 44.dp)
            .debouncedClickable(onClick = onClick),
    ) {
        // 16:9 封面
        val coverHeight = width * 9f / 16f
        // With the default width of 168dp the cover is 168 × 9 / 16 = 94.5dp tall. Children of
        // this Box are drawn in declaration order, so the scrim, play bubble and progress bar
        // paint over the cover image. Clipping before the border keeps the stroke on the same
        // rounded outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight)
                .clip(MaterialTheme.shapes.medium)
                .border(hairlineThickness, colors.stroke, MaterialTheme.shapes.medium),
        ) {
            // The cover fills the clipped box, and the trailing block passed here supplies the
            // gradient and the title watermark for this title.
            XfdmCoverImage(title, coverUrl, Modifier.fillMaxSize()) {
                // 按标题色相生成的渐变底色 + 右下角标题水印
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(hueGradientBrush(h1, 0.55f, 0.5f, h2, 0.5f, 0.36f)),
                )
                TitleInitial(
                    title,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = SpacingTokens.spacingXSmall, bottom = SpacingTokens.spacingXSmall),
                    56.sp,
                    0.14f,
                )
            }
            // 上下暗角遮罩
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                colors.scrim.copy(alpha = 0.18f),
                                Color.Transparent,
                                colors.scrim.copy(alpha = 0.42f),
                            ),
                        ),
                    ),
            )
            // The 30dp bubble sits at the center and is declared after the scrim, so it draws
            // above the darkening rather than under it.
            PlayBubble(Modifier.align(Alignment.Center).size(30.dp))
            // 底部进度
            ContinueProgressBar(progress, Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp))
        }

        // A small gap separates the clipped cover from the title text below it.
        Spacer(Modifier.height(SpacingTokens.spacingSmall))
        // The title and the meta line are each capped at one line with an ellipsis, so a long
        // string cannot make the card taller.
        Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.ink)
        Text(metaText, modifier = Modifier.padding(top = SpacingTokens.spacingXSmall), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.ink2)
    }
}

/**
 * Draws a circular, translucent badge holding a 16dp play glyph. The Box sets no size of its own,
 * so the caller's modifier must supply one.
 */
@Composable
fun PlayBubble(modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colors.scrim.copy(alpha = 0.34f)),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription marks the glyph as decorative for accessibility services.
        Icon(
            painter = painterResource(AppIcons.play),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.onScrim,
        )
    }
}

/**
 * Draws a track tinted with the scrim color at 28% alpha, then a brand-gradient fill whose width
 * is the clamped progress fraction of that track.
 */
@Composable
fun ContinueProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Out-of-range progress is clamped: 1.4 shows a full bar, -0.2 shows an empty track, and 0.25
    // fills a quarter of the width.
    val p = progress.coerceIn(0f, 1f)
    Box(modifier = modifier.background(colors.scrim.copy(alpha = 0.28f))) {
        // fillMaxHeight lets the fill match whatever height the caller gives the track, which is
        // 3dp in XfdmContinueCard.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(p)
                .background(Brush.horizontalGradient(colors.brandGradient)),
        )
    }
}

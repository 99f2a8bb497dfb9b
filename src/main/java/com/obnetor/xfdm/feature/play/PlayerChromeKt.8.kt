package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

private val LargeButtonSize =
    72.dp

// 播放器中的激励视频行：仅在未播放且广告就绪时响应点击。
@Composable
private fun RewardRow(
    playing: Boolean,
    preparationState: RewardedPreparationState,
    onClick:
        () -> Unit,
    modifier: Modifier = Modifier
) {
    // 品牌渐变不足两种颜色时退回主色纯色。
    val brushColors =
        AppTheme.colors.brandGradient.takeIf { colors ->
            colors.size >= 2
        }
            ?: listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primary
            )

    // Order matters here. pointerInput comes before padding, so the tappable area includes the
    // padding around the content, not just the content.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag(
                    "play_reward_row"
                )
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(playing, preparationState) {
                    // The pointerInput keys restart this block whenever playing or
                    // preparationState changes. The tap detector is installed only while not
                    // playing and Ready, so in every other state the row ignores taps. Without the
                    // keys, the detector chosen at first composition would stay in place.
                    if (
                        !playing &&
                        preparationState ==
                        RewardedPreparationState.Ready
                    ) {
                        detectTapGestures(onTap = { onClick() })
                    }
                }
                // 与评论输入行一致的外边距 edgePadding()，并补上垂直留白，避免上下过挤。
                .padding(
                    horizontal =
                        SpacingTokens.edgePadding(),
                    vertical =
                        SpacingTokens.itemSpacing()
                ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so its description is null. The texts next to it carry the
        // meaning.
        Icon(
            painter = painterResource(AppIcons.reward()),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(SpacingTokens.itemSpacing()))

        // weight(1f) gives the text column the remaining width, so the pill keeps its natural
        // width at the end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "看视频免广告",
                    color = AppTheme.colors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight =
                        FontWeight.SemiBold
                )
                Spacer(Modifier.width(SpacingTokens.tightSpacing()))
                Box(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(AppTheme.colors.brandSubtle)
                        .padding(horizontal = SpacingTokens.tightSpacing(), vertical = 1.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "激励",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight =
                            FontWeight.Bold
                    )
                }
            }
            Text(
                text = "观看激励视频，12 小时内免弹窗广告",
                color = AppTheme.colors.text3,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 胶囊高度由水平 edgePadding() 与垂直 tightSpacing() 内边距撑开，CircleShape 让两端呈圆形。
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(
                    brush = Brush.horizontalGradient(
                        brushColors
                    )
                )
                .padding(
                    horizontal = SpacingTokens.edgePadding(),
                    vertical = SpacingTokens.tightSpacing()
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner shows while playing or Preparing. It is hidden for Ready and for
                // Unavailable, which only shows text.
                if (
                    playing ||
                    preparationState ==
                    RewardedPreparationState.Preparing
                ) {
                    // The spinner is 13dp, the same size as the watch icon, so the pill keeps a
                    // similar height from one state to the next.
                    CircularProgressIndicator(
                        modifier = Modifier.size(13.dp),
                        color = AppTheme.colors.onMedia,
                        strokeWidth = 2.dp
                    )
                    Spacer(
                        Modifier.width(
                            SpacingTokens.tightSpacing()
                        )
                    )
                }
                // The when checks playing first, so "播放中" wins whatever the preparation state is.
                // Preparing, and any state not listed, falls through to "准备中".
                Text(
                    text =
                        when {
                            playing -> "播放中"
                            preparationState == RewardedPreparationState.Ready -> "去观看"
                            preparationState == RewardedPreparationState.Unavailable -> "暂时无广告"
                            else -> "准备中"
                        },
                    color = AppTheme.colors.onMedia,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight =
                        FontWeight.Bold
                )
                // This uses the same condition as the tap handler, so the watch icon appears only
                // when a tap will actually call onClick.
                if (
                    !playing &&
                    preparationState ==
                    RewardedPreparationState.Ready
                ) {
                    Icon(
                        painter = painterResource(AppIcons.watch()),
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = AppTheme.colors.onMedia
                    )
                }
            }
        }
    }
}

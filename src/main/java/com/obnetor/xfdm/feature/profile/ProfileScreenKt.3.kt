package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.profile.ProfileStats
import app.session.UserProfile
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun ProfileStatsRow(
    stats: ProfileStats,
    loading: Boolean,
    onStatClick: (FavoriteStatus?) -> Unit,
    modifier: Modifier = Modifier
) {
    val dividerColor = AppTheme.colors.strokeSubtle
    // A null status stands for all favorites.
    val items = listOf(
        Triple("收藏", stats.favoriteCount, null),
        Triple("想看", stats.planToWatchCount, FavoriteStatus.PlanToWatch),
        Triple("在看", stats.watchingCount, FavoriteStatus.Watching),
        Triple("看过", stats.watchedCount, FavoriteStatus.Watched)
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.Medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Dividers go only between items, so the four stats get three dividers.
        items.forEachIndexed { index, (label, count, status) ->
            if (index > 0) {
                StatsDivider(dividerColor)
            }
            // While loading, every stat shows "--" instead of its count. Equal weights give each
            // of the four items a quarter of the row width.
            StatItem(
                label = label,
                value = if (loading) "--" else count.toString(),
                onClick = { onStatClick(status) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("profile_stat_" + statTagSuffix(status))
            )
        }
    }
}

@Composable
fun EmailReminder(
    user: UserProfile,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Nothing to remind about once the email is verified.
    val reminder = when {
        user.needsEmailSetup -> "绑定你的真实邮箱" to "当前为历史账号，绑定邮箱后可找回账号并接收通知"
        // Checked after needsEmailSetup, so a legacy account still gets the setup prompt even when
        // a verification time is set; returning here emits nothing at all.
        user.emailVerifiedAt != null -> return
        else -> "验证登录邮箱" to "完成邮箱验证即可解锁弹幕、评论与云端同步"
    }
    val colors = AppTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.brandSubtle,
        border = BorderStroke(0.8.dp, colors.strokeBrand)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = reminder.first,
                style = MaterialTheme.typography.titleSmall,
                color = colors.textStrong
            )
            Text(reminder.second, style = MaterialTheme.typography.bodyMedium, color = colors.textMuted)
            // Both reminder kinds share this one action, and onClick is not told which reminder
            // was shown.
            XfdmButton(
                text = "立即处理",
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                type = XfdmButtonType.Primary,
                nativeImplementation = ProfileNativeButtonImplementation
            )
        }
    }
}

package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmNotificationBell
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import app.session.UserProfile
import theme.AppTheme
import theme.SpacingTokens

@Composable
private fun EmailReminder(
    user: UserProfile,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.extendedColors
    // needsEmailSetup picks one of the two reminder variants. The title here and the button label
    // below both branch on it, so change them together.
    val needsSetup = user.needsEmailSetup
    val title = if (needsSetup) "\u8bf7\u5148\u7ed1\u5b9a\u90ae\u7bb1" else "\u8bf7\u5148\u9a8c\u8bc1\u90ae\u7bb1"
    val message = "\u60a8\u7684\u90ae\u7bb1\u6620\u5c04\u6821\u9a8c\u589e\u5f3a\uff0c\u90ae\u7bb1\u9060\u4e0d\u80fd\u6fdf\u6416\u767b9\u5566"

    Surface(modifier = modifier) {
        Row(
            modifier = Modifier
                .padding(SpacingTokens.small),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription keeps screen readers from announcing the icon; the title
            // beside it is read instead.
            Icon(
                painter = painterResource(AppIcons.mail),
                tint = MaterialTheme.colorScheme.primary,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            // weight(1f) gives the text column the leftover width, so the icon and button keep
            // their own sizes.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.text2,
                    modifier = Modifier.padding(top = SpacingTokens.xsmall)
                )
            }
            XfdmButton(
                text = if (user.needsEmailSetup) "\u53bb\u7ed1\u5b9a" else "\u53bb\u9a8c\u8bc1",
                onClick = onAction,
                size = XfdmButtonSize.Small,
                color = XfdmButtonDefaults.primary
            )
        }
    }

}

/**
 * Stateless: every visibility flag and action comes from the caller.
 */
@Composable
private fun ProfileTopBar(
    title: String,
    showBack: Boolean,
    showSettings: Boolean,
    showRefresh: Boolean,
    refreshEnabled: Boolean,
    hasUnread: Boolean,
    onBackClick: () -> Unit,
    onSettingClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onNotificationClick: () -> Unit
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.small, bottom = SpacingTokens.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This group takes all width the right-hand actions leave, so a long title is cut to one
        // ellipsized line instead of pushing the action icons off screen.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBack) {
                circleIconButton(
                    iconRes = AppIcons.back,
                    contentDescription = "\u8fd4\u56de",
                    onClick = onBackClick
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Actions keep a fixed order of refresh, settings, then bell. The bell is always shown;
        // the other two appear only when their flag is set.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.large),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showRefresh) {
                // refreshEnabled has an effect only while showRefresh is true; otherwise no button
                // is composed.
                circleIconButton(
                    iconRes = AppIcons.refresh,
                    contentDescription = "\u5237\u65b0",
                    enabled = refreshEnabled,
                    onClick = onRefreshClick
                )
            }
            if(showSettings) {
                circleIconButton(
                    iconRes = AppIcons.settings,
                    contentDescription = "\u8bbe\u7f6e",
                    onClick = onSettingClick
                )
            }
            XfdmNotificationBell(
                onClick = onNotificationClick,
                hasUnread = hasUnread,
            )
        }
    }
}

@Composable
private fun StatItem(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.extendedColors
    // The whole column is the click target, with no indication and debounced handling of quick
    // repeated taps.
    Column(
        modifier = modifier
            .debouncedClickableNoIndication(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // value is shown as passed, so the caller formats any number into the string.
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = colors.text3
        )
    }
}

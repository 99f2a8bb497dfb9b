package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.badge.model.UserBadgeDisplay
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfilePageData
import app.session.UserProfile
import session.resolveAvatar
import dravovex.OperationalAdMaterial
import com.obnetor.xfdm.core.ui.component.UserIdentityDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmUserNameWithBadge
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import com.obnetor.xfdm.feature.profile.components.profileAvatar
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * Shows the avatar, the name with its badge, the handle and an edit button for the given user.
 */
@Composable
private fun ProfileIdentity(
    user: UserProfile,
    badge: UserBadgeDisplay?,
    onEditClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val extendedColors = AppTheme.extendedColors
    // The whole row and the edit button both call onEditClick, so a tap anywhere on the identity
    // block opens editing. The row's click shows no press indication.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .debouncedClickableNoIndication(onClick = onEditClick)
            .padding(vertical = SpacingTokens.medium),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        profileAvatar(
            avatar = user.resolveAvatar(),
            size = 64.dp,
            showBorder = true,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A display name that is null, empty or whitespace-only falls back to the username, so
            // the title line is never blank while a username exists.
            XfdmUserNameWithBadge(
                name = user.displayName?.takeIf { it.isNotBlank() } ?: user.username,
                badge = badge,
                textStyle = MaterialTheme.typography.titleLarge,
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.Bold,
                badgeSize = UserIdentityDefaults.badgeSize(),
            )
            // The handle is always shown with an "@" prefix on one line, and a long username is
            // cut with an ellipsis instead of wrapping.
            Text(
                text = "@${user.username}",
                modifier = Modifier.padding(top = SpacingTokens.small),
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.text3,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        XfdmButton(
            text = "编辑",
            onClick = onEditClick,
            size = XfdmButtonSize.Small,
            colors = XfdmButtonDefaults.neutral(),
            leadingIcon = AppIcons.edit(),
        )
    }
}

@Composable
private fun LazyItemScope.profileGreetingSectionItem(
    pageData: ProfilePageData?,
    showPreview: Boolean,
    onSectionClick: (ProfileSection) -> Unit,
    onItemClick: (ProfileContinueWatchingItem) -> Unit,
) {
    // A null pageData gives an empty list here, so the preview still gets composed before the page
    // data has loaded.
    ContinueWatchingPreview(
        items = pageData?.continueWatching.orEmpty(),
        showPreview = showPreview,
        onHistoryClick = { onSectionClick(ProfileSection.History) },
        onItemClick = onItemClick,
        modifier = Modifier.padding(top = SpacingTokens.large),
    )
}

@Composable
private fun LazyItemScope.profileAdBanner(
    ad: OperationalAdMaterial,
    onAdClick: (String) -> Unit,
) {
    // The click hands on only the ad's clickUrl. The test tag lets UI tests find the banner, so
    // keep it stable.
    ProfileAdBanner(
        ad = ad,
        onClick = { onAdClick(ad.clickUrl) },
        modifier = Modifier
            .padding(top = SpacingTokens.medium)
            .testTag("profile-ad-banner"),
    )
}

@Composable
private fun LazyItemScope.profileHubSectionItem(
    onSectionClick: (ProfileSection) -> Unit,
    onFeedbackClick: () -> Unit,
    onAboutClick: () -> Unit,
) {
    ProfileHubSection(
        onSectionClick = onSectionClick,
        onFeedbackClick = onFeedbackClick,
        onAboutClick = onAboutClick,
        modifier = Modifier.padding(top = SpacingTokens.large),
    )
}

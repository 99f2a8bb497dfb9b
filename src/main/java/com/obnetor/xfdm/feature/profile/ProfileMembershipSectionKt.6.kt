package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import profile.ProfileMembership
import app.session.UserProfile
import session.resolveAvatar
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

// Hero header of the membership section: VIP watermark, back button, the user's name,
// the membership badge and the membership state.
@Composable
fun MembershipHero(user: UserProfile, membership: ProfileMembership, onBackClick: () -> Unit) {
    val colors = AppTheme.extendedColors
    val brandColor = colors.brand400
    val shape = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)
    val isMembershipBadgeVisible = shouldShowMembershipBadge(membership)
    // A null or blank display name falls back to the username. For example, "   " shows the
    // username.
    val displayName = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
    // Enter and exit both use the same 0.82 scale, so the badge grows from and shrinks to the same
    // size. The exit is shorter, 150 ms against 220 ms.
    val badgeEnterTransition = fadeIn(animationSpec = tween(220)) +
        scaleIn(
            animationSpec = tween(220),
            initialScale = 0.82f
        )
    val badgeExitTransition = fadeOut(animationSpec = tween(150)) +
        scaleOut(
            animationSpec = tween(150),
            targetScale = 0.82f
        )
    // This when must stay exhaustive, so any new ProfileMembershipState needs its own status text
    // here.
    val statusText = when (membership.state) {
        ProfileMembershipState.None -> "未开通会员 · 开通后全站免广告"
        ProfileMembershipState.Active -> "感谢支持，全站免广告生效中"
        ProfileMembershipState.Lifetime -> "永久会员 · 无需续费"
    }

    // Clip comes before background so the gradient follows the rounded bottom corners. The
    // gradient end is a fixed pixel offset rather than the measured size, so the diagonal angle
    // stays the same at any width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                brush = Brush.linearGradient(
                    colors = colors.rewardGradient,
                    start = Offset.Zero,
                    end = Offset(x = 800f, y = 1200f)
                )
            )
    ) {
        // Declared before the Column so the watermark is drawn underneath the content. The offset
        // pushes it past the top-end corner, and the Box's clip trims whatever overflows.
        Text(
            text = "VIP",
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopEnd)
                .offset(x = 14.dp, y = (-32).dp),
            color = brandColor.copy(alpha = 0.05f),
            fontSize = 148.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 3.sp,
            lineHeight = 148.sp
        )

        // Only the top safe-drawing inset is applied, so the content clears the status bar while
        // the gradient still extends beneath it.
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(horizontal = SpacingTokens.horizontal)
                .padding(top = SpacingTokens.small, bottom = SpacingTokens.bottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // Clip is applied before background so the tint is circular. The 44 dp size gives
                // the 20 dp icon a larger touch area.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(brandColor.copy(alpha = 0.12f))
                        .debouncedClickable(onClick = onBackClick),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(AppIcons.back),
                        contentDescription = "返回",
                        modifier = Modifier.size(20.dp),
                        tint = brandColor
                    )
                }
                Text(
                    text = "会员中心",
                    color = brandColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Text(
                text = "XIFAN PREMIUM",
                modifier = Modifier.padding(top = 22.dp),
                color = brandColor.copy(alpha = 0.55f),
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.8.sp,
                style = MaterialTheme.typography.labelSmall
            )

            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                com.obnetor.xfdm.feature.profile.components.profileAvatar(
                    avatar = user.resolveAvatar(),
                    size = 56.dp,
                    modifier = Modifier.border(
                        width = 2.dp,
                        color = brandColor.copy(alpha = 0.28f),
                        shape = CircleShape
                    )
                )

                // The weight makes this column take whatever width is left after the 56 dp avatar
                // and the 14 dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // The weight with fill = false lets a long name shrink and end in an
                        // ellipsis so the badge beside it stays on screen, while a short name
                        // keeps its natural width and the badge sits right after it instead of
                        // being pushed to the end.
                        Text(
                            text = displayName,
                            modifier = Modifier.weight(1f, fill = false),
                            color = brandColor,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // AnimatedVisibility keeps the badge composed until its exit animation
                        // finishes. Its scope is passed down so the content can use it.
                        AnimatedVisibility(
                            visible = isMembershipBadgeVisible,
                            enter = badgeEnterTransition,
                            exit = badgeExitTransition
                        ) {
                            MembershipBadgeContent(
                                colors = colors,
                                color = brandColor,
                                membership = membership,
                                scope = this
                            )
                        }
                    }

                    Text(
                        text = statusText,
                        modifier = Modifier.padding(top = SpacingTokens.large),
                        color = brandColor.copy(alpha = 0.62f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            MembershipHeroInfoCard(
                membership = membership,
                color = brandColor
            )
        }
    }
}

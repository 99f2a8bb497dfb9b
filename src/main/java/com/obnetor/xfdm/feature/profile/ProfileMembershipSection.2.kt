package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import profile.ProfileMembership
import theme.AppShapes2
import theme.ExtendedColors
import theme.SpacingTokens
import icons.AppIcons
import kotlin.collections.listOf

// Gradient VIP badge shown inside the membership hero.
@Composable
internal fun AnimatedVisibilityScope.MembershipBadgeContent(
    colors: ExtendedColors,
    membershipAccent: Color,
    membership: ProfileMembership
) {
    // Clip comes before background so the gradient is painted only inside the shape; swapping them
    // would fill the unclipped rectangle. Padding comes after background, so the gradient also
    // covers the inset area.
    Row(
        modifier = Modifier
            .clip(AppShapes2.shapes.shape())
            .background(
                brush = Brush.linearGradient(listOf(colors.vip1, colors.vip2))
            )
            .padding(horizontal = SpacingTokens.horizontalInset(), vertical = SpacingTokens.verticalInset()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing())
    ) {
        // The icon is marked decorative because the text beside it carries the meaning. Both use
        // the same accent tint.
        Icon(
            painter = painterResource(AppIcons.icons.vipBadgeIcon()),
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = membershipAccent
        )
        // Only the Lifetime state gets the longer label; every other state shows plain "VIP".
        Text(
            text = if (membership.state == ProfileMembershipState.Lifetime) "永久VIP" else "VIP",
            color = membershipAccent,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

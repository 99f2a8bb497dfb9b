package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import app.profile.ProfileMembership
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

// Two dark colors used together by the membership section.
@JvmField
val MembershipDarkColors = listOf(Color(0xFF2B2231), Color(0xFF171219))

// Hero card presenting the membership state together with its remaining days
// or expiry details.
@Composable
internal fun MembershipHeroInfoCard(
    membership: ProfileMembership,
    contentColor: Color,
) {
    // The extended theme colors are only read for the icon tints in the Lifetime and None
    // branches.
    val extended = AppTheme.colors
    val spacing = SpacingTokens
    val typography = MaterialTheme.typography

    // Modifier order matters here. The top padding comes first, so the 18dp gap sits outside the
    // tinted card. The clip comes before the background so the fill follows the large shape. The
    // inner padding comes after the border, so content is inset from the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .clip(MaterialTheme.shapes.large)
            .background(contentColor.copy(alpha = 0.08f))
            .border(
                width = 1.dp,
                color = contentColor.copy(alpha = 0.14f),
                shape = MaterialTheme.shapes.large,
            )
            .padding(horizontal = spacing.screenHorizontal(), vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (membership.state) {
            ProfileMembershipState.Active -> {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A null remainingDays shows a dash placeholder, so the large number slot
                    // never renders empty and the row height stays stable.
                    val remainingDays = membership.remainingDays?.toString() ?: "—"
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(spacing.tight()),
                    ) {
                        Text(
                            text = remainingDays,
                            color = contentColor,
                            style = typography.displaySmall,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // The row is bottom-aligned, and this bottom padding lifts the small unit
                        // label slightly above the number's bottom edge.
                        Text(
                            text = "天",
                            color = contentColor.copy(alpha = 0.7f),
                            style = typography.labelMedium,
                            modifier = Modifier.padding(bottom = spacing.tight()),
                        )
                    }
                    Text(
                        text = "剩余天数",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.tight()),
                    )
                }

                // Vertical divider, 1dp by 36dp, tinted with the same 0.14 alpha as the card
                // border.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(36.dp)
                        .background(contentColor.copy(alpha = 0.14f)),
                )

                // Weights 1 and 1.4 split the width left after the divider and spacing. The expiry
                // column gets 1.4 / 2.4, about 58%, because the date text is longer than the day
                // count.
                Column(
                    modifier = Modifier.weight(1.4f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Without expiresAt, a generic active-membership line replaces the formatted
                    // date, so this branch always has a headline.
                    val expiry = membership.expiresAt
                        ?.let { "有效期至 ${ProfileShared.formatInstant(it)}" }
                        ?: "会员有效"
                    Text(
                        text = expiry,
                        color = contentColor,
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "续费自动叠加时长",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.tight()),
                    )
                }
            }

            ProfileMembershipState.Lifetime -> {
                // The icon is decorative (no content description) and is tinted from the theme's
                // textSub, not contentColor, so it stays muted against the card.
                Icon(
                    painter = painterResource(AppIcons.Xingji.icon()),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = extended.textSub,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = "已解锁永久会员身份",
                        color = contentColor,
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "无需续费，感谢一路追番的陪伴",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.textGap()),
                    )
                }
            }

            ProfileMembershipState.None -> {
                // Same icon as the Lifetime branch, drawn at 22dp instead of 24dp.
                Icon(
                    painter = painterResource(AppIcons.Xingji.icon()),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = extended.textSub,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = "成为稀饭的支持者",
                        color = contentColor,
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "会员收入直接用于服务器与带宽",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.textGap()),
                    )
                }
            }
        }
    }
}

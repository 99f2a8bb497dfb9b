package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import app.profile.MembershipCatalog
import profile.ProfileMembership
import app.profile.ProfileMembershipPlan
import app.profile.ProfilePageData
import app.session.UserProfile
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens
import java.time.Instant

/**
 * Only the None and Active states show the plan grid; Lifetime shows just the expiry notice. The
 * disclaimer text below is shown in every state.
 */
@Composable
internal fun MembershipSection(
    profile: UserProfile,
    pageData: ProfilePageData?,
    catalog: MembershipCatalog,
    now: Instant,
    planHint: String?,
    onPlanSelected: (ProfileMembershipPlan) -> Unit,
    onBackClick: () -> Unit,
) {
    // Without page data, the membership is derived from the profile's VIP fields.
    val membership = pageData?.membership ?: ProfileMembership.resolve(
        expiresAt = profile.vipExpiresAt,
        now = Instant.now(),
        isPermanent = profile.vipIsPermanent,
    )

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MembershipHero(
            profile = profile,
            membership = membership,
            onBackClick = onBackClick,
        )

        Column(
            modifier = Modifier
                .padding(
                    horizontal = SpacingTokens.horizontalPadding,
                    vertical = SpacingTokens.verticalPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This must cover every ProfileMembershipState, so a new state needs its own branch
            // here.
            when (membership.state) {
                ProfileMembershipState.None,
                ProfileMembershipState.Active,
                -> {
                    // The same grid serves both states, and only the checked label changes. Active
                    // members see the keep-badge-on-renewal wording, and others see the
                    // duration-stacking wording.
                    MembershipPlanGrid(
                        catalog = catalog,
                        now = now,
                        checkedLabel = if (membership.state == ProfileMembershipState.Active) {
                            "到期前续费不掉标识"
                        } else {
                            "续费自动叠加时长"
                        },
                        planHint = planHint,
                        onPlanSelected = onPlanSelected,
                    )
                    // Both None and Active use the time-limited notice.
                    MembershipExpiryNotice(isLifetime = false)
                }

                ProfileMembershipState.Lifetime -> {
                    MembershipExpiryNotice(isLifetime = true)
                }
            }

            Text(
                text = "权益内容与生效范围以实际开通说明为准",
                modifier = Modifier.fillMaxWidth(),
                color = AppTheme.colors.text2,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The subtitle is dropped when null or blank, so the title then sits alone at the start of the
 * row.
 */
@Composable
private fun MembershipSectionHead(
    title: String,
    subtitle: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = SpacingTokens.mediumSpace),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = title,
            color = AppTheme.colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = AppTheme.colors.text2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun MembershipSupporterCard(
    benefit: BenefitItem,
    modifier: Modifier = Modifier,
) {
    val palette = AppTheme.colors
    val shape = AppShapes2.cardShape

    // Clip comes before background so the fill follows the card shape. The border reuses the same
    // shape so the outline matches.
    Column(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, palette.strokeSub, shape)
            .padding(horizontal = SpacingTokens.mediumSpace, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpace),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon is decorative, so it has no content description; the title text carries the
        // meaning.
        Icon(
            painter = painterResource(benefit.icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.text2,
        )
        Text(
            text = benefit.title,
            modifier = Modifier.padding(top = 2.dp),
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = benefit.description,
            color = palette.text2,
            lineHeight = 16.sp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A blank description counts as missing. The fallbacks check isPermanent before durationDays, so a
 * permanent plan with days still gets the lifetime text. For example, a plan with durationDays =
 * 30 gets "30 天会员时长".
 */
private fun ProfileMembershipPlan.menuTitle(): String {
    return description?.takeIf { it.isNotBlank() }
        ?: when {
            isPermanent -> "一次买断，终身有效，此后不再为广告付一分钱"
            durationDays != null -> "${durationDays} 天会员时长"
            else -> "会员套餐"
        }
}

private fun ProfileMembershipPlan.menuSubtitle(
    currentPriceModeName: Boolean,
): String {
    // Permanent plans never reach formatDailyPrice. The flag only switches between the two
    // lifetime wordings.
    return when {
        isPermanent && currentPriceModeName -> "限时买断 · 终身有效"
        isPermanent -> "一次买断 · 终身有效"
        durationDays != null -> formatDailyPrice(
            price = price,
            days = durationDays,
        )
        else -> "会员套餐"
    }
}

package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.profile.MembershipFilters
import app.profile.ProfileMembershipPlan
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import theme.AppShapes2
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens
import java.time.Instant

@Composable
fun MembershipPlanCard(
    plan: ProfileMembershipPlan,
    now: Instant,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    val colorScheme = MaterialTheme.colorScheme
    val highlightColor = resolveHighlightColor()
    // Promotion state is derived from the caller's now rather than the clock, so it and the
    // countdown only change when the caller passes a new instant.
    val isPromotionActive = MembershipFilters.isActive(plan, now)

    val bgColor by animateColorAsState(
        targetValue = if (isSelected) colorScheme.primary.copy(alpha = 0.1f) else colorScheme.surface,
        animationSpec = tween(220, easing = MotionTokens.standardEasing()),
        label = "membership-plan-background",
    )
    val borderColor by animateColorAsState(
        targetValue = if (isSelected) colorScheme.primary else ext.stroke,
        animationSpec = tween(220, easing = MotionTokens.standardEasing()),
        label = "membership-plan-border",
    )
    // Width settles faster than the 220 ms colour fades.
    val borderWidth by animateDpAsState(
        targetValue = if (isSelected) 2.dp else 1.dp,
        animationSpec = tween(150, easing = MotionTokens.standardEasing()),
        label = "membership-plan-border-width",
    )
    // Price text uses the highlight colour when the card is selected or its promotion is running.
    val highlighted = isSelected || isPromotionActive
    val titleColor = if (highlighted) highlightColor else ext.textPrimary
    // A non-blank explicit badge always wins; a blank one counts as absent. Otherwise an active
    // promotion outranks the recommended flag, and with neither there is no badge.
    val promoBadgeText = plan.badge?.takeIf { it.isNotBlank() }
        ?: if (isPromotionActive) "限时特惠" else if (plan.isRecommended) "最划算" else null

    val cardShape = MaterialTheme.shapes.large
    Box(
        modifier = modifier
            .testTag("profile_membership_plan_${plan.id}")
            .semantics {
                // Exposes the selected state to accessibility services as a toggle.
                applyToggleSemantics(isSelected, this)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The top padding leaves a band above the card surface, so the promo badge aligned to
        // TopCenter straddles the card's top edge instead of covering the plan name. The shadow
        // comes before clip so it is not clipped away, and the trailing padding sits inside the
        // clickable area, so the whole card responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(top = SpacingTokens.cardPadding())
                .then(
                    if (isSelected) {
                        // Shadow appears only when selected; the plain Modifier branch adds
                        // nothing.
                        Modifier.shadow(
                            elevation = 8.dp,
                            shape = cardShape,
                            ambientColor = colorScheme.primary.copy(alpha = 0.16f),
                            spotColor = colorScheme.primary.copy(alpha = 0.16f),
                        )
                    } else {
                        Modifier
                    },
                )
                .clip(cardShape)
                .background(bgColor)
                .border(borderWidth, borderColor, cardShape)
                .debouncedClickableNoIndication(onClick = onClick)
                .padding(horizontal = SpacingTokens.cardPadding(), vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                plan.name,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = ext.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    "¥",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    color = titleColor,
                )
                Text(
                    ProfileShared.formatNumber(plan.price),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 28.sp,
                    color = titleColor,
                )
            }
            // The fixed height keeps the rows below at the same position whether or not the
            // struck-through original price shows, so neighbouring cards line up.
            Box(
                modifier = Modifier.height(18.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Copied to a local so the null check covers the value passed to formatNumber.
                val originalPrice = plan.originalPrice
                if (originalPrice != null &&
                    MembershipFilters.isDiscountApplicable(plan, now)
                ) {
                    Text(
                        "¥${ProfileShared.formatNumber(originalPrice)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = ext.text2,
                        textDecoration = TextDecoration.LineThrough,
                        maxLines = 1,
                    )
                }
            }

            // Permanent is checked first, so it wins even when durationDays is also set.
            val priceLabel = when {
                plan.isPermanent -> "永久"
                plan.durationDays != null -> formatDailyPrice(plan.price, plan.durationDays)
                else -> "会员套餐"
            }
            Text(
                priceLabel,
                style = MaterialTheme.typography.labelSmall,
                color = ext.text2,
                maxLines = 1,
            )

            // When this plan is the active promotion, surface the remaining time
            // inside the card.
            if (isPromotionActive) {
                val endAt = plan.promotionEndAt
                // An active promotion with no end time shows no countdown row.
                if (endAt != null) {
                    Row(
                        modifier = Modifier.padding(top = SpacingTokens.rowGap()),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.timerIcon()),
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = highlightColor,
                        )
                        Text(
                            text = formatRemainingLabel(endAt, now),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            color = highlightColor,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // Drawn after the Column so the badge paints over the card's top border.
        if (promoBadgeText != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .clip(AppShapes2.pill())
                    .background(highlightColor),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    promoBadgeText,
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = ext.onMedia,
                    maxLines = 1,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Declared last so the selected mark draws above both the card and the promo badge. It
        // scales from 0.6, with a 220 ms scale-in and 150 ms fades.
        AnimatedVisibility(
            visible = isSelected,
            enter = fadeIn(
                animationSpec = tween(150),
            ) + scaleIn(
                animationSpec = tween(220),
                initialScale = 0.6f,
            ),
            exit = fadeOut(
                animationSpec = tween(150),
            ) + scaleOut(
                animationSpec = tween(150),
                targetScale = 0.6f,
            ),
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            SelectedBadge(
                primary = colorScheme.primary,
                colors = ext,
            )
        }
    }
}

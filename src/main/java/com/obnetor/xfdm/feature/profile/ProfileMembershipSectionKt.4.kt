package com.obnetor.xfdm.feature.profile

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import app.profile.MembershipFilters
import app.profile.ProfileMembershipPlan
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens
import java.time.Instant

private val HighlightColor: Color = Color(0xFFE9C883)


private val MembershipGradientColors: List<Color> =
    listOf(
        Color(0xFF2B2231),
        Color(0xFF171219),
    )


private val AccentColor: Color = Color(0xFF2B2231)


/**
 * Renders one plan as a selectable card. Permanent plans get a dark gradient with gold-toned text
 * and border; all other plans use theme colors and an animated fill.
 */
@Composable
internal fun MembershipFeatureCard(
    plan: ProfileMembershipPlan,
    now: Instant,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isPermanent = plan.isPermanent
    val appColors = AppTheme.colors
    val primaryColor = MaterialTheme.colorScheme.primary
    val baseColor = resolveBaseColor()
    // Evaluated against the caller's `now`, so the card always agrees with the clock the caller
    // uses. The result only affects the subtitle text.
    val isActive = MembershipFilters.isActive(plan, now)
    val cardShape = RoundedCornerShape(22.dp)

    val titleColor =
        when {
            isPermanent -> HighlightColor
            else -> appColors.textPrimary
        }
    val priceColor =
        when {
            isPermanent -> HighlightColor
            else -> baseColor
        }
    val subtitleColor =
        when {
            isPermanent -> Color.White.copy(alpha = 0.62f)
            else -> appColors.text2
        }
    val secondaryTextColor =
        when {
            isPermanent -> Color.White.copy(alpha = 0.55f)
            else -> appColors.text2
        }
    val originalPriceColor =
        when {
            isPermanent -> Color.White.copy(alpha = 0.45f)
            else -> appColors.text2
        }
    val badgePrimaryColor =
        when {
            isPermanent -> HighlightColor
            else -> primaryColor
        }
    val badgeAccentColor =
        when {
            isPermanent -> AccentColor
            else -> appColors.onMedia
        }
    // Permanent cards always show a gold border, faded to 32% alpha when unselected, so they stand
    // out even when not chosen.
    val targetBorderColor =
        when {
            isPermanent && isSelected -> HighlightColor
            isPermanent -> HighlightColor.copy(alpha = 0.32f)
            isSelected -> primaryColor
            else -> appColors.stroke
        }
    val borderColor by
        animateColorAsState(
            targetValue = targetBorderColor,
            animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing),
            label = "membership-feature-border",
        )
    val borderWidth by
        animateDpAsState(
            targetValue = if (isSelected) 2.dp else 1.dp,
            animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing),
            label = "membership-feature-border-width",
        )
    val targetFillColor =
        when {
            // Permanent cards draw the gradient instead of a fill, so their fill stays transparent
            // and `fillColor` is never painted for them.
            isPermanent -> Color.Transparent
            isSelected -> primaryColor.copy(alpha = 0.10f)
            else -> MaterialTheme.colorScheme.surface
        }
    val fillColor by
        animateColorAsState(
            targetValue = targetFillColor,
            animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing),
            label = "membership-feature-fill",
        )
    // The shadow sits on the outer box and uses the same 22dp shape, so it follows the rounded
    // corners of the inner card.
    val semanticsModifier =
        modifier
            .fillMaxWidth()
            .testTag("profile_membership_plan_${plan.id}")
            .then(
                if (isPermanent) {
                    // The shadow is tinted with the darker gradient stop at 32% alpha so it blends
                    // with the dark card.
                    Modifier.shadow(
                        elevation = if (isSelected) 16.dp else 12.dp,
                        shape = cardShape,
                        ambientColor = Color(0xFF171219).copy(alpha = 0.32f),
                        spotColor = Color(0xFF171219).copy(alpha = 0.32f),
                    )
                } else {
                    Modifier.shadow(
                        elevation = if (isSelected) 8.dp else 2.dp,
                        shape = cardShape,
                        ambientColor = appColors.textPrimary.copy(alpha = 0.08f),
                        spotColor = appColors.textPrimary.copy(alpha = 0.08f),
                    )
                },
            ).semantics(mergeDescendants = false) {
                selected = isSelected
            }

    Box(
        modifier = semanticsModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // `clip` comes before the background and border so both follow the rounded corners. The
        // clickable is applied before the padding, so the whole card, padding included, responds
        // to taps.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .then(
                        if (isPermanent) {
                            Modifier.background(
                                Brush.linearGradient(
                                    colors = MembershipGradientColors,
                                ),
                            )
                        } else {
                            Modifier.background(fillColor)
                        },
                    ).border(
                        width = borderWidth,
                        color = borderColor,
                        shape = cardShape,
                    ).debouncedClickable(
                        onClick = onClick,
                    ).padding(20.dp),
        ) {
            // Drawn before the Column so the text paints over the glow. `matchParentSize` keeps
            // the glow from changing the card's measured size.
            if (isPermanent) {
                // Soft glow in the top-end corner of the permanent plan card.
                Box(
                    modifier = Modifier.matchParentSize(),
                ) {
                    // The 220dp circle is shifted 60dp right and 80dp up, so most of it falls
                    // outside. The card's clip cuts it to a corner glow.
                    Box(
                        modifier =
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 60.dp, y = (-80).dp)
                                .size(220.dp)
                                .background(
                                    Brush.radialGradient(
                                        colors =
                                            listOf(
                                                HighlightColor.copy(alpha = 0.16f),
                                                Color.Transparent,
                                            ),
                                    ),
                                ),
                    )
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Limited to one ellipsized line so a long name cannot push the price row down.
                Text(
                    text = plan.name,
                    color = titleColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 38.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = membershipTitle(plan),
                    color = subtitleColor,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = SpacingTokens.extraSmall),
                    lineHeight = 20.sp,
                )
                // Price sits on the left and the original price and subtitle on the right. Both
                // are bottom-aligned.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The 6dp bottom padding lifts the 20sp symbol to sit near the baseline of
                        // the 46sp digits, since the row aligns bottoms rather than baselines.
                        Text(
                            text = "¥",
                            color = priceColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                            modifier = Modifier.padding(bottom = 6.dp, end = 2.dp),
                        )
                        Text(
                            text = formatNumber(plan.price),
                            color = priceColor,
                            fontSize = 46.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                            lineHeight = 48.sp,
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        val originalPrice = plan.originalPrice
                        // The struck-through original price appears only when one exists and the
                        // discount applies at `now`.
                        if (originalPrice != null && MembershipFilters.isDiscountApplicable(plan, now)) {
                            Text(
                                text = "¥${formatNumber(originalPrice)}",
                                color = originalPriceColor,
                                textDecoration = TextDecoration.LineThrough,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Text(
                            text = membershipSubtitle(plan, isActive),
                            style = MaterialTheme.typography.labelSmall,
                            color = secondaryTextColor,
                            textAlign = TextAlign.End,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            // Declared last so the badge draws above the content in the top-end corner. On enter
            // it fades in over 150ms while scaling from 60% over 220ms.
            androidx.compose.animation.AnimatedVisibility(
                visible = isSelected,
                modifier = Modifier.align(Alignment.TopEnd),
                enter = fadeIn(animationSpec = tween(durationMillis = 150)) +
                    scaleIn(animationSpec = tween(durationMillis = 220), initialScale = 0.6f),
                exit = fadeOut(animationSpec = tween(durationMillis = 150)) +
                    scaleOut(animationSpec = tween(durationMillis = 150), targetScale = 0.6f),
            ) {
                // The enclosing AnimatedVisibility scope is passed on so the badge can run its own
                // enter/exit animations in step with this one.
                AnimatedSelectedBadge(
                    primaryColor = badgePrimaryColor,
                    accentColor = badgeAccentColor,
                    animatedVisibilityScope = this,
                )
            }
        }
    }
}
